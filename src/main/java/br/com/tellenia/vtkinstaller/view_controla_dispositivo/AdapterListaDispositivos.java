/*
 * Lets a ListView show registered Bluetooth devices from a DispositivosBluetooth, with the row
 * layout and the button image supplied by the caller. getView shows each device's host name and
 * address, and tags both the row and its ImageButton with a new DispositivoBluetooth copied from
 * the stored device. A tap on the button logs the position and hands the whole row to
 * FragmentMainEquipamentos.clickDispositivoListaHandler, which can read the device back from the
 * row's tag.
 */
package br.com.tellenia.vtkinstaller.view_controla_dispositivo;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.DispositivoBluetooth;
import br.com.tellenia.vtkinstaller.model.DispositivosBluetooth;
import br.com.tellenia.vtkinstaller.util.AppUtil;
import br.com.tellenia.vtkinstaller.view_main.FragmentMainEquipamentos;

public class AdapterListaDispositivos extends BaseAdapter {
    Context context;
    private DispositivosBluetooth mDispositivosRegistrados;

    /**
     * This field is static, so all instances share it, and the latest constructor's inflater is
     * the one every instance uses.
     */
    private static LayoutInflater inflater = null;
    private int mPosition;
    private int resourceList;
    private int resourceImage;
    private FragmentMainEquipamentos mFragmentMainEquipamentos;

    /**
     * pResourceList must be a layout containing the ids firstLine_dispositivos,
     * secondLine_dispositivos, icon and icon2, because getView looks them up. pResourceImage is
     * the drawable shown on the button of every row.
     */
    public AdapterListaDispositivos(Activity activity, DispositivosBluetooth pDispositivosRegistrados, int pResourceList, int pResourceImage, FragmentMainEquipamentos pFragmentMainEquipamentos ) {
        context = activity;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDispositivosRegistrados = pDispositivosRegistrados;
        resourceImage = pResourceImage;
        resourceList = pResourceList;
        mFragmentMainEquipamentos = pFragmentMainEquipamentos;

    }
    @Override
    public int getCount() {
        return mDispositivosRegistrados.getCount();
    }
    @Override
    public Object getItem(int position) {
        return position;
    }
    @Override
    public long getItemId(int position) {
        return  position;
    }
    public class Holder {
        TextView tv1;
        TextView tv2;
        ImageView img;
        ImageButton btn;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Holder holder = new Holder();
        // rowView is final so the anonymous listener can capture it and pass the whole row, not
        // just the button, to the fragment.
        final View rowView;

        rowView = inflater.inflate(resourceList, null);
        holder.tv1 = (TextView) rowView.findViewById(R.id.firstLine_dispositivos);
        holder.tv2 = (TextView) rowView.findViewById(R.id.secondLine_dispositivos);
        holder.img = (ImageView) rowView.findViewById(R.id.icon);
        holder.btn = (ImageButton)rowView.findViewById(R.id.icon2);

        // This field is overwritten by every row drawn, so it holds the last rendered position
        // rather than the clicked one. The listener reads the captured position parameter instead.
        mPosition = position;
        holder.btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clicou para apagar
                Log.d(AppUtil.getTag(), "Clicou para apagar" + position);
                mFragmentMainEquipamentos.clickDispositivoListaHandler(rowView);
            }
        });

        // copia do dispositivo da posicao, usada como tag da linha e do botao
        DispositivoBluetooth retDispositivoBluetooth = new DispositivoBluetooth();
        // Only host name, address and senha are copied, so the tag object carries these three
        // fields and nothing else.
        retDispositivoBluetooth.setHostName(mDispositivosRegistrados.getDispositivo(position).getHostName());
        retDispositivoBluetooth.setEndereco(mDispositivosRegistrados.getDispositivo(position).getEndereco());
        retDispositivoBluetooth.setSenha(mDispositivosRegistrados.getDispositivo(position).getSenha());

        // This debug line runs for every row the list draws, including rows redrawn while
        // scrolling.
        Log.d(AppUtil.getTag(), "getView ind=" + position + " host=" + mDispositivosRegistrados.getDispositivo(position).getHostName() );

        holder.img.setImageResource(android.R.drawable.ic_media_play);
        holder.tv1.setText(mDispositivosRegistrados.getDispositivo(position).getHostName());
        holder.tv2.setText(mDispositivosRegistrados.getDispositivo(position).getEndereco());
        holder.btn.setImageResource(resourceImage);
        // The button and the row get the same copy object, so a handler reading either tag sees
        // the same device.
        holder.btn.setTag(retDispositivoBluetooth);

        rowView.setTag(retDispositivoBluetooth);

        return rowView;
    }

}

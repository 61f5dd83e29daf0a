/*
 * Lets a ListView show the ports of a PortasRAS. Each row shows the port's description and valor,
 * plus an icon chosen by its tipo, and carries as its tag a new PortaRAS filled from the stored
 * port. getItem and getItemId both return the position, so callers must read the tag or the
 * collection to get the port.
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
import br.com.tellenia.vtkinstaller.model.PortaRAS;
import br.com.tellenia.vtkinstaller.model.PortasRAS;
import br.com.tellenia.vtkinstaller.util.AppUtil;

public class AdapterListaPortas extends BaseAdapter {
    Context context;

    private PortasRAS mPortasRAS;
    /**
     * This field is static, so every instance shares it, and each constructor replaces it with the
     * inflater of its own activity.
     */
    private static LayoutInflater inflater = null;

    public AdapterListaPortas(Activity activity, PortasRAS pPortasRAS) {
        context=activity;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPortasRAS = pPortasRAS;

    }
    @Override
    public int getCount() {
        return mPortasRAS.getCount();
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
        View rowView;

        // Each call inflates a fresh row with no parent, so nothing from an earlier row carries
        // over.
        rowView = inflater.inflate(R.layout.activity_linha_lista_portas, null);
        holder.tv1 = (TextView) rowView.findViewById(R.id.firstLine_portas);
        holder.tv2 = (TextView) rowView.findViewById(R.id.secondLine_portas);
        holder.img = (ImageView) rowView.findViewById(R.id.icon);

        // copia da porta da posicao, usada como tag da linha
        PortaRAS retPortaRAS = new PortaRAS();
        // Five fields are copied: descricao, tipo, help, id and valor. A new PortaRAS field must
        // be added here if readers of the row tag need it.
        retPortaRAS.setDescricao(mPortasRAS.getPorta(position).getDescricao());
        retPortaRAS.setTipo(mPortasRAS.getPorta(position).getTipo());
        retPortaRAS.setHelp(mPortasRAS.getPorta(position).getHelp());
        retPortaRAS.setId(mPortasRAS.getPorta(position).getId());
        retPortaRAS.setValor(mPortasRAS.getPorta(position).getValor());

        Log.d(AppUtil.getTag(), "getView ind=" + position + " desc=" + mPortasRAS.getPorta(position).getDescricao() + " id=" + mPortasRAS.getPorta(position).getId() +" val=" + mPortasRAS.getPorta(position).getValor()  );

        // A tipo of 4 or 2 gets the play icon, and any other tipo, such as 1 or 3, gets the pause
        // icon.
        if (mPortasRAS.getPorta(position).getTipo() == 4 || mPortasRAS.getPorta(position).getTipo() == 2)
            holder.img.setImageResource(android.R.drawable.ic_media_play);
        else
            holder.img.setImageResource(android.R.drawable.ic_media_pause);

        holder.tv1.setText(mPortasRAS.getPorta(position).getDescricao());
        holder.tv2.setText(mPortasRAS.getPorta(position).getValor());

        rowView.setTag(retPortaRAS);

        return rowView;
    }

}

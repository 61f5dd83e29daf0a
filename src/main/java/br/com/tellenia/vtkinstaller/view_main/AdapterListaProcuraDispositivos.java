/*
 * Draws the devices found by a Bluetooth scan, reading straight from the DispositivosBluetooth
 * list it shares with ActivityListaProcuraDispositivos, so changes there appear after
 * notifyDataSetChanged. Each row shows host name and address, an icon that depends on whether the
 * name starts with VELOT, and a copy of the device as its tag, which the activity's click handler
 * reads back.
 */
package br.com.tellenia.vtkinstaller.view_main;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.DispositivoBluetooth;
import br.com.tellenia.vtkinstaller.model.DispositivosBluetooth;
import br.com.tellenia.vtkinstaller.util.AppUtil;

public class AdapterListaProcuraDispositivos extends BaseAdapter
{
    
    private static LayoutInflater inflater = null;
    Context context;
    private DispositivosBluetooth mDispositivosProcura;
    private int resourceList;
    
    
    
    //construtor principal
    public AdapterListaProcuraDispositivos(Activity activity, DispositivosBluetooth dispositivosProcura, int pResourceList)
    {
        context = activity;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDispositivosProcura=dispositivosProcura;
        resourceList=pResourceList;
    }
    
    @Override
    public int getCount()
    {
        return mDispositivosProcura.getCount();
    }
    
    @Override
    public Object getItem(int position)
    {
        // getItem and getItemId both just return the position; the device is read from the row tag
        // instead.
        return position;
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    //Montagem dos itens
    public class Holder
    {
        TextView tv1;
        TextView tv2;
        ImageView img;
    }
    
    //Desenha a linha de cada dispositivo
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
            Holder holder = new Holder();
            // A new row is inflated on every call; convertView is not reused.
            View rowView = inflater.inflate(resourceList, null);
            holder.tv1 = (TextView) rowView.findViewById(R.id.firstLine_order_customer);
            holder.tv2 = (TextView) rowView.findViewById(R.id.secondLine_order_seller);
            holder.img = (ImageView) rowView.findViewById(R.id.icon);
            
            // This copy becomes the row tag; its password is copied too, which is empty for
            // scanned devices since the receiver adds them with "".
            final DispositivoBluetooth dispositivo=new DispositivoBluetooth();
            dispositivo.setHostName(mDispositivosProcura.getDispositivo(position).getHostName());
            dispositivo.setEndereco(mDispositivosProcura.getDispositivo(position).getEndereco());
            dispositivo.setSenha(mDispositivosProcura.getDispositivo(position).getSenha());

        
            Log.d(AppUtil.getTag(),"getView ind="+position +" host="+mDispositivosProcura.getDispositivo(position).getHostName());
        
            String teste="";
            //Escolhe o ícone conforme o nome comece com VELOT
            if (mDispositivosProcura.getDispositivo(position).getHostName()!=null && mDispositivosProcura.getDispositivo(position).getHostName().length()>=5)
                teste=mDispositivosProcura.getDispositivo(position).getHostName().substring(0, 5);
        
            Log.d(AppUtil.getTag(),"teste="+teste);
            if (teste.equals("VELOT"))
            {
                holder.img.setImageResource(android.R.drawable.ic_input_add);
            }
            else
            {
                holder.img.setImageResource(android.R.drawable.ic_delete);
            }

            holder.tv1.setText(mDispositivosProcura.getDispositivo(position).getHostName());
            holder.tv2.setText(mDispositivosProcura.getDispositivo(position).getEndereco());
            rowView.setTag(dispositivo);

        
        return rowView;
    }

    
}

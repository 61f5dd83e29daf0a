/*
 * Lets a ListView show the commands held in a ComandosRAS. getCount asks the collection for its
 * size, and getView inflates one row per position with a play icon, the command name and its help
 * text. Each row carries, as its tag, a new ComandoRAS filled from the stored command's fields, so
 * a click handler can read the command back from the view without going to the collection.
 */
package br.com.tellenia.vtkinstaller.view_controla_dispositivo;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.ComandoRAS;
import br.com.tellenia.vtkinstaller.model.ComandosRAS;

public class AdapterListaComandos extends BaseAdapter {
    Context context;

    private ComandosRAS mComandosRAS;
    /**
     * This field is static, so every instance of the adapter shares it, and each constructor
     * replaces it with the inflater of its own activity.
     */
    private static LayoutInflater inflater = null;

    public AdapterListaComandos(Activity activity, ComandosRAS pComandosRAS) {
        context = activity;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mComandosRAS = pComandosRAS;
    }

    @Override
    public int getCount() {
        return mComandosRAS.getCount();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position rather than the command. Callers that want the command must
        // read the row tag or ask the collection.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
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

        // Each call inflates a fresh row with no parent, so no state from an earlier row can carry
        // over into this one.
        rowView = inflater.inflate(R.layout.activity_linha_lista_comandos, null);
        holder.tv1 = (TextView) rowView.findViewById(R.id.firstLine_comandos);
        holder.tv2 = (TextView) rowView.findViewById(R.id.secondLine_comandos);
        holder.img = (ImageView) rowView.findViewById(R.id.icon);

        // copia do comando da posicao, usada como tag da linha
        ComandoRAS retComandoRAS = new ComandoRAS();
        // These nine setters copy every field that readers of the row tag rely on. A field added
        // to ComandoRAS must also be copied here if tag readers need it.
        retComandoRAS.setNomeComando(mComandosRAS.getComando(position).getNomeComando());
        retComandoRAS.setPrefixo(mComandosRAS.getComando(position).getPrefixo());
        retComandoRAS.setQtdeParametros(mComandosRAS.getComando(position).getQtdeParametros());
        retComandoRAS.setHelp(mComandosRAS.getComando(position).getHelp());
        retComandoRAS.setSufixo(mComandosRAS.getComando(position).getSufixo());
        retComandoRAS.setSeparador(mComandosRAS.getComando(position).getSeparador());
        retComandoRAS.setAbreJanelaLog(mComandosRAS.getComando(position).getAbreJanelaLog());
        retComandoRAS.setNomesParametros(mComandosRAS.getComando(position).getNomesParametros());
        retComandoRAS.setTiposParametros(mComandosRAS.getComando(position).getTiposParametros());

        holder.img.setImageResource(android.R.drawable.ic_media_play);
        holder.tv1.setText(mComandosRAS.getComando(position).getNomeComando());
        holder.tv2.setText(mComandosRAS.getComando(position).getHelp());

        // The tag is the copy built above, not the stored command object itself.
        rowView.setTag(retComandoRAS);

        return rowView;
    }

}

/*
 * Shows a list of ParametroRAS and lets it be narrowed by a text search on the description. Two
 * list references are kept: searcheddata holds the full list given to the constructor, while
 * mParametrosRAS is what getCount, getItem and getView read. ParameterFilter builds a new list of
 * matches on each search, and publishResults swaps that list in and notifies the view. The last
 * search text is kept in strFiltro so that refreshFiltro can rerun it, and resetData points the
 * visible list back at the full one.
 */
package br.com.tellenia.vtkinstaller.view_controla_dispositivo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.ParametroRAS;
import br.com.tellenia.vtkinstaller.util.AppUtil;

import java.util.ArrayList;

public class AdapterListaParametros extends ArrayAdapter<ParametroRAS> implements Filterable {

    Context context;
    ParameterFilter mParameterFilter;

    /**
     * Both references start as the same list object passed to the constructor. Later the filter
     * replaces mParametrosRAS with a new list while searcheddata keeps the unfiltered one, so
     * edits to the original list reach the visible rows only after a refilter.
     */
    private ArrayList<ParametroRAS> mParametrosRAS;
    private ArrayList<ParametroRAS> searcheddata;
    private static LayoutInflater inflater = null;

    /**
     * Holds the last non-empty search text, or "" after an empty search. It starts as null, which
     * refreshFiltro passes to filter and performFiltering treats as no constraint.
     */
    private String strFiltro;

    public AdapterListaParametros(Context context, int layoutResourceId, ArrayList<ParametroRAS> data) {
        super(context, layoutResourceId, data);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mParametrosRAS = data;
        searcheddata = data;
    }

    @Override
    public int getCount() {
        return mParametrosRAS.size();
    }

    @Override
    public ParametroRAS getItem(int position) {

        //deixar assim mesmo.. retornar o Objeto inteiro
        return mParametrosRAS.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the item's hashCode rather than its position, so an item keeps its id
        // when filtering moves it, as long as its hashCode does not change.
        return mParametrosRAS.get(position).hashCode();
    }

    public class Holder {
        TextView tv1;
        TextView tv2;
        ImageView img;
        ImageButton img2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Holder holder = new Holder();
        View rowView;
        rowView = inflater.inflate(R.layout.activity_linha_lista_parametros, null);
        holder.tv1 = (TextView) rowView.findViewById(R.id.firstLine_parametros);
        holder.tv2 = (TextView) rowView.findViewById(R.id.secondLine_parametros);
        holder.img = (ImageView) rowView.findViewById(R.id.icon);
        holder.img2 = (ImageButton) rowView.findViewById(R.id.icon2);

        ParametroRAS retParametroRAS = new ParametroRAS();
        retParametroRAS.setDescricao(mParametrosRAS.get(position).getDescricao());
        retParametroRAS.setTipo(mParametrosRAS.get(position).getTipo());
        retParametroRAS.setHelp(mParametrosRAS.get(position).getHelp());
        retParametroRAS.setId(mParametrosRAS.get(position).getId());
        retParametroRAS.setValor(mParametrosRAS.get(position).getValor());
        retParametroRAS.setReadOnly(mParametrosRAS.get(position).getReadOnly());
        retParametroRAS.setSeqLista(mParametrosRAS.get(position).getSeqLista());

        Log.d(AppUtil.getTag(), "getView ind=" + position + " desc=" + mParametrosRAS.get(position).getDescricao() + " id=" + mParametrosRAS.get(position).getId() +" val=" + mParametrosRAS.get(position).getValor() + " seql=" +  mParametrosRAS.get(position).getSeqLista()  );

        // Read-only parameters get the pause icon and editable ones get the play icon.
        if (mParametrosRAS.get(position).getReadOnly())
            holder.img.setImageResource(android.R.drawable.ic_media_pause);
        else
            holder.img.setImageResource(android.R.drawable.ic_media_play);

        holder.tv1.setText(mParametrosRAS.get(position).getDescricao());
        holder.tv2.setText(mParametrosRAS.get(position).getValor());
        // The sync button is tagged with the same copy as the row, so its handler can tell which
        // parameter it belongs to.
        holder.img2.setTag(retParametroRAS);
        holder.img2.setImageResource(android.R.drawable.ic_popup_sync);

        rowView.setTag(retParametroRAS);

        return rowView;
    }

    public void resetData() {
        // Only the reference is reassigned and no notification is sent, so the view shows the full
        // list at its next redraw or notify.
        mParametrosRAS = searcheddata;
    }

    @Override
    public Filter getFilter() {
        // The filter is created lazily on first use, and the same instance is returned on every
        // later call.
        if (mParameterFilter == null) {
            mParameterFilter = new ParameterFilter();
        }
        return mParameterFilter;
    }


    private class ParameterFilter extends Filter {

        @SuppressLint("DefaultLocale")
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            // An empty or null constraint returns the whole list and clears strFiltro, so
            // refreshFiltro later repeats the no-search case.
            if (constraint == null || constraint.length() == 0) {
                //no constraint given, just return all the data. (no search)
                filterResults.values = searcheddata;
                filterResults.count = searcheddata.size();
                strFiltro = "";
            } else {//do the search
                ArrayList<ParametroRAS> ndata = new ArrayList<>();
                strFiltro=constraint.toString();
                for (ParametroRAS d : searcheddata) {
                    // This is a case-insensitive substring match that uses the default locale. For
                    // example, with the constraint "ten", the description "Tensão" becomes
                    // "TENSÃO", which contains "TEN", so the item is kept. A null description
                    // would throw here.
                    if (d.getDescricao().toUpperCase().contains(constraint.toString().toUpperCase()))
                        ndata.add(d);
                }
                filterResults.values = ndata;
                filterResults.count = ndata.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults filterResults) {
            // Both branches install the result list and notify the view. An empty result
            // additionally shows a long toast.
            if (filterResults.count == 0) {
                mParametrosRAS = (ArrayList<ParametroRAS>) filterResults.values;
                notifyDataSetChanged();

                Toast.makeText(getContext(), "No Country matched",
                        Toast.LENGTH_LONG).show();
            } else {
                mParametrosRAS = (ArrayList<ParametroRAS>) filterResults.values;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Reapplies the remembered search text, for example after parameter values change, so the
     * visible list reflects the current data while keeping the search. Filter.filter is
     * asynchronous, so the list updates after this returns.
     */
    public void refreshFiltro() {
        Log.d(AppUtil.getTag(), "Refresh no filtro com:" +  strFiltro);
        getFilter().filter(strFiltro);
    }

}

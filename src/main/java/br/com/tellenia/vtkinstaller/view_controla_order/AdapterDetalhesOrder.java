/*
 * Feeds a ListView from a list of NameValuePair entries, one row per entry, with the name on the
 * first text line and the value on the second. The caller supplies the row layout, which must
 * contain firstLine_detOrder and secondLine_detOrder. getView inflates a fresh row on every call,
 * ignoring convertView, and tags each row with a copy of its pair.
 */
package br.com.tellenia.vtkinstaller.view_controla_order;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.util.NameValuePair;

import java.util.ArrayList;

/**
 * Implementação de Adapter para preencheer ListView com dados diversos
 */
public class AdapterDetalhesOrder extends BaseAdapter {
    Context context;
    /**
     * Each adapter keeps its own, from the activity that built it.
     */
    private LayoutInflater inflater=null;
    /**
     * Held by reference, not copied, so the caller's later changes to the list affect getCount and
     * getView.
     */
    private ArrayList<NameValuePair> arrDetalhesOrder;
    private int resourceList;

    public AdapterDetalhesOrder(Activity activity, ArrayList<NameValuePair> parrDetalhesOrder, int pResourceList) {
        context=activity;
        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        resourceList = pResourceList;
        arrDetalhesOrder = parrDetalhesOrder;
    }

    @Override
    public int getCount() {
        return arrDetalhesOrder.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the pair. Callers reach the pair through the row's tag.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class Holder
    {
        TextView tv1;
        TextView tv2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder=new Holder();
        View rowView;
        rowView = inflater.inflate(resourceList, null);
        holder.tv1=(TextView)rowView.findViewById(R.id.firstLine_detOrder);
        holder.tv2=(TextView)rowView.findViewById(R.id.secondLine_detOrder);

        // A new pair is built from the entry's name and value, so the row tag is a separate object
        // from the list's entry.
        NameValuePair leituraView = new NameValuePair(
                arrDetalhesOrder.get(position).getName(),
                arrDetalhesOrder.get(position).getValue());

        holder.tv1.setText(leituraView.getName());
        holder.tv2.setText(leituraView.getValue());
        rowView.setTag(leituraView);
        return rowView;
    }
}

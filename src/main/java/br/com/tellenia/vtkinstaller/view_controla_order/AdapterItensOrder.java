/*
 * Feeds a ListView from a list of InstallerOrderItem objects. Each row shows an item's vehicle,
 * device code and vehicle code in three text fields of a caller-supplied row layout.
 * setaArrayItens swaps the backing list but does not call notifyDataSetChanged, so the caller must
 * do that for the ListView to redraw. Each getView call inflates a new row, ignoring convertView,
 * and tags the row with the list's own item object.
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
import br.com.tellenia.vtkinstaller.model.InstallerOrderItem;

import java.util.ArrayList;

/**
 * Implementação de Adapter para preencher ListView com dados dos itens Order
 */
public class AdapterItensOrder extends BaseAdapter {
    /**
     * Each adapter keeps its own, from the activity that built it.
     */
    private LayoutInflater inflater=null;
    private ArrayList<InstallerOrderItem> arrItensOrder;
    private int resourceList;
    Context context;

    public AdapterItensOrder(Activity activity, ArrayList<InstallerOrderItem> parrItensOrder, int pResourceList) {
        context=activity;
        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        resourceList = pResourceList;
        arrItensOrder = parrItensOrder;
    }

    public void setaArrayItens(ArrayList<InstallerOrderItem> parrItensOrder) {
        arrItensOrder = parrItensOrder;
    }

    @Override
    public int getCount() {
        // Throws NullPointerException if a null list was given to the constructor or to
        // setaArrayItens.
        return arrItensOrder.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the item. The item itself is reachable through the
        // row's tag.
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
        TextView tv3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder=new Holder();
        View rowView;
        // Inflating with a null parent means the root's layout_ attributes from the row XML are
        // not applied to the row.
        rowView = inflater.inflate(resourceList, null);
        holder.tv1=(TextView)rowView.findViewById(R.id.firstLine_itensOrder);
        holder.tv2=(TextView)rowView.findViewById(R.id.secondLine_itensOrder);
        holder.tv3=(TextView)rowView.findViewById(R.id.item_order_placa);

        // Unlike the detail adapter, no copy is made: the tag is the same object stored in the
        // list.
        InstallerOrderItem leituraView = arrItensOrder.get(position);
        holder.tv1.setText(leituraView.getVehicle());
        holder.tv2.setText(leituraView.getDevice_code());
        holder.tv3.setText(leituraView.getVehicle_code());
        rowView.setTag(leituraView);
        return rowView;
    }
}

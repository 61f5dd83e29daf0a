/*
 * Binds installation orders to a list where each row shows customer, seller, scheduled date and
 * value, with an icon chosen by status, and is tagged with a copy of its order. getCount, getItem
 * and getView read data, while mInstallerOrders keeps the full list. OrderFilter always builds its
 * subset from that full list, not from the previous result, and publishResults points data at the
 * result and redraws. A filter change therefore never narrows an already filtered view further.
 */
package br.com.tellenia.vtkinstaller.view_main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.InstallerOrder;
import br.com.tellenia.vtkinstaller.model.InstallerOrders;
import br.com.tellenia.vtkinstaller.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class AdapterListaOrdensInstalacao extends BaseAdapter implements Filterable{

    
    /**
     * Static, and reassigned by every constructor; getView inflates each row with it.
     */
    private static LayoutInflater inflater = null;
    Context context;
    /**
     * List currently shown: the full order list at first, then whatever the last filter published.
     */
    List<InstallerOrder> data;
    OrderFilter orderFilter;
    private InstallerOrders mInstallerOrders;
    private int resourceList;
    

    
    public AdapterListaOrdensInstalacao(Activity activity, InstallerOrders installerOrders, int pResourceList)
    {
        context = activity;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInstallerOrders=installerOrders;
        data=installerOrders.getInstallerOrders();
        resourceList=pResourceList;
    }
    
    @Override
    public int getCount()
    {
        return data.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        return data.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        // Ids come from the order's hashCode, so they are only as stable as
        // InstallerOrder.hashCode.
        return data.get(position).hashCode();
    }
    
    public class Holder
    {
        TextView tv1;
        TextView tv2;
        TextView tv3;
        TextView tv4;
        ImageView img;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
            // A new row is inflated on every call and convertView is never reused; the Holder only
            // groups this row's views.
            Holder holder = new Holder();
            View rowView = inflater.inflate(resourceList, null);
            holder.tv1 = (TextView) rowView.findViewById(R.id.firstLine_order_customer);
            holder.tv2 = (TextView) rowView.findViewById(R.id.secondLine_order_seller);
            holder.tv3 = (TextView) rowView.findViewById(R.id.secondLine_order_date);
            holder.tv4 = (TextView) rowView.findViewById(R.id.firstLine_order_value);
            holder.img = (ImageView) rowView.findViewById(R.id.icon);
            
            // Every field is copied into a new InstallerOrder that becomes the row tag, so code
            // reading the tag gets a separate object with the same values.
            final InstallerOrder installerOrder=new InstallerOrder();
            installerOrder.setCustomer(data.get(position).getCustomer());
            installerOrder.setSeller(data.get(position).getSeller());
            installerOrder.setIdinstallerorder(data.get(position).getIdinstallerorder());
            installerOrder.setStatus(data.get(position).getStatus());
            installerOrder.setOrder_value(data.get(position).getOrder_value());
            installerOrder.setScheduled_date(data.get(position).getScheduled_date());
            installerOrder.setAddress_city(data.get(position).getAddress_city());
            installerOrder.setAddress_district(data.get(position).getAddress_district());
            installerOrder.setAddress_state(data.get(position).getAddress_state());
            installerOrder.setAddress_street(data.get(position).getAddress_street());
            installerOrder.setAddress_complement(data.get(position).getAddress_complement());
            installerOrder.setAddress_zip(data.get(position).getAddress_zip());
            installerOrder.setContact_name(data.get(position).getContact_name());
            installerOrder.setContact_phone1(data.get(position).getContact_phone1());
            installerOrder.setContact_phone2(data.get(position).getContact_phone2());
            installerOrder.setLatitude(data.get(position).getLatitude());
            installerOrder.setLongitude(data.get(position).getLongitude());
            installerOrder.setOrder_description(data.get(position).getOrder_description());
            installerOrder.setLast_updated(data.get(position).getLast_updated());
            installerOrder.setItens(data.get(position).getItens());
            
        
            Log.d(AppUtil.getTag(),"getView ind="+position +" idInst="+data.get(position).getIdinstallerorder());
            Log.d(AppUtil.getTag(),"status="+ installerOrder.getStatus());

            // Status code picks the icon: L pause, C delete, S play, F checkmark, P empty star,
            // each tinted with one of two colours. Any other status keeps the layout's own icon,
            // untinted.
            if (installerOrder.getStatus().equals("L"))
            {
                holder.img.setImageResource(android.R.drawable.ic_media_pause);
                int color = Color.parseColor("#ff99cc00");
                holder.img.setColorFilter(color);
            }
            else if (installerOrder.getStatus().equals("C"))
            {
                holder.img.setImageResource(android.R.drawable.ic_delete);
                int color = Color.parseColor("#ffcc0000");
                holder.img.setColorFilter(color);
            }
            else if (installerOrder.getStatus().equals("S"))
            {
                holder.img.setImageResource(android.R.drawable.ic_media_play);
                int color = Color.parseColor("#ff99cc00");
                holder.img.setColorFilter(color);
            }
            else if (installerOrder.getStatus().equals("F"))
            {
                holder.img.setImageResource(R.mipmap.checkmark);
                int color = Color.parseColor("#ffcc0000");
                holder.img.setColorFilter(color);
            }
            else if (installerOrder.getStatus().equals("P"))
            {
                holder.img.setImageResource(android.R.drawable.star_off);
                int color = Color.parseColor("#ff99cc00");
                holder.img.setColorFilter(color);
            }
            
            
            holder.tv1.setText(installerOrder.getCustomer());
            holder.tv2.setText(installerOrder.getSeller());
            holder.tv3.setText(installerOrder.getScheduled_date());
            // Uses the default locale, so a value of 150.5 shows as "R$ 150.50" or "R$ 150,50"
            // depending on the device's decimal separator.
            holder.tv4.setText(String.format("R$ %.2f", installerOrder.getOrder_value()));
            Log.d(AppUtil.getTag(),"datescheduled="+ installerOrder.getScheduled_date());

            Log.d(AppUtil.getTag(),"orderval="+ installerOrder.getOrder_value());
            rowView.setTag(installerOrder);

        
        return rowView;
    }
    
    /**
     * One filter is created on first use and reused afterwards.
     */
    public Filter getFilter(){
        if(orderFilter==null){
            orderFilter=new OrderFilter();
        }
        return orderFilter;
    }

    private class OrderFilter extends Filter
    {
        @SuppressLint("DefaultLocale")
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults results = new FilterResults();
            Log.d(AppUtil.getTag(),"cons="+constraint);
            
            //mantém as ordens cujo status aparece no texto do filtro
            if (constraint != null && constraint.length() != 0)
            {

                ArrayList<InstallerOrder> ndata = new ArrayList<InstallerOrder>();


                for(InstallerOrder d:mInstallerOrders.getInstallerOrders()){

                    // An order is kept when its status code occurs anywhere in the filter text, so
                    // the text works as a set of codes: "LS" keeps L and S orders and drops C, F
                    // and P.
                    if(constraint.toString().indexOf(d.getStatus())!=-1) {
                        ndata.add(d);
                    }
                    
                    
                }

                results.values = ndata;
                results.count = ndata.size();
            }
            else { //sem filtro, atribui a lista completa
                // A null or empty filter restores the full list, the very list mInstallerOrders
                // returns.
                results.values = mInstallerOrders.getInstallerOrders();
                results.count = mInstallerOrders.getInstallerOrders().size();
            } return results;
        }
        
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Both branches assign the result and redraw, so an empty result shows an empty list
            // rather than keeping the old rows.
            if (results.count == 0) { data = (ArrayList<InstallerOrder>) results.values;
                notifyDataSetChanged();
            }
            else { data = (ArrayList<InstallerOrder>) results.values;
                notifyDataSetChanged();
            }
        }
    }

    
}

/*
 * Shows the country list with a name filter and saves the tapped country. data is the list on
 * screen and searcheddata the full list the filter reads from, and both start as the same list.
 * Tapping a row writes that country's code and area code into the saved Installer, then pops the
 * back stack through ActivityRegister.getRegisterFrag so the form returns. Countryfilter builds a
 * new list of countries whose names start with the typed text, ignoring case, and publishResults
 * swaps it in as data.
 */
package br.com.tellenia.vtkinstaller.view_register;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.Installer;
import br.com.tellenia.vtkinstaller.model.Pais;

import java.util.ArrayList;

import xdroid.toaster.Toaster;

public class AdapterPais extends ArrayAdapter<Pais> implements Filterable {
    Context context;
    /**
     * Replaced by each filter result. getCount, getItem and getView all read from it.
     */
    ArrayList<Pais> data = null;
    /**
     * Source for every filtering pass. The filter never reassigns it, so the full list survives
     * any number of searches.
     */
    ArrayList<Pais> searcheddata = null;
    int layoutResourceId;
    private Countryfilter countryFilter;

    public AdapterPais(Context context, int layoutResourceId, ArrayList<Pais> data) {
        super(context, R.layout.fragment_pais_linha, data);
        this.context = context;
        this.data = data;
        this.searcheddata = data;
        this.layoutResourceId = layoutResourceId;
    }


    @Override
    public int getCount() {
        // Counts data and not the list given to super, so the filtered list sets how many rows
        // appear.
        return data.size();
    }

    @Override
    public Pais getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is derived from Pais.hashCode.
        return data.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final CountryHolder holder;

        // Recycled rows keep their CountryHolder as the tag, so lookups happen only when a row is
        // first inflated.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.fragment_pais_linha, parent, false);

            holder = new CountryHolder();
            holder.txtVwCountryName =(TextView)row.findViewById(R.id.txtcountryname);
            holder.txtVwCountryCode =(TextView)row.findViewById(R.id.txtcountrycode);
            holder.countryllyt =(RelativeLayout)row.findViewById(R.id.countryllyt);
            row.setTag(holder);
        } else {
            holder = (CountryHolder) row.getTag();
        }

        final Pais country = data.get(position);

        holder.txtVwCountryName.setText(country.getCountryName());
        holder.txtVwCountryCode.setText(country.getCountryAreaCode());
        holder.txtVwCountryName.setTag(position);
        holder.txtVwCountryCode.setTag(position);
        // Set again on every bind, so a recycled row's listener captures the country it now shows.
        holder.countryllyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Load, change, save: the other stored installer fields are kept as they were.
                Installer instalador = Installer.carregaPreferencias(context);
                instalador.setCountry_code(country.getCountryCode());
                instalador.setCountry_area_code(country.getCountryAreaCode());
                instalador.gravaPreferencias(context);

                // Pops the picker so the form returns. Its onResume then reads the newly saved
                // code.
                switchFragment();
                Toaster.toastLong("selecionado = " + country.getCountryCode());
            }
        });

        return row;

    }

    /**
     * Holder for the inflated row components, avoids looking them up again.
     */
    public static class CountryHolder {
        TextView txtVwCountryName,txtVwCountryCode;
        RelativeLayout countryllyt;
    }


    public void resetData() {
        // Points data back at the full list. The view refreshes only when something notifies the
        // adapter.
        data = searcheddata;
    }

    /**
     * Returns the filter used when the user changes the search key.
     */
    @Override
    public Filter getFilter() {
        // Created lazily, and the one instance is reused for every search.
        if (countryFilter == null)
            countryFilter = new Countryfilter();

        return countryFilter;
    }

    private class Countryfilter extends Filter {

        //Invoked in a worker thread to filter the data according to the constraint.
        @SuppressLint("DefaultLocale")
		@Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Example: "ar" becomes "AR" and matches "Argentina" but not "Qatar", since only the
            // start of the name counts. A null or empty search returns the full list.
            if (constraint != null && constraint.length() != 0) {
                ArrayList<Pais> ndata = new ArrayList<Pais>();
                for (Pais d : searcheddata) {
                    //if the existing elements contains the search input
                    if (d.getCountryName().toUpperCase().startsWith(constraint.toString().toUpperCase())) {
                        //add the item in the new array
                        ndata.add(d);
                    }
                }
                results.values = ndata;
                results.count = ndata.size();

            } else {
                // if the search input is null then add all the elements
                results.values = searcheddata;
                results.count = searcheddata.size();
            }
            return results;
        }


        //Invoked in the UI thread to publish the filtering results in the user interface.
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // With no matches, data becomes the empty list and a toast reports it. Both branches
            // swap data and notify.
            if (results.count == 0) {
                data = (ArrayList<Pais>) results.values;
                AdapterPais.this.notifyDataSetChanged();

                Toaster.toastLong("No Country matched");

            } else {
                data = (ArrayList<Pais>) results.values;
                AdapterPais.this.notifyDataSetChanged();
            }
        }

    }

    private void switchFragment() {
        // The adapter only moves back to the form when its context is ActivityRegister. Any other
        // context leaves the picker on screen.
        if (context == null)
            return;
        if (context instanceof ActivityRegister) {
            ActivityRegister activityRegister = (ActivityRegister) context;
            activityRegister.getRegisterFrag();
        }
    }

}

/*
 * Lists every country from UtlPais in a ListView and narrows the list as the user types in the
 * search field. onCreateView first makes sure the country tables exist, then builds one Pais per
 * table index and gives the list to AdapterPais. The text watcher sends each change of the search
 * text to that adapter's filter.
 */
package br.com.tellenia.vtkinstaller.view_register;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.Pais;
import br.com.tellenia.vtkinstaller.util.UtlPais;

import java.util.ArrayList;

/**
 * Searchable country list; a picked row (AdapterPais) stores the country and returns to the form.
 */
public class FragmentPais extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pais, container, false);
        // Called for its side effect: it fills the static arrays read below, which are null until
        // then. The returned instance is not needed.
        UtlPais.getInstance();
        ArrayList<Pais> paises = new ArrayList<>();
        // Index i is read from all three parallel arrays, so each Pais gets a name, dialling code
        // and ISO code belonging to the same country.
        for (int i = 0; i < UtlPais.getCountryCodes().length; i++) {
            paises.add(new Pais(UtlPais.getPais(i), UtlPais.getCountryAreaCodes()[i], UtlPais.getCountryCodes()[i]));
        }
        final AdapterPais adapterPais = new AdapterPais(getActivity(), R.layout.fragment_pais_linha, paises);
        ((ListView) view.findViewById(R.id.lstPais)).setAdapter(adapterPais);
        ((EditText) view.findViewById(R.id.edtBuscaPais)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke starts a new filtering pass; an Android Filter works off the UI
                // thread and publishes its results back on the main thread.
                adapterPais.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return view;
    }
}

package br.com.tellenia.vtkinstaller.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import br.com.tellenia.vtkinstaller.R;

/**
 * Help screen opened by AppUtil.chamaHelp: index 0 shows the order list's help, any other index
 * the generic help with that screen's text.
 */
public class ActivityHelp extends AppCompatActivity {
    public static final String EXTRA_INDICE = "indiceHelp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Ajuda");
        int indice = getIntent().getIntExtra(EXTRA_INDICE, 0);
        Fragment fragment;
        if (indice == 0) {
            fragment = new FragmentHelpListaOrdensInstalacao();
        } else {
            FragmentHelpGenerico fragmentHelpGenerico = new FragmentHelpGenerico();
            fragmentHelpGenerico.setHelp(getResources().getStringArray(R.array.textos_help)[indice]);
            fragment = fragmentHelpGenerico;
        }
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}

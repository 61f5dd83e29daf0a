/*
 * Shows one installation order in two tabs, using the main screen's layout and
 * ActivityMain.SectionsPagerAdapter. onCreate creates both fragments, hands them with their titles
 * to the adapter, and links the TabLayout to the ViewPager so each tab's label comes from
 * getPageTitle.
 */
package br.com.tellenia.vtkinstaller.view_controla_order;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.view_main.ActivityMain;

/**
 * One installation order, tabs Detalhes and Itens. The fragments read the "InstallerOrder" extra
 * from this screen's Intent themselves.
 */
public class ActivityControlaOrders extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // fragments and titulos must keep the same length and order, because the adapter looks up
        // both by the same position.
        final Fragment[] fragments = {new FragmentDetalhesOrdemInstalacao(), new FragmentItensOrdemInstalacao()};
        final String[] titulos = {"Detalhes", "Itens"};

        ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(new ActivityMain.SectionsPagerAdapter(getSupportFragmentManager(), fragments, titulos));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }
}

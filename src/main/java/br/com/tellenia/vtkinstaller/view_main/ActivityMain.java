/*
 * Decides at launch between registration and the main tabs, based on the stored Installer status.
 * For a confirmed installer it gets the web service singleton and builds three fragments in a
 * ViewPager. The fragments can reach that service through getWebServiceVelotrack.
 * SectionsPagerAdapter is public and static so ActivityControlaOrders can reuse it.
 */
package br.com.tellenia.vtkinstaller.view_main;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.Installer;
import br.com.tellenia.vtkinstaller.util.WebServiceVelotrack;
import br.com.tellenia.vtkinstaller.view_register.ActivityRegister;

/**
 * Launcher. A confirmed installer (status "C") gets the tabs Ordens, Equipamentos and Perfil;
 * anyone else is sent to the registration, and this screen finishes.
 */
public class ActivityMain extends AppCompatActivity {
    private WebServiceVelotrack mWebServiceVelotrack;

    public WebServiceVelotrack getWebServiceVelotrack() {
        return mWebServiceVelotrack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "C".equals(...) also covers a null status, so an installer who has never registered goes
        // to registration without a NullPointerException.
        if (!"C".equals(Installer.carregaPreferencias(this).getStatus())) {
            startActivity(new Intent(this, ActivityRegister.class));
            finish();
            // Stops onCreate so a finishing screen builds no layout or fragments;
            // mWebServiceVelotrack stays null in that case.
            return;
        }
        setContentView(R.layout.activity_main);
        mWebServiceVelotrack = WebServiceVelotrack.getInstance(this);

        FragmentMainOrdensInstalacao fragmentOrdens = new FragmentMainOrdensInstalacao();
        // ActivityConfirm sends "Inicial" so that the orders are fetched on the first opening.
        fragmentOrdens.setInicial(getIntent().getBooleanExtra("Inicial", false));
        final Fragment[] fragments = {fragmentOrdens, new FragmentMainEquipamentos(), new FragmentMainProfile()};
        final String[] titulos = {"Ordens", "Equipamentos", "Perfil"};

        ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(), fragments, titulos));
        // The limit equals the page count, so with three pages every fragment stays created while
        // the user switches tabs instead of being destroyed and rebuilt.
        viewPager.setOffscreenPageLimit(fragments.length);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    /**
     * Pages given as fragments and their titles, in tab order.
     */
    public static class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Both arrays are kept as passed, not copied, and getItem returns the same fragment
         * instance for a position on every call.
         */
        private final Fragment[] mFragments;
        private final String[] mTitulos;

        public SectionsPagerAdapter(FragmentManager fm, Fragment[] fragments, String[] titulos) {
            super(fm);
            mFragments = fragments;
            mTitulos = titulos;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments[position];
        }

        @Override
        public int getCount() {
            return mFragments.length;
        }

        /**
         * Titles are looked up by the same position as the fragments, so a titles array shorter
         * than the fragments throws ArrayIndexOutOfBoundsException.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return mTitulos[position];
        }
    }
}

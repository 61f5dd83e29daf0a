/*
 * Runs a step-by-step device test in which a spinner picks one of five fragments (start, blocking,
 * cellular, GPS, results) and shows it in the container. Each selection also points the shared
 * Bluetooth connection's handler at the visible fragment, so incoming messages reach the step on
 * screen. The previous and next buttons move the same step index and go through the spinner, whose
 * listener swaps the fragment. A started flag, set from outside through setTesteIniciado, gates
 * navigation and the help button. Test data is loaded from preferences on creation, then sent to
 * the web service and saved again by gravaTeste.
 */
package br.com.tellenia.vtkinstaller.view_teste_dispositivo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ThemedSpinnerAdapter;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.Installer;
import br.com.tellenia.vtkinstaller.model.InstallerTest;
import br.com.tellenia.vtkinstaller.util.AppUtil;
import br.com.tellenia.vtkinstaller.util.ConexaoBluetooth;
import br.com.tellenia.vtkinstaller.util.WebServiceVelotrack;

public class ActivityTesteDispositivo extends AppCompatActivity {

    private Context context;
    /**
     * Holds the last connection-lost dialog shown by mostraDialogoConexaoCaiu.
     */
    private ProgressDialog ringProgressDialog;
    private WebServiceVelotrack mWebServiceVelotrack;
    private FloatingActionButton mFabAnterior, mFabProximo, mFabHelp;
    private InstallerTest mInstallerTest;

    private ConexaoBluetooth mConexaoBluetooth;
    /**
     * Index of the last step (results), not a step count: the spinner has five entries, 0 to 4, so
     * the next button stops at 4.
     */
    private final static int MAX_PASSOS_TESTE = 4;

    private Spinner spinner;
    /**
     * Current step, kept equal to the spinner position; the buttons, the help index and the
     * item-selected listener all read or write it.
     */
    private int tabAtual = 0;
    /**
     * While false, the spinner is disabled and the previous, next and help buttons are hidden, so
     * the user stays on step 0.
     */
    private boolean testeIniciado = false;


    FragmentTesteDispInicio mFragmentTesteDispInicio;
    FragmentTesteDispIgnicao mFragmentTesteDispIgnicao;
    FragmentTesteDispBloqueio mFragmentTesteDispBloqueio;
    FragmentTesteDispCelular mFragmentTesteDispCelular;
    FragmentTesteDispGps mFragmentTesteDispGps;
    FragmentTesteDispResultados mFragmentTesteDispResultados;

    public InstallerTest getInstallerTest() {
        return this.mInstallerTest;
    }

    public FloatingActionButton getFabProximo() {
        return this.mFabProximo;
    }
    public FloatingActionButton getFabAnterior() {
        return this.mFabAnterior;
    }


    public ConexaoBluetooth getConexaoBluetooth()
    {
        return this.mConexaoBluetooth;
    }

    public boolean getTesteIniciado()
    {
        return this.testeIniciado;
    }

    public void setaTabAtual(int tab)
    {
        // Selects the spinner at the stored tabAtual; any fragment swap comes from the
        // item-selected listener set in onCreate.
        this.spinner.setSelection(this.tabAtual);
    }

    /**
     * Only stores the flag; the button and spinner state change only once
     * verificaVisibilidadeBotoes runs.
     */
    public void setTesteIniciado(boolean val)
    {
        this.testeIniciado = val;
    }

    public WebServiceVelotrack getWebServiceVelotrack()
    {
        return this.mWebServiceVelotrack;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teste_dispositivo);

        context = this;
        mFragmentTesteDispInicio = new FragmentTesteDispInicio();
        mFragmentTesteDispIgnicao= new FragmentTesteDispIgnicao();
        mFragmentTesteDispBloqueio= new FragmentTesteDispBloqueio();
        mFragmentTesteDispCelular= new FragmentTesteDispCelular();
        mFragmentTesteDispGps= new FragmentTesteDispGps();
        mFragmentTesteDispResultados= new FragmentTesteDispResultados();


        // The shared instance is initialised before it is fetched, and before any handler is
        // attached in the spinner listener.
        ConexaoBluetooth.initInstance();
        mConexaoBluetooth = ConexaoBluetooth.getInstance();

        // Stored test values are loaded first, the installer ids are copied over them, and the
        // result is saved back so the preferences hold the updated ids.
        mInstallerTest = new InstallerTest();
        mInstallerTest.carregaTesteDevicePreferencias(context);
        Installer installer= Installer.carregaPreferencias(context);
        mInstallerTest.setApp_instance(installer.getApp_instance());
        mInstallerTest.setIdinstaller(installer.getIdinstaller());
        // The order item id is copied only when the connection holds an order item; otherwise the
        // value loaded from preferences stays.
        if (ConexaoBluetooth.getInstallerOrderItem() != null) {
            mInstallerTest.setIdinstallerorderitem(ConexaoBluetooth.getInstallerOrderItem().getIdinstallerorderitem());
        }
        mInstallerTest.gravaTesteDevicePreferencias(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mWebServiceVelotrack = WebServiceVelotrack.getInstance(context);

        spinner = (Spinner) findViewById(R.id.spinner);
        // The spinner takes the toolbar's context so its drop-down follows the toolbar theme; each
        // array position matches a branch in onItemSelected.
        spinner.setAdapter(new MyAdapter(
                toolbar.getContext(),
                new String[]{
                        "1. Inicio Teste",
                        "2. Teste Bloqueio",
                        "3. Teste Celular",
                        "4. Teste GPS",
                        "5. Resultados do teste"
                }));

        mFabAnterior = (FloatingActionButton) findViewById(R.id.fabAnterior);
        mFabProximo = (FloatingActionButton) findViewById(R.id.fabProximo);
        mFabHelp = (FloatingActionButton) findViewById(R.id.fabHelp);

        mFabAnterior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops at step 0; there is no started check because the button is hidden until
                // the test starts.
                if (tabAtual > 0)
                {
                    tabAtual--;
                    spinner.setSelection(tabAtual);

                }

                verificaVisibilidadeBotoes();
            }
        });

        mFabProximo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Advances only below the last index and after the test has started, e.g. from 3
                // to 4; at 4 the button is hidden and the index stays.
                if (tabAtual < MAX_PASSOS_TESTE && testeIniciado) {
                    tabAtual++;
                    Log.d(AppUtil.getTag(), "tabatual=" + tabAtual);
                    spinner.setSelection(tabAtual);
                }

                verificaVisibilidadeBotoes();
            }
        });

        mFabHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The help index is the step offset by 8, so step 0 passes 8 and the results step
                // passes 12.
                AppUtil.chamaHelp(context, tabAtual + 8);
            }
        });

        // Sets the initial hidden or disabled state before the first selection, since
        // testeIniciado starts false.
        verificaVisibilidadeBotoes();
        // No fragment is placed directly here; fragments enter the container only through the
        // listener set below.
        spinner.setSelection(tabAtual);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The handler is switched before the replace is committed, so Bluetooth messages
                // after the switch go to the fragment being shown rather than the previous step.
                if (i==0) {
                    mConexaoBluetooth.setHandler(mFragmentTesteDispInicio.getHandler());
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, mFragmentTesteDispInicio).commit();
                }
                else if (i==1) {
                    mConexaoBluetooth.setHandler(mFragmentTesteDispBloqueio.getHandler());
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, mFragmentTesteDispBloqueio).commit();
                }
                else if (i==2) {
                    mConexaoBluetooth.setHandler(mFragmentTesteDispCelular.getHandler());
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, mFragmentTesteDispCelular).commit();
                }
                else if (i==3) {
                    mConexaoBluetooth.setHandler(mFragmentTesteDispGps.getHandler());
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, mFragmentTesteDispGps).commit();
                }
                else  if (i==4) {
                    mConexaoBluetooth.setHandler(mFragmentTesteDispResultados.getHandler());
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, mFragmentTesteDispResultados).commit();
                }
                // Keeps tabAtual in sync when the user picks a step straight from the spinner
                // instead of using the buttons.
                tabAtual = i;
                verificaVisibilidadeBotoes();



            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }


    /**
     * Derives every navigation control from tabAtual and testeIniciado; callers that change either
     * value must call this afterwards for the screen to match.
     */
    public void verificaVisibilidadeBotoes() {
        // The previous button shows on any step but the first once started; e.g. at step 0 it
        // hides even after the test starts.
        if (tabAtual != 0 && testeIniciado) {
            mFabAnterior.setVisibility(View.VISIBLE);
        } else {
            mFabAnterior.setVisibility(View.INVISIBLE);
        }

        // The next button hides on the results step (4), and always before the test starts.
        if (tabAtual != MAX_PASSOS_TESTE && testeIniciado) {
            mFabProximo.setVisibility(View.VISIBLE);
        } else {
            mFabProximo.setVisibility(View.INVISIBLE);
        }

        if (!testeIniciado) {
            spinner.setEnabled(false);
            mFabHelp.setVisibility(View.INVISIBLE);
        } else {
            spinner.setEnabled(true);
            mFabHelp.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help2, menu);
        // Returning true shows the inflated menu in the action bar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action; other items go to the default
            // handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Android recreates fragments through this public no-argument constructor, so state must
         * go through the arguments bundle.
         */
        public PlaceholderFragment() {
        }


        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // Passes the section number in the arguments bundle, which onCreateView reads back.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_help_generico, container, false);
            TextView textView = (TextView) rootView.findViewById(R.id.section_label);
            // getArguments is set only when the fragment is built with newInstance, which this
            // line depends on.
            textView.setText(getString(R.string.section_format, getArguments().getInt(ARG_SECTION_NUMBER)));
            return rootView;
        }
    }

    /**
     * Spinner adapter that themes its drop-down views.
     */
    private static class MyAdapter extends ArrayAdapter<String> implements ThemedSpinnerAdapter {
        /**
         * Supplies the inflater and theme for drop-down rows, so they can follow a theme set
         * through setDropDownViewTheme rather than the adapter's own context.
         */
        private final ThemedSpinnerAdapter.Helper mDropDownHelper;

        public MyAdapter(Context context, String[] objects) {
            super(context, android.R.layout.simple_list_item_1, objects);
            mDropDownHelper = new ThemedSpinnerAdapter.Helper(context);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view;

            // A recycled row is reused as is; only a new row is inflated with the helper's
            // inflater.
            if (convertView == null) {
                // Inflate the drop down using the helper's LayoutInflater
                LayoutInflater inflater = mDropDownHelper.getDropDownViewInflater();
                view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            } else {
                view = convertView;
            }

            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            // Each row's text is reset here because a reused view may still show another
            // position's label.
            textView.setText(getItem(position));

            return view;
        }

        @Override
        public Resources.Theme getDropDownViewTheme() {
            return mDropDownHelper.getDropDownViewTheme();
        }

        @Override
        public void setDropDownViewTheme(Resources.Theme theme) {
            mDropDownHelper.setDropDownViewTheme(theme);
        }

    }


    /**
     * Shows a blocking error when the Bluetooth connection drops; the only way out is OK, which
     * ends this activity.
     */
    public void mostraDialogoConexaoCaiu() {
        // Mostra dialogo de erro avisando que a conexao caiu
        ProgressDialog pd = new ProgressDialog(context, R.style.MyAlertDialogStyleError);
        pd.setMessage("Conexão Bluetooth caiu. Pressione OK para sair do teste.");
        pd.setTitle("Erro na conexão");
        pd.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent returnIntent = new Intent();
                // Hands result code 99 back to the activity that started this one before
                // finishing.
                setResult(99, returnIntent);
                finish();

            }
        });

        // Not cancelable, so back or an outside tap cannot dismiss it and leave the test running
        // without a connection.
        pd.setCancelable(false);
        pd.show();
        ringProgressDialog = pd;
    }

    public void gravaTeste() {
        // Sends the test to the web service first, then saves the same object to preferences.
        mWebServiceVelotrack.updateTeste(mInstallerTest);
        mInstallerTest.gravaTesteDevicePreferencias(this);
        
    }



}

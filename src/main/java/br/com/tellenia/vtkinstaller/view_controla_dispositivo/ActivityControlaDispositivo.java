/*
 * Runs a five-tab screen for a device reached over Bluetooth. It builds the parameter, port and
 * command models from the version that ConexaoBluetooth reports, shows them in pager fragments,
 * and at start asks the device for its identifier and its version. Requests go out as AT+CRWP text
 * through ConexaoBluetooth. mHandler is registered there and acts on connection events and device
 * replies according to the message code. Replies beginning OK/PARAM/ or OK/PORTA/ are written into
 * the models, and some of them into the Globais singleton. ObtemParametrosThread and
 * ObtemPortasThread send one request per item and poll that item's read flag, then post a
 * completion code that refreshes the list adapters.
 */
package br.com.tellenia.vtkinstaller.view_controla_dispositivo;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.ComandosRAS;
import br.com.tellenia.vtkinstaller.model.InstallerOrderItem;
import br.com.tellenia.vtkinstaller.model.ParametroRAS;
import br.com.tellenia.vtkinstaller.model.ParametrosRAS;
import br.com.tellenia.vtkinstaller.model.PortasRAS;
import br.com.tellenia.vtkinstaller.util.AppUtil;
import br.com.tellenia.vtkinstaller.util.ConexaoBluetooth;
import br.com.tellenia.vtkinstaller.util.Globais;

import java.util.ArrayList;

import xdroid.toaster.Toaster;

public class ActivityControlaDispositivo extends AppCompatActivity {

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Built in onCreate and replaceable through the setters; messages 6 and 10 call
     * notifyDataSetChanged on the parameter and port adapters.
     */
    private AdapterListaParametros mParametrosAdapter;
    private AdapterListaPortas mPortasAdapter;
    private AdapterListaComandos mComandosAdapter;
    private ComandosRAS mComandosRAS;
    private FragmentControlaDispositivoComandos mFragmentControlaDispositivoComandos;
    private FragmentControlaDispositivoTools mFragmentControlaDispositivoTools;
    private FragmentControlaDispositivoParametros mFragmentControlaDispositivoParametros;
    private FragmentControlaDispositivoPortas mFragmentControlaDispositivoPortas;
    private FragmentControlaDispositivoDetalhes mFragmentControlaDispositivoDetalhes;
    /**
     * Holds the activity itself, because the handler needs a context to show ProgressDialog.
     */
    private Context context;
    private ConexaoBluetooth mConexaoBluetooth;
    /**
     * Read and written by both the background read thread and the reply parsing in mHandler, which
     * uses setValorPeloId.
     */
    private ParametrosRAS mParametrosRAS;
    private PortasRAS mPortasRAS;

    private ViewPager mViewPager;
    /**
     * Holds the dialog that was shown most recently. Messages 3, 7, 11 and 12 replace it, and
     * messages 1, 4, 5, 6 and 10 dismiss it when it is not null.
     */
    private ProgressDialog ringProgressDialog;
    /**
     * Number of automatic reconnects still allowed after a failure (message 5). It starts at 0, so
     * a failure before the fab is used retries nothing.
     */
    private int mQtdeTentativas = 0;
    /**
     * Last pager position reported by onPageSelected. It stays 0 until the user changes pages.
     */
    private int mTabAtiva = 0;
    private FloatingActionButton fab;
    /**
     * Reassigned on each connection event to the Tools page's layout1, whose children are enabled
     * or disabled as a group.
     */
    private ViewGroup layout1;
    /**
     * Taken from the launching intent and null when the extra is absent.
     */
    private InstallerOrderItem installerOrderItem;

    public int getTabAtiva() {
        return mTabAtiva;
    }
    public InstallerOrderItem getInstallerOrderItem() {
        return installerOrderItem;
    }

    // conecta ao dispositivo, com ate 3 novas tentativas em caso de falha
    private void conectaBluetooth() {
        // This only warns; the connect attempt below is guarded by its own check.
        if (!ConexaoBluetooth.getBluetoothAdapter().isEnabled()) {
            Log.d(AppUtil.getTag(), "Bluetooth não está ligado");
            Toaster.toastLong("Bluetooth não está ligado");
        }
        // Allows three automatic retries: message 5 decrements this on each failure that is not a
        // password error.
        mQtdeTentativas = 3;
        // Puts this activity's handler back in place as the receiver of ConexaoBluetooth events
        // before connecting, because the handler is stored statically.
        ConexaoBluetooth.setHandler(mHandler);
        if (!ConexaoBluetooth.getBluetoothAdapter().isEnabled()) {
            Log.d(AppUtil.getTag(), "Bluetooth não está ligado");
            Toaster.toastLong("Bluetooth não está ligado");
        } else {
            mConexaoBluetooth.conectaDispositivo();
        }
    }

    /**
     * Replaces the adapter that message 6 notifies after a parameter load.
     */
    public void setParametrosAdapter(AdapterListaParametros parametrosAdapter) { mParametrosAdapter = parametrosAdapter; }

    /**
     * Replaces the adapter that messages 6 and 10 notify after a load.
     */
    public void setPortasAdapter(AdapterListaPortas portasAdapter) { mPortasAdapter = portasAdapter; }

    public void setComandosAdapter(AdapterListaComandos adapter)
    {
        mComandosAdapter = adapter;
    }


    public ViewPager getViewPager() {
        return mViewPager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Globais globais = Globais.getInstance();
        // The pages are built below with their data; restored ones would lack it and the pager
        // would keep them in place of the new ones, so none is restored.
        super.onCreate(null);
        setContentView(R.layout.activity_controla_dispositivo);
        context = this;
        // -1 marks each status as not yet received. Replies to parameters 97, 60 and 50 and to
        // port 8 in message 2 overwrite them with the parsed integers.
        globais.setBlocked(-1);
        globais.setQtSat(-1);
        globais.setServerConnected(-1);
        globais.setIgnition(-1);
        // Initialises the shared connection object first, so that getInstance returns it for the
        // title, the handler registration and the requests below.
        ConexaoBluetooth.initInstance();
        mConexaoBluetooth = ConexaoBluetooth.getInstance();
        setTitle("Disp:"+mConexaoBluetooth.getHostName());
        // Registered before the request thread starts, so the identifier and version replies are
        // parsed by message 2.
        ConexaoBluetooth.setHandler(mHandler);

        // pede o imei (69) e, apos 2s, a versao (49) do dispositivo
        Runnable pedeImeiEVersao = new Runnable() {
            @Override
                    public void run() {
                mConexaoBluetooth.enviaMensagemBT("AT+CRWP=9,53,69");
                try {
                        Thread.sleep(2000);
                } catch (InterruptedException e) {
                        e.printStackTrace();
                }
                mConexaoBluetooth.enviaMensagemBT("AT+CRWP=9,53,49");
            }
        };
        // Runs off the UI thread because of the 2 s sleep between the identifier request (69) and
        // the version request (49). Each reply then rewrites the title, so the later reply decides
        // what the title shows.
        new Thread(pedeImeiEVersao).start();

        // May be null when the intent carries no such extra; only the log below is guarded.
        installerOrderItem = (InstallerOrderItem) getIntent().getSerializableExtra("InstallerOrderItem");

        if (installerOrderItem != null) {
            Log.d(AppUtil.getTag(), "no controla id = " + installerOrderItem.getIdinstallerorderitem());
        }


        FragmentManager fragmentManager = getSupportFragmentManager();
        mSectionsPagerAdapter = new SectionsPagerAdapter(fragmentManager);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        // The page fragments are assigned further down. getItem returns whatever those fields hold
        // at the moment the pager asks for a page.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d(AppUtil.getTag(), "pagina selecionada=" + position);
                // The Params (2) and Portas (3) tabs load their lists on first selection only.
                // getCarregou becomes true once a read thread starts, so selecting the tab again
                // does not reload it.
                if (position == 2) {
                    if (!mFragmentControlaDispositivoParametros.getCarregou()) {
                        mFragmentControlaDispositivoParametros.carrega();
                    }
                }
                if (position == 3) {
                    if (!mFragmentControlaDispositivoPortas.getCarregou()) {
                        mFragmentControlaDispositivoPortas.carrega();
                    }
                }

                // Stored for getTabAtiva whatever the position is.
                mTabAtiva = position;

                if (position == 0) {
                    // apenas registra no log; nenhum timer e iniciado ou parado aqui
                    Log.d(AppUtil.getTag(), "Inicia timer atualizacao");
                } else {
                    Log.d(AppUtil.getTag(), "Para o timer de atualizacao");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tab labels come from SectionsPagerAdapter.getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fab is only for reconnecting: it resets the retry budget and connects again.
                conectaBluetooth();
            }
        });
        // Stays hidden while connected. Message 1 shows it when the link drops and message 4 hides
        // it again.
        fab.setVisibility(View.INVISIBLE);
        String versaoDispositivo = ConexaoBluetooth.getVersaoDispositivo();
        // Each model is built from the device version that ConexaoBluetooth reports at this point.
        mParametrosRAS = new ParametrosRAS(versaoDispositivo);
        mFragmentControlaDispositivoParametros = new FragmentControlaDispositivoParametros();
        mFragmentControlaDispositivoParametros.setParametrosRAS(mParametrosRAS);

        ArrayList<ParametroRAS> mParametros = mParametrosRAS.getListaParametros();
        // The adapter is given the same list that mParametrosRAS holds, so values stored in the
        // model show after notifyDataSetChanged.
        mParametrosAdapter = new AdapterListaParametros(this, R.layout.activity_linha_lista_parametros,
                mParametros);
        versaoDispositivo = ConexaoBluetooth.getVersaoDispositivo();
        mComandosRAS = new ComandosRAS(versaoDispositivo);
        mFragmentControlaDispositivoComandos = new FragmentControlaDispositivoComandos();
        mFragmentControlaDispositivoComandos.setComandosRAS(mComandosRAS);
        mFragmentControlaDispositivoComandos.setContext(context);
        mComandosAdapter = new AdapterListaComandos(this, mComandosRAS);
        mFragmentControlaDispositivoDetalhes = new FragmentControlaDispositivoDetalhes();
        versaoDispositivo = ConexaoBluetooth.getVersaoDispositivo();
        mPortasRAS = new PortasRAS(versaoDispositivo);
        mFragmentControlaDispositivoPortas = new FragmentControlaDispositivoPortas();
        mFragmentControlaDispositivoPortas.setPortasRAS(mPortasRAS);
        mPortasAdapter = new AdapterListaPortas(this, mPortasRAS);
        mFragmentControlaDispositivoTools = new FragmentControlaDispositivoTools();
        // A limit of 5 on a pager with 5 pages keeps every page created whichever tab is showing.
        // This includes Tools, whose view the handler reads on connection events.
        mViewPager.setOffscreenPageLimit(5);

        // The result is only logged. Nothing here requests the permission or changes behaviour
        // when it is refused.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if(permissionCheck!= PackageManager.PERMISSION_GRANTED) {
            Log.d (AppUtil.getTag(),"Erro de permissao da camera");
        } else {
            Log.d (AppUtil.getTag(),"permissao da camera ok");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_controla_dispositivo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Expects the clicked view's tag to hold a ParametroRAS. It asks for that single item to be
     * reread through message 12 rather than starting a thread from here.
     */
    public void clickRefreshParametro(View view) {
        ParametroRAS parametro = (ParametroRAS) view.getTag();
        Log.d(AppUtil.getTag(), "Passou no refresh idcomando=" + parametro.getId());

        Message msg = new Message();
        msg.what = 12;
        Log.d(AppUtil.getTag(), "mandou carregar o item=" + parametro.getSeqLista());
        // The sequence number travels as text; case 12 parses it back and uses it as the list
        // index passed to getParametro.
        msg.obj = "" + parametro.getSeqLista();
        mHandler.sendMessage(msg);

    }

    /**
     * Lets other classes post the message codes that handleMessage dispatches on.
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Created without a Looper, so it is bound to the thread that constructs the activity.
     * handleMessage therefore runs there and may update views and dialogs.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Link dropped: the title shows the disconnected state, the fab is offered for
                // reconnecting and the Tools controls are disabled.
                case 1:
                    Log.d(AppUtil.getTag(), "Passou no conexão caiu MSGBT_CONEXAO_CAIU");
                    if (ringProgressDialog != null)
                        ringProgressDialog.dismiss();

                    setTitle("(DESCONECTADO)");

                    Toaster.toastLong ("Conexao Caiu");

                    fab.setVisibility(View.VISIBLE);

                    layout1 = (ViewGroup) mFragmentControlaDispositivoTools.getViewFragement().findViewById (R.id.layout1);
                    AppUtil.habilitaComponentes(layout1, false);

                    break;

                // Device reply text. The specific codes feed Globais and the title, and every
                // OK/PARAM/ or OK/PORTA/ reply also goes through the generic id/value split into
                // the models. Any reply not consumed is toasted.
                case 2: {
                    boolean mostraToastRetorno = true;
                    String msgBT = (String) msg.obj;
                    Log.d (AppUtil.getTag()," leu str bt = " + msgBT);
                    // Replies of 10 characters or fewer skip all parsing and go straight to the
                    // toast check.
                    if (msgBT.length() > 10) {
                        int i;
                        if (msgBT.substring(0, 9).equals("OK/PARAM/")) {
                            int param = -1;

                            // OK/PARAM/13/1
                            // OK/PARAM/34/1
                            // 0123456789012345
                            if (msgBT.length() >= 27) {
                                // The identifier is the 15 characters at indexes 12 to 26, so the
                                // reply needs at least 27 characters; text beyond that is ignored.
                                if (msgBT.substring(0, 12).equals("OK/PARAM/69/")) {
                                    Globais.getInstance().setDevice_code(msgBT.substring(12, 27));
                                    Log.d(AppUtil.getTag(), "Pegou imei=" + Globais.getInstance().getDevice_code());
                                    setTitle("Disp:" + Globais.getInstance().getDevice_code());
                                    mostraToastRetorno = false;
                                }
                            }

                            if (msgBT.length() >= 23) {
                                // The version is the 11 characters at indexes 12 to 22. A shorter
                                // 49 reply is not matched here, but it still reaches the generic
                                // lookup below.
                                if (msgBT.substring(0, 12).equals("OK/PARAM/49/")) {
                                    Globais.getInstance().setDevice_version(msgBT.substring(12, 23));
                                    Log.d(AppUtil.getTag(), "Pegou versao=" + Globais.getInstance().getDevice_version());
                                    setTitle("Disp:" + Globais.getInstance().getDevice_version());
                                    mostraToastRetorno = false;
                                }
                            }

                            if (msgBT.length() >= 13) {
                                // Codes 97, 60 and 50 parse everything after the 12-character
                                // prefix as an integer. A non-numeric value is only logged and
                                // leaves the previous value, which is initially -1, in Globais.
                                if (msgBT.substring(0, 12).equals("OK/PARAM/97/")) {
                                    Log.d(AppUtil.getTag(), "Achou ignicao");
                                    Globais globais = Globais.getInstance();
                                    try {
                                        globais.setIgnition(Integer.parseInt(msgBT.substring(12)));
                                        Log.d(AppUtil.getTag(), "Achou ignicao = " + globais.getIgnition());
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                    mostraToastRetorno = false;
                                }
                            }

                            if (msgBT.length() >= 13) {
                                if (msgBT.substring(0, 12).equals("OK/PARAM/60/")) {
                                    Globais globais = Globais.getInstance();
                                    try {
                                        globais.setServerConnected(Integer.parseInt(msgBT.substring(12)));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                    mostraToastRetorno = false;
                                }
                            }

                            if (msgBT.length() >= 13) {
                                if (msgBT.substring(0, 12).equals("OK/PARAM/50/")) {
                                    Globais globais = Globais.getInstance();
                                    try {
                                        globais.setQtSat(Integer.parseInt(msgBT.substring(12)));
                                        Log.d(AppUtil.getTag(), "Achou qtsat = " + globais.getQtSat());
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                    mostraToastRetorno = false;
                                }
                            }

                            if (msgBT.length() >= 13) {
                                // GPRMC is kept as raw text from index 12 onwards, without
                                // parsing.
                                if (msgBT.substring(0, 12).equals("OK/PARAM/54/")) {
                                    Globais globais = Globais.getInstance();
                                    try {
                                        globais.setGPRMC(msgBT.substring(12));
                                        Log.d(AppUtil.getTag(), "Achou gprmc1 = " + globais.getGPRMC());
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                    mostraToastRetorno = false;
                                }
                            }

                            // The id is the text between index 9 and the next slash, and the value
                            // is everything after that slash. For OK/PARAM/13/1 the slash is at
                            // index 11, giving id 13 and value 1. If no slash follows index 9, the
                            // loop ends with param still -1.
                            for (i = 9; i < msgBT.length(); i++) {
                                if (msgBT.substring(i, i + 1).equals("/")) {
                                    param = Integer.parseInt(msgBT.substring(9, i));
                                    break;
                                }
                            }

                            // This also runs for codes 69, 49, 97, 60, 50 and 54 matched above, so
                            // their raw values are stored in mParametrosRAS as well.
                            if (param >= 0) {
                                mParametrosRAS.setValorPeloId(param, msgBT.substring(i + 1));
                                mostraToastRetorno = false;
                            } else {
                                Log.d(AppUtil.getTag(), "nao achou o id no parametro!!!");
                            }
                        }

                        // Port replies use the same split into mPortasRAS. OK/PORTA/8/1 gives id 8
                        // and value 1, and the check below also sets Globais blocked to 1.
                        if (msgBT.substring(0, 9).equals("OK/PORTA/")) {
                            int param = -1;

                            for (i = 9; i < msgBT.length(); i++) {
                                if (msgBT.substring(i, i + 1).equals("/")) {
                                    param = Integer.parseInt(msgBT.substring(9, i));
                                    break;
                                }
                            }

                            if (param >= 0) {
                                mPortasRAS.setValorPeloId(param, msgBT.substring(i + 1));
                                mostraToastRetorno = false;
                            } else {
                                Log.d(AppUtil.getTag(), "nao achou o id na porta!!!");
                            }

                            if (msgBT.length() >= 12) {
                                if (msgBT.substring(0, 11).equals("OK/PORTA/8/")) {
                                    Globais globais = Globais.getInstance();
                                    Log.d(AppUtil.getTag(), "Achou porta 8" + msgBT);
                                    try {
                                        globais.setBlocked(Integer.parseInt(msgBT.substring(11)));
                                        Log.d(AppUtil.getTag(), "Achou bloq = " + globais.getBlocked());
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                    mostraToastRetorno = false;
                                }
                            }
                        }
                    }
                    // A reply is toasted only when no branch above consumed it. Replies longer
                    // than five characters that start with +RET: are dropped without a toast.
                    if (mostraToastRetorno) {
                        if (msgBT.length() > 5) {
                            if (msgBT.substring(0, 5).equals("+RET:")) {
                                mostraToastRetorno = false;
                            }
                        }
                        if (mostraToastRetorno) {
                            Log.d(AppUtil.getTag(), "Toast1 aqui");
                            Toaster.toastLong("Ret=" + msgBT);
                        }
                    }

                    break;
                }
                // Shown while a connection attempt is in progress. Message 4 or 5 dismisses it.
                case 3:
                    ringProgressDialog = ProgressDialog.show(context, "Por favor Aguarde", "Conectando...", true);
                    break;

                // Connected: the title returns to the host name, the Tools controls are enabled
                // and the reconnect fab is hidden.
                case 4:
                    if (ringProgressDialog != null)
                        ringProgressDialog.dismiss();

                    setTitle (mConexaoBluetooth.getHostName());

                    layout1 = (ViewGroup) mFragmentControlaDispositivoTools.getViewFragement().findViewById (R.id.layout1);
                    AppUtil.habilitaComponentes(layout1, true);

                    fab.setVisibility(View.INVISIBLE);
                    break;

                // Connection failed, with the reason in msg.obj as text. A password error never
                // retries.
                case 5:
                    if (ringProgressDialog != null)
                        ringProgressDialog.dismiss();

                    if (((String) msg.obj).equals("SENHA ERRADA")) {
                        Toaster.toastLong("Erro na Senha");
                    } else {
                        // After conectaBluetooth sets the count to 3, failures one to three each
                        // trigger another attempt while the count falls 3, 2, 1, 0. The fourth
                        // failure shows the error and disables the Tools controls. The count also
                        // drops when Bluetooth is off and no attempt is made.
                        if (mQtdeTentativas > 0) {
                            Log.d(AppUtil.getTag(), "Tentando de novo = " + mQtdeTentativas);
                            if (!ConexaoBluetooth.getBluetoothAdapter().isEnabled()) {
                                Log.d(AppUtil.getTag(), "Bluetooth não está ligado");
                                Toaster.toastLong("Bluetooth não está ligado");
                            } else {
                                mConexaoBluetooth.conectaDispositivo();
                            }
                            mQtdeTentativas--;
                        } else {
                            Toaster.toastLong("Erro na conexão");

                            layout1 = (ViewGroup) mFragmentControlaDispositivoTools.getViewFragement().findViewById (R.id.layout1);
                            AppUtil.habilitaComponentes(layout1, false);
                        }
                    }

                    break;

                case 6:
                    if (ringProgressDialog != null)
                        ringProgressDialog.dismiss();
                    // Posted by ObtemParametrosThread when it finishes, after all requested items
                    // have been answered or have timed out.
                    mParametrosAdapter.notifyDataSetChanged();
                    // segue para o caso 10, que tambem atualiza as portas

                case 10:
                    if (ringProgressDialog != null)
                        ringProgressDialog.dismiss();
                    // Reached directly from ObtemPortasThread and by falling through from message
                    // 6, so a parameter load refreshes the port list too.
                    mPortasAdapter.notifyDataSetChanged();
                    break;

                // Loads every parameter. The dialog is shown on the UI thread before the thread
                // starts, and message 6 dismisses it when the thread ends.
                case 7:
                    ObtemParametrosThread obtemParametros = new ObtemParametrosThread();
                    ringProgressDialog = ProgressDialog.show(context, "Por favor Aguarde", "Obtendo parametros...", true);
                    obtemParametros.start();
                    break;

                case 9:
                    // Page 4 is the Detalhes fragment, whose tab is titled Logs.
                    mViewPager.setCurrentItem(4);
                    Log.d(AppUtil.getTag(), "Mudou para pagina de detalhes");
                    break;

                case 11:
                    // Loads the readable ports. Message 10 dismisses this dialog when the thread
                    // ends.
                    ObtemPortasThread obtemPortas = new ObtemPortasThread();
                    ringProgressDialog = ProgressDialog.show(context, "Por favor Aguarde", "Obtendo portas...", true);
                    obtemPortas.start();
                    break;

                case 12:
                    String strItem = (String) msg.obj;
                    Log.d (AppUtil.getTag(),"recarrega param=" + strItem);
                    // Rereads one parameter, whose index arrives as text from
                    // clickRefreshParametro.
                    ObtemParametrosThread obtemParametro = new ObtemParametrosThread(Integer.parseInt(strItem));
                    ringProgressDialog = ProgressDialog.show(context, "Por favor Aguarde", "Obtendo parametros...", true);
                    obtemParametro.start();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Sends one read request per parameter in the range from inicio to fim, waiting briefly for
     * each answer, then posts message 6. It runs off the UI thread because of the waits.
     */
    private class ObtemParametrosThread extends Thread {
        /**
         * A value of -1 in both fields means the whole list is read; run fills in the real bounds.
         */
        private int inicio = -1;
        private int fim = -1;

        public ObtemParametrosThread() {
            Log.d(AppUtil.getTag(), "Iniciou a thread de obter Parametros");
        }

        /**
         * Narrows the range to the single index item.
         */
        public ObtemParametrosThread(int item) {
            Log.d(AppUtil.getTag(), "Iniciou a thread de obter Parametros item=" + item);
            inicio = item;
            fim = item;
        }

        @Override
        public void run() {
            // With getCount() of 20 this reads indexes 0 to 19. With an empty list fim becomes -1,
            // nothing is sent, and message 6 is still posted.
            if (inicio == -1) {
                inicio = 0;
                fim = mParametrosRAS.getCount() - 1;
            }
            // Set before the requests go out, so selecting the Params tab while this runs does not
            // call carrega again.
            mFragmentControlaDispositivoParametros.setCarregou(true);

            for (int i = inicio; i < fim + 1; i++) {
                Log.d (AppUtil.getTag(),"inicio=" + inicio + "fim = " + fim + " i=" + i);
                // The error text stays as the shown value unless the item's value is set while the
                // request is pending.
                mParametrosRAS.getParametro(i).setValor("###ERRO NA LEITURA DO PARAMETRO");

                mParametrosRAS.getParametro(i).setLido(false);
                Log.d(AppUtil.getTag(), "Lido ind=" + i + " lido antes do envia BT=" + mParametrosRAS.getParametro(i).getLido() + " desc=" + mParametrosRAS.getParametro(i).getDescricao());

                // Code 53 with the item id asks for that parameter. Its reply returns as an
                // OK/PARAM/ message handled by message 2.
                mConexaoBluetooth.enviaMensagemBT("AT+CRWP=9,53," + mParametrosRAS.getParametro(i).getId());

                Log.d(AppUtil.getTag(), "Lido ind=" + i + " lido depois do envia BT=" + mParametrosRAS.getParametro(i).getLido() + " desc=" + mParametrosRAS.getParametro(i).getDescricao());
                // espera ate 500ms pela resposta do dispositivo
                for (int j = 0; j < 50; j++) {
                    try {
                        sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (mParametrosRAS.getParametro(i).getLido()) {
                        Log.d(AppUtil.getTag(), "Erro na leitura do parametro=" + mParametrosRAS.getParametro(i).getDescricao());
                        break;
                    }
                }
            }
            // Message 6 dismisses the dialog and refreshes both list adapters on the UI thread.
            Message msg = new Message();
            msg.what = 6;

            msg.obj = "Terminou obtemParametros";
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Reads only ports of type 1, 2 or 3, using the same send-and-poll pattern as the parameter
     * thread, then posts message 10.
     */
    private class ObtemPortasThread extends Thread {
        private long count = 0;

        public ObtemPortasThread() {
            Log.d(AppUtil.getTag(), "Iniciou a thread de obter Portas");
        }

        @Override
        public void run() {
            // Set before the requests go out, so selecting the Portas tab meanwhile does not start
            // another load.
            mFragmentControlaDispositivoPortas.setCarregou(true);

            for (int i = 0; i < mPortasRAS.getCount(); i++) {
                // Ports of any other type are skipped and keep their current value and read flag.
                if (mPortasRAS.getPorta(i).getTipo() == 1 ||
                        mPortasRAS.getPorta(i).getTipo() == 2 ||
                        mPortasRAS.getPorta(i).getTipo() == 3) {

                    mPortasRAS.getPorta(i).setValor("###ERRO NA LEITURA DO VALOR");
                    mPortasRAS.getPorta(i).setLido(false);
                    Log.d(AppUtil.getTag(), "Lido ind=" + i + " lido antes do envia BT=" + mPortasRAS.getPorta(i).getLido() + " desc=" + mPortasRAS.getPorta(i).getDescricao());

                    // Code 54 with the port id asks for that port. Its reply returns as an
                    // OK/PORTA/ message.
                    mConexaoBluetooth.enviaMensagemBT("AT+CRWP=9,54," + mPortasRAS.getPorta(i).getId());

                    Log.d(AppUtil.getTag(), "Lido ind=" + i + " lido=" + mPortasRAS.getPorta(i).getLido());
                    // espera ate 500ms pela resposta do dispositivo
                    int j;
                    for (j = 0; j < 50; j++) {
                        try {
                            sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (mPortasRAS.getPorta(i).getLido()) {
                            break;
                        }
                    }
                    // j is 50 when the port timed out, and lower when its read flag was set
                    // earlier.
                    Log.d(AppUtil.getTag(), "Saiu do laco de espera j=" + j + " i=" + i + " valor=" + mPortasRAS.getPorta(i).getValor());
                }
            }
            // Message 10 dismisses the dialog and refreshes the port list.
            Message msg = new Message();
            msg.what = 10;
            msg.obj = "Terminou obtemPortas";
            mHandler.sendMessage(msg);

        }
    }
    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = mFragmentControlaDispositivoTools;
                    break;
                case 1:
                    fragment = mFragmentControlaDispositivoComandos;
                    break;
                case 2:
                    fragment = mFragmentControlaDispositivoParametros;
                    break;
                case 3:
                    fragment = mFragmentControlaDispositivoPortas;
                    break;
                case 4:
                    fragment = mFragmentControlaDispositivoDetalhes;
                    break;
                default:
                    // getCount limits positions to 0 to 4, so this branch is reached only by a
                    // call from outside the pager.
                    Log.d(AppUtil.getTag(), "Errou a porta!!!!!");
                    fragment = null;
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Show 5 total pages.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String retorno = null;

            switch (position) {
                case 0:
                    retorno = "Tools";
                    break;
                case 1:
                    retorno = "Comds";
                    break;
                case 2:
                    retorno = "Params";
                    break;
                case 3:
                    retorno = "Portas";
                    break;
                case 4:
                    retorno = "Logs";
                    break;
            }
            return retorno;
        }
    }

}

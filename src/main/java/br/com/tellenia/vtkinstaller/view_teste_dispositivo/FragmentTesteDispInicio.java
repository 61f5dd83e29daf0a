/*
 * Runs the first step of a device test: it shows the instructions in a WebView, and when the start
 * button is pressed it opens a progress dialog and starts a worker thread. That thread sends AT
 * commands over the activity's Bluetooth connection, then clears and saves the activity's shared
 * InstallerTest record. It then posts ENVIOU_RESET_GPS to mHandler, which marks the test as
 * started, moves to tab 1 and clicks the activity's next button. The same handler, exposed by
 * getHandler, also handles what codes 1 (link lost) and 2 (device reply text). onCreateView must
 * run before onStart or any press, since it sets the activity and record fields both use.
 */
package br.com.tellenia.vtkinstaller.view_teste_dispositivo;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.InstallerTest;
import br.com.tellenia.vtkinstaller.util.AppUtil;
import br.com.tellenia.vtkinstaller.util.Globais;

import xdroid.toaster.Toaster;

public class FragmentTesteDispInicio extends Fragment {
    private ActivityTesteDispositivo mActivityTesteDispositivo;
    private OnFragmentInteractionListener mListener;
    private Button btnIniciaTeste;
    private InstallerTest mInstallerTest;
    private ProgressDialog ringProgressDialog;

    /**
     * A private what code, kept apart from 1 and 2, so the worker's completion message is not
     * taken for a Bluetooth event.
     */
    private static final int ENVIOU_RESET_GPS = 999;

    @Override
    public void onStart() {
        super.onStart();
        // Runs after onCreateView, so both fields used here are already set; nothing in this class
        // re-enables the button once it is disabled.
        if (mActivityTesteDispositivo.getTesteIniciado()) {
            btnIniciaTeste.setEnabled(false);   // se o teste já foi iniciado, desabilita o botao de iniciar
        }
    }

    /**
     * The no-argument Handler is tied to the looper of the thread that creates the fragment,
     * normally the main thread, so the worker thread posts its result here instead of touching the
     * dialog or activity itself.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // MSGBT_CONEXAO_CAIU
                    Log.d(AppUtil.getTag(), "Passou no conexão caiu MSGBT_CONEXAO_CAIU");
                    // The null check covers a link drop that comes before any press has created
                    // the dialog.
                    if (ringProgressDialog!=null)
                        ringProgressDialog.dismiss();
                    mActivityTesteDispositivo.setTitle("(DESCONECTADO)");
                    Toaster.toastLong("Conexao Caiu");
                    mActivityTesteDispositivo.mostraDialogoConexaoCaiu();
                    break;
                case 2: // resposta recebida do dispositivo
                    boolean mostraToastRetorno=true;
                    String msgstr = (String) msg.obj;
                    Log.d(AppUtil.getTag()," leu str bt ="+msgstr+"|"+msgstr.length());
                    // A reply of "OK/PARAM/69/" plus 15 more characters (27 in all) has characters
                    // 12 to 26 stored as the device code; anything after index 26 is dropped, and
                    // a shorter reply falls through to the checks below.
                    if ( (msgstr.length()>=27) && (msgstr.substring(0,12).equals("OK/PARAM/69/"))) {
                        Globais.getInstance();
                        Globais.setDevice_code(msgstr.substring(12,27)); //grava o device code
                        mostraToastRetorno=false;
                    }
                    if (msgstr.length()==2 && msgstr.equals("OK"))
                        mostraToastRetorno=false;
                    // A reply starting with "+RET:" is hidden only when more text follows; exactly
                    // "+RET:" (5 characters) fails the length test and is toasted.
                    if (mostraToastRetorno &&(msgstr.length()>5 && msgstr.substring(0,5).equals("+RET:")))
                        mostraToastRetorno=false;

                    // Any other reply, for example "ERROR", is shown as "Ret=ERROR".
                    if (mostraToastRetorno)
                        Toaster.toastLong("Ret="+msgstr);
                    break;
                // Arrives about 6 s after the press (4 s + 2 s of waits), once the worker has reset
                // the record; it still sends AT+CFUN=1 5 s later.
                case ENVIOU_RESET_GPS:
                    //fez o reset do GPS
                    mActivityTesteDispositivo.setTesteIniciado(true);
                    mActivityTesteDispositivo.verificaVisibilidadeBotoes();
                    mActivityTesteDispositivo.setaTabAtual(1);
                    ringProgressDialog.dismiss();

                    // Clicking the next button from code moves on to the next step without the
                    // user pressing it.
                    mActivityTesteDispositivo.getFabProximo().performClick();
                    break;
            }
        }
    };

    public Handler getHandler() {
        return mHandler;
    }



    public FragmentTesteDispInicio() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.fragment_teste_disp_inicio, container, false);
        // The cast requires the host to be an ActivityTesteDispositivo; any other host throws
        // ClassCastException here.
        mActivityTesteDispositivo=(ActivityTesteDispositivo)getActivity();
        Log.d(AppUtil.getTag(),"Testeini= "+mActivityTesteDispositivo.getTesteIniciado());
        // The record is the activity's own object, so the worker's changes reach gravaTeste and
        // every fragment that reads getInstallerTest.
        mInstallerTest=mActivityTesteDispositivo.getInstallerTest();


        WebView webView = (WebView) view.findViewById(R.id.webView1);
        String instr="<html>\n <head></head>\n <body style=\"text-align:justify;\">\n" +
                     "<b>Teste de Equipamento.</b><br><br>O teste final do equipamento deve ser realizado após este ser instalado, fixado no "+
                     "local definitivo e o painel ou partes móveis do veículo do cliente estarem todas montadas.<br><br>"+
                     "Somente assim o teste poderá ser efetivo. Caso o equipamento seja mudado de local ou alguma tampa ou peça seja montada "+
                     "após o teste ter sido realizado, é necessário testar novamente.<br><br>No total devem ser efetuados 4 testes: "+
                     "Ignição, Bloqueio, Celular e GPS<br>Pressione o botão para INICIA O TESTE para começar.<br><br>"+
                "\n </body>\n</html>" ;
        // The charset in the mime type lets the accented Portuguese text render correctly.
        webView.loadData(instr, "text/html; charset=utf-8", "utf-8");

        btnIniciaTeste=view.findViewById(R.id.btnIniciaTeste);
        btnIniciaTeste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The indeterminate dialog stays up until the handler's ENVIOU_RESET_GPS or
                // lost-link case dismisses it.
                ringProgressDialog =  ProgressDialog.show(mActivityTesteDispositivo,
                        "Por favor Aguarde","Conectando...",true);
                // The commands and waits run off the UI thread, because the sleeps add up to about
                // 11 s (4 + 2 + 5).
                new Thread(new Runnable() {
                    public void run() {
                        mActivityTesteDispositivo.getConexaoBluetooth().enviaMensagemBT("AT+CFUN=0");
                        // An interrupt only cuts a wait short: the stack trace is printed and the
                        // sequence goes on with the next command.
                        try {
                            Thread.sleep(4000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mActivityTesteDispositivo.getConexaoBluetooth().enviaMensagemBT("AT+CRWP=9,53,69");
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // ZERA OS DADOS DOS RESULTADOS ANTERIORES
                        mInstallerTest.setImei(mActivityTesteDispositivo.getConexaoBluetooth().getImeiDevice());
                        // The new start date and cleared fields are written about 6 s after the
                        // press (4 + 2 s), before the next step starts, so no step result is wiped.
                        mInstallerTest.setTest_start_date(AppUtil.obtemDataAtual());
                        mInstallerTest.setTest_end_date("");
                        // atualiza o status de cada teste como nao testado
                        mInstallerTest.setIgnition_test_status(0);
                        mInstallerTest.setBlock_test_status(0);
                        mInstallerTest.setCellphone_test_status(0);
                        mInstallerTest.setGps_test_status(0);

                        // ZERA AS DATAS DE INICIO E FIM DE CADA TESTE
                        // IGNICAO
                        mInstallerTest.setIgnition_test_start_date("");
                        mInstallerTest.setIgnition_test_end_date("");
                        // BLOQUEIO
                        mInstallerTest.setBlock_test_start_date("");
                        mInstallerTest.setBlock_test_end_date("");
                        // CELULAR
                        mInstallerTest.setCellphone_test_start_date("");
                        mInstallerTest.setCellphone_test_end_date("");
                        mInstallerTest.setCellphone_test_signal(0);
                        // gps
                        mInstallerTest.setGps_test_start_date("");
                        mInstallerTest.setGps_test_end_date("");
                        mInstallerTest.setGps_test_ttf(0);
                        mInstallerTest.setGps_test_sats_used(0);
                        mInstallerTest.setGps_test_sats_inview(0);
                        // Saved before the message is posted, so the stored record already has the
                        // cleared fields when the handler moves to the next tab.
                        mActivityTesteDispositivo.gravaTeste();
                        Log.d(AppUtil.getTag(),"Data inicio teste="+mInstallerTest.getTest_start_date());
                        Message message = new Message();
                        message.what = ENVIOU_RESET_GPS;	//Enviou reset
                        mHandler.sendMessage(message);
                        Log.d(AppUtil.getTag(),"dataInitesteAnt="+mInstallerTest.getTest_start_date());
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mActivityTesteDispositivo.getConexaoBluetooth().enviaMensagemBT("AT+CFUN=1");
                    }
                }).start();
            }
        });
        return view;
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}

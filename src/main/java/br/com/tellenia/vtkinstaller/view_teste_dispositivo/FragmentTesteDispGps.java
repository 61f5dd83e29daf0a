/*
 * Runs a GPS check on a device reached over Bluetooth, as one page of ActivityTesteDispositivo.
 * The test moves through three phases (start, signal, finish), and each phase decides which
 * buttons and which WebView instructions are shown. The buttons advance the phase, record dates
 * and a status on the shared InstallerTest, and save it through the activity's gravaTeste. During
 * the signal step, query commands go out over the activity's Bluetooth connection, and a worker
 * thread re-sends them on a timer. Replies arrive as messages on mHandler, which parses the values
 * under parameters 50, 84 and 52 into the InstallerTest. A volatile flag shared by the handler and
 * the worker thread marks that a reply is still awaited; whichever side finishes first clears it
 * and causes the result dialog to be shown.
 */
package br.com.tellenia.vtkinstaller.view_teste_dispositivo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.TextView;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.InstallerTest;
import br.com.tellenia.vtkinstaller.util.AppUtil;

import xdroid.toaster.Toaster;

public class FragmentTesteDispGps extends Fragment {

    private OnFragmentInteractionListener mListener;
    private ActivityTesteDispositivo mActivityTesteDispositivo;
    private WebView wv;
    private Button btnTesteGpsFinalizado;
    private Button btnTesteGpsIniciaTeste;
    private Button btnTesteGpsSinal;
    private Button btnTesteGpsCancela;

    /**
     * Holds the current phase, one of the TESTE_GPS_* constants. verificaFaseTeste reads it to lay
     * out the screen, and it is reset to TESTE_GPS_INICIAR whenever the view is created or the
     * test is cancelled.
     */
    private int faseTesteGps;

    /**
     * True from the TESTA SINAL click until a reply reports at least four satellites used, or
     * until the worker thread gives up. It is volatile because the worker thread polls it while
     * the handler clears it.
     */
    private volatile boolean aguardandoRetornoComandoTeste;

    private static final int TESTE_GPS_INICIAR = 1;
    private static final int TESTE_GPS_SINAL = 2;
    private static final int TESTE_GPS_FINALIZAR = 3;

    private InstallerTest mInstallerTest;

    /**
     * Message code the worker thread posts to mHandler on timeout. It is kept apart from codes 1
     * and 2, which are handled in the same switch.
     */
    private static final int MOSTRA_DIALOGO_RESULTADO_TESTE = 10001;
    /**
     * Spinner shown during the signal step. It is dismissed on success, on timeout and when code 1
     * arrives.
     */
    private ProgressDialog ringProgressDialog;

    private String mComandoTeste;
    private int mDelayComandoTeste;
    private int mQtdeSinal;
    private int mTTF;
    private int mTempo;

    //Define um handler global para tratar as mensagens enviadas pela atividade.
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Code 2 carries a text reply in msg.obj, code 1 carries no payload, and
            // MOSTRA_DIALOGO_RESULTADO_TESTE carries a Boolean. Any other code is ignored.
            switch (msg.what) {
                case 2:
                    String mReadMessage = (String) msg.obj;
                    Log.d(AppUtil.getTag(), " leu str bt = " + mReadMessage);

                    // The three prefix tests below run in turn on the cleaned text. Each prefix is
                    // 12 characters long, so substring(12) keeps just the value: for example,
                    // "OK/PARAM/50/7" gives "7".
                    String mRetornoLimpo = AppUtil.limpaComando(mReadMessage);
                    Log.d(AppUtil.getTag(), "Limpo=" + mRetornoLimpo);

                    // Replies for parameter 50 only count while a signal test is waiting; replies
                    // that arrive after success or timeout are ignored here.
                    if (mRetornoLimpo.startsWith("OK/PARAM/50/")&&aguardandoRetornoComandoTeste) {
                        String sats = mRetornoLimpo.substring(12, mRetornoLimpo.length());
                        Log.d(AppUtil.getTag(), "Satelites=" + sats);

                        // More than 3 means at least four satellites, the minimum stated in the
                        // progress dialog. A non-numeric value fails the regex before parseInt
                        // runs and falls to the toast, as does a count such as "2".
                        if (sats.matches("[0-9]+") && Integer.parseInt(sats) > 3) {
                            // Clearing the flag first ends the worker thread's polling loop and
                            // keeps it from posting the timeout dialog.
                            aguardandoRetornoComandoTeste = false;
                            if (ringProgressDialog != null) {
                                ringProgressDialog.dismiss();
                            }
                            // Queries parameter 52 at once and, from a separate thread three
                            // seconds later, parameter 84. Both replies then reach the 84 and 52
                            // branches below and are stored after the success dialog appears.
                            mActivityTesteDispositivo.getConexaoBluetooth().enviaMensagemBT("AT+CRWP=9,53,52");

                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        Thread.sleep(3000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    mActivityTesteDispositivo.getConexaoBluetooth().enviaMensagemBT("AT+CRWP=9,53,84");
                                }
                            }).start();

                            mostraDialogoFimTeste(true);

                            try {
                                // The count that passed the check is stored as the number of
                                // satellites used.
                                mInstallerTest.setGps_test_sats_used(Integer.parseInt(sats));
                            } catch (NumberFormatException nfe) {
                                Log.d(AppUtil.getTag(), "Could not parse " + nfe);
                                mInstallerTest.setGps_test_sats_used(0);
                            }
                        } else {
                            Toaster.toastLong("Satélites usados="+sats);
                        }
                    }

                    // Parameter 84 is stored whenever it arrives but is toasted only while a test
                    // is waiting, so the follow-up query sent after success updates the value
                    // silently.
                    if (mRetornoLimpo.startsWith("OK/PARAM/84/")) {
                        String satsInview = mRetornoLimpo.substring(12, mRetornoLimpo.length());

                        if (aguardandoRetornoComandoTeste){
                            Toaster.toastLong("Satélites visíveis="+satsInview);
                        }

                        try {
                            mInstallerTest.setGps_test_sats_inview(Integer.parseInt(satsInview));
                            Log.d(AppUtil.getTag(), "Setou inview=" + satsInview);
                        }catch (NumberFormatException nfe) {
                            Log.d(AppUtil.getTag(), "Could not parse " + nfe);
                            mInstallerTest.setGps_test_sats_inview(0);
                        }
                    }

                    // Parameter 52 is stored the same way as 84, with 0 saved when the value is
                    // not an integer.
                    if (mRetornoLimpo.startsWith("OK/PARAM/52/")) {
                        String ttf= mRetornoLimpo.substring(12, mRetornoLimpo.length());

                        try {
                            mInstallerTest.setGps_test_ttf(Integer.parseInt(ttf));
                        } catch (NumberFormatException nfe) {
                            Log.d(AppUtil.getTag(), "Could not parse " + nfe);
                            mInstallerTest.setGps_test_ttf(0);
                        }
                    }

                    break;

                // Code 1 reports a dropped connection: the spinner is closed, the activity title
                // is marked, and the activity's own dialog is shown.
                case 1:
                    //Mostra mensagem de Toast na tela
                    Log.d(AppUtil.getTag(), "Passou no conexão caiu MSGBT_CONEXAO_CAIU");

                    if (ringProgressDialog != null) {
                        ringProgressDialog.dismiss();
                    }
                    mActivityTesteDispositivo.setTitle("(DESCONECTADO)");
                    Toaster.toastLong("Conexao Caiu");
                    mActivityTesteDispositivo.mostraDialogoConexaoCaiu();
                    break;

                // The worker thread posts this code on timeout. msg.obj is only logged, and the
                // error dialog is always shown.
                case MOSTRA_DIALOGO_RESULTADO_TESTE:
                    boolean mostrarDialogo = (boolean) msg.obj;

                    if (ringProgressDialog != null) {
                        ringProgressDialog.dismiss();
                    }

                    Log.d(AppUtil.getTag(), "Vai mostrar dialogo="+mostrarDialogo);
                    mostraDialogoFimTeste(false);
                    break;
            }
        }
    };

    public FragmentTesteDispGps() {
        // Required empty public constructor
    }

    public Handler getHandler(){
        return mHandler;
    }

    /**
     * Hides the four fragment buttons and the activity's previous and next buttons.
     * verificaFaseTeste calls it first, so each phase starts from a blank layout and re-shows only
     * its own buttons.
     */
    private void desabilitaBotoes(){
        btnTesteGpsIniciaTeste.setVisibility(View.INVISIBLE);
        btnTesteGpsSinal.setVisibility(View.INVISIBLE);
        btnTesteGpsFinalizado.setVisibility(View.INVISIBLE);
        btnTesteGpsCancela.setVisibility(View.INVISIBLE);
        mActivityTesteDispositivo.getFabProximo().setVisibility(View.INVISIBLE);
        mActivityTesteDispositivo.getFabAnterior().setVisibility(View.INVISIBLE);
    }

    /**
     * Only phase TESTE_GPS_INICIAR re-shows the activity's navigation buttons, so the user cannot
     * page away while the signal or finish step is on screen.
     */
    private void verificaFaseTeste() {
        if (faseTesteGps == TESTE_GPS_INICIAR) {
            desabilitaBotoes();
            btnTesteGpsIniciaTeste.setVisibility(View.VISIBLE);
            mActivityTesteDispositivo.getFabProximo().setVisibility(View.VISIBLE);
            mActivityTesteDispositivo.getFabAnterior().setVisibility(View.VISIBLE);
            wv.loadData("<html>\n <head></head>\n <body style=\"text-align:justify;\">\n" +
                    "<b>Teste de GPS.</b><br><br>No caso do teste de carros ou caminhões, sente-se no banco do motorista. <br>" +
                    "Neste teste será realizado apenas 1 passo que garantirá o perfeito funcionamento do módulo de GPS<br>" +
                    "<br>Para inicar o teste pressione o botão 'INICIA TESTE GPS'.\n" +
                    " </body>\n" +
                    "</html>", "text/html; charset=utf-8", "utf-8");
        }
        if (faseTesteGps == TESTE_GPS_SINAL) {
            desabilitaBotoes();
            btnTesteGpsSinal.setVisibility(View.VISIBLE);
            btnTesteGpsCancela.setVisibility(View.VISIBLE);
            wv.loadData("<html>\n <head></head>\n <body style=\"text-align:justify;\">\n" +
                    "<b>Teste de GPS.</b>  Passo 1/1<br><br>" +
                    "Pressione o botão TESTA SINAL para iniciar o teste do módulo de GPS\n" +
                    " </body>\n" +
                    "</html>", "text/html; charset=utf-8", "utf-8");
        }
        if (faseTesteGps == TESTE_GPS_FINALIZAR) {
            desabilitaBotoes();
            btnTesteGpsFinalizado.setVisibility(View.VISIBLE);
            btnTesteGpsCancela.setVisibility(View.VISIBLE);
            wv.loadData("<html>\n <head></head>\n <body style=\"text-align:justify;\">\n" +
                    "<b>Teste de GPS.</b><br><br>" +
                    "Teste Concluído com <b>sucesso</b>!!!! Pressione o botão TESTE FINALIZADO para gravar o resultado do teste.\n" +
                    " </body>\n" +
                    "</html>", "text/html; charset=utf-8", "utf-8");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_teste_disp_gps, container, false);

        // The cast requires the host activity to be ActivityTesteDispositivo. The InstallerTest
        // obtained here is the shared record that every button and the handler write into.
        mActivityTesteDispositivo = (ActivityTesteDispositivo) getActivity();
        mInstallerTest = mActivityTesteDispositivo.getInstallerTest();

        // The phase must be set and all views bound before verificaFaseTeste runs, because it
        // touches all of them.
        faseTesteGps = TESTE_GPS_INICIAR;
        wv = (WebView) view.findViewById(R.id.webView1);

        btnTesteGpsFinalizado = (Button) view.findViewById(R.id.btnTesteGpsFinalizado);
        btnTesteGpsIniciaTeste = (Button) view.findViewById(R.id.btnTesteGpsIniciaTeste);
        btnTesteGpsSinal = (Button) view.findViewById(R.id.btnTesteGpsSinal);
        btnTesteGpsCancela = (Button) view.findViewById(R.id.btnTesteGpsCancela);

        verificaFaseTeste();

        btnTesteGpsIniciaTeste.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Moves to the signal step and records the start date with status 1 and an empty
                // end date, then saves. It also sends a parameter 84 query, whose reply the
                // handler stores without a toast because no test is waiting yet.
                faseTesteGps =  TESTE_GPS_SINAL;
                verificaFaseTeste();
                mInstallerTest.setGps_test_start_date(AppUtil.obtemDataAtual());
                mInstallerTest.setGps_test_status(1);
                mInstallerTest.setGps_test_end_date("");
                mActivityTesteDispositivo.gravaTeste();

                mActivityTesteDispositivo.getConexaoBluetooth().enviaMensagemBT("AT+CRWP=9,53,84");
            }
        });

        btnTesteGpsSinal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //TODO Fazer validação pro bt estar conectado.
                aguardandoRetornoComandoTeste = true;

                // The spinner stays up until the handler dismisses it on success, on timeout or on
                // a dropped connection.
                ringProgressDialog = ProgressDialog.show(getContext(), "Por favor Aguarde", "Fazendo teste de sinal de GPS. Este teste pode levar no máximo 6 minutos para terminar. O mínimo de satélites de usados no posicionamento necessários são 4.", true);

                // First query for parameter 50; the worker thread below repeats it.
                mActivityTesteDispositivo.getConexaoBluetooth().enviaMensagemBT("AT+CRWP=9,53,50");

                //Não sai desta Thread até que apareça o número de satelites usados maior ou igual a 4, ou até esgotar as tentativas.
                new Thread(new Runnable() {
                    // Waits 8 s, sends the serial command twice 5 s apart, and waits 10 s more. It
                    // then loops: each pass sleeps 10 s, queries 84, sleeps 10 s and queries 50.
                    // cont is tested before it is incremented, so up to 16 passes of 20 s run, and
                    // the worst case is 8+5+10+320 = 343 s, just under the six minutes the spinner
                    // promises.
                    public void run() {
                        try {
                            Thread.sleep(8000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // If a reply already succeeded during the first 8 s, the thread ends
                        // without sending anything.
                        if (aguardandoRetornoComandoTeste){
                            //Comando serial: AT+CRWP=9,61,$PMTK104*37
                            mActivityTesteDispositivo.getConexaoBluetooth().enviaMensagemBT("AT+CRWP=9,61,$PMTK104*37");
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            mActivityTesteDispositivo.getConexaoBluetooth().enviaMensagemBT("AT+CRWP=9,61,$PMTK104*37");
                            try {
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            int cont=0;

                            // The flag is checked once per pass, so after success the thread can
                            // still send one more pair of queries. The handler ignores the 50
                            // reply and stores the 84 reply silently.
                            while (cont<=15&&aguardandoRetornoComandoTeste) {
                                cont++;
                                try {
                                    Thread.sleep(10000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                mActivityTesteDispositivo.getConexaoBluetooth().enviaMensagemBT("AT+CRWP=9,53,84");
                                try {
                                    Thread.sleep(10000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                mActivityTesteDispositivo.getConexaoBluetooth().enviaMensagemBT("AT+CRWP=9,53,50");
                            }
                            // On timeout, clears the flag and posts the error dialog to mHandler
                            // instead of showing it from this thread. It then records status 3
                            // with an end date and saves.
                            if (aguardandoRetornoComandoTeste) {
                                aguardandoRetornoComandoTeste = false;
                                Message message = new Message();
                                message.what = MOSTRA_DIALOGO_RESULTADO_TESTE;
                                message.obj  = false;
                                mHandler.sendMessage(message);

                                mInstallerTest.setGps_test_status(3);
                                mInstallerTest.setGps_test_end_date(AppUtil.obtemDataAtual());
                                mActivityTesteDispositivo.gravaTeste();
                            }
                        }
                    }
                }).start();

            }
        });

        btnTesteGpsFinalizado.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //vai para a proxima atividade. Assim como quando finaliza uma activity
                mInstallerTest.setGps_test_status(2);
                mInstallerTest.setGps_test_end_date(AppUtil.obtemDataAtual());
                mActivityTesteDispositivo.gravaTeste();

                // Restores the navigation buttons hidden by desabilitaBotoes, then triggers the
                // next-page button as if it had been tapped.
                mActivityTesteDispositivo.getFabAnterior().setVisibility(View.VISIBLE);
                mActivityTesteDispositivo.getFabProximo().setVisibility(View.VISIBLE);
                mActivityTesteDispositivo.getFabProximo().performClick();
            }
        });

        btnTesteGpsCancela.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                //Seta todos os status do teste como cancelado
                mInstallerTest.setGps_test_status(3);
                // Uses the same status 3 as the timeout path, with the current date as end date.
                // The screen then returns to the start phase.
                mInstallerTest.setGps_test_end_date(AppUtil.obtemDataAtual());
                mActivityTesteDispositivo.gravaTeste();

                faseTesteGps = TESTE_GPS_INICIAR;
                verificaFaseTeste();
            }
        });

        return view;
    }

    /**
     * Método para mostrar o resultado do teste na tela do celular
     * @param testeComSucesso true mostra o dialogo de sucesso, false o de erro
     */
    public void mostraDialogoFimTeste(boolean testeComSucesso){

        if (testeComSucesso) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivityTesteDispositivo,R.style.MyAlertDialogStyle);
            final TextView input = new TextView(mActivityTesteDispositivo);

            builder.setTitle("Teste OK");
            input.setText("Teste com SUCESSO. Pressione OK para ir para o próximo passo.");
            builder.setIcon(android.R.drawable.checkbox_on_background);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // On success, OK moves SINAL to FINALIZAR; if the phase is already FINALIZAR,
                    // it advances the activity instead. Any other phase is only re-rendered.
                    switch (faseTesteGps) {
                        case TESTE_GPS_SINAL:
                            faseTesteGps = TESTE_GPS_FINALIZAR;
                            break;
                        case TESTE_GPS_FINALIZAR:
                            mActivityTesteDispositivo.getFabProximo().performClick();
                            break;
                    }
                    verificaFaseTeste();
                    dialog.cancel();
                }
            });

            builder.setView(input);
            builder.show();
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivityTesteDispositivo,R.style.MyAlertDialogStyleError);
            final TextView input = new TextView(mActivityTesteDispositivo);

            builder.setTitle("Teste com ERRO");
            builder.setIcon(android.R.drawable.ic_delete);
            input.setText("Teste com ERRO. Pressione OK para tentar este passo novamente ou CANCEL para finalizar o teste");

            // OK leaves the phase at TESTE_GPS_SINAL, so the TESTA SINAL button stays visible for
            // a retry.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            // Cancel returns to the start phase; status 3 was already saved by the worker thread
            // before this dialog was posted.
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    faseTesteGps = TESTE_GPS_INICIAR;
                    verificaFaseTeste();
                    dialog.cancel();
                }
            });

            // show() can throw when the activity can no longer host a dialog. The failure is only
            // logged, and the phase stays unchanged.
            try{
                builder.setView(input);
                builder.show();
            }catch(Exception e1){
                Log.d(AppUtil.getTag(), "Deu erro ao mostrar o dialogo. Provavelmente a Activity estava finalizada.");
            }
        }
    }

    /**
     * Callback type that declares one method taking a Uri.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}

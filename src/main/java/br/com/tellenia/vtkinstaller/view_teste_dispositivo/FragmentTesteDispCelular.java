/*
 * Runs a three-step cellular check of a device reached over Bluetooth: SIM card, signal level and
 * server connection, each started by a button and confirmed by replies the device sends back. The
 * phase in faseTesteCelular decides which button and instruction page are visible. A success
 * dialog moves the phase forward, and the cancel button or the error dialog's Cancel sends it back
 * to the start. Each step starts a worker thread that sends AT commands through the activity's
 * Bluetooth connection, raises aguardandoRetornoComandoTeste and waits. mHandler parses the
 * replies, clears the flag on a match and shows the result, while the worker reports failure if
 * the flag is still up when its time runs out. mRodadaTeste ties each worker to the test that
 * started it, and results are written into the activity's InstallerTest followed by gravaTeste.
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

public class FragmentTesteDispCelular extends Fragment {

    /**
     * Page that shows the instructions for the current phase; verificaFaseTeste reloads it on
     * every phase change.
     */
    private WebView wv;
    /**
     * Current step, one of the TESTE_CELULAR_* values; verificaFaseTeste reads it to pick the
     * visible button, and the success dialog reads it to pick the next step.
     */
    private int faseTesteCelular;
    /**
     * Phases in the order the user goes through them; the success dialog advances 2 to 3 to 4 to
     * 5, and only the start button moves 1 to 2.
     */
    private final static int TESTE_CELULAR_INICIAR = 1;
    private final static int TESTE_CELULAR_SIMCARD = 2;
    private final static int TESTE_CELULAR_SINAL = 3;
    private final static int TESTE_CELULAR_CONEXAO = 4;
    private final static int TESTE_CELULAR_FINALIZAR = 5;

    /**
     * Message code a worker posts when its test times out; it is kept apart from codes 1 and 2,
     * which mHandler also handles.
     */
    private final static int MOSTRA_DIALOGO_RESULTADO_TESTE = 10001;

    private Button btnTesteCelularIniciaTeste;
    private Button btnTesteCelularSimcard;
    private Button btnTesteCelularSinal;
    private Button btnTesteCelularConexao;
    private Button btnTesteCelularFinalizado;
    private Button btnTesteCelularCancela;

    /**
     * Command and delay for executaComandoTeste's worker, which reads them from these fields when
     * it reaches them rather than when it starts.
     */
    private String mComandoTeste;
    private int mDelayComandoTeste;

    private OnFragmentInteractionListener mListener;

    /**
     * Raised when a test starts and cleared either by mHandler on a matching reply or by the
     * worker on timeout; volatile because the worker thread polls it while the UI thread clears
     * it. Several reply checks in mHandler act only while it is raised, which also keeps a late
     * reply from finishing a test twice.
     */
    private volatile boolean aguardandoRetornoComandoTeste;
    /**
     * Counts the tests started. A worker whose run is no longer the latest stops, so it cannot
     * poll or time out on behalf of the next test.
     */
    private volatile int mRodadaTeste;
    /**
     * Number of signal readings above 10 seen in the current signal test; three of them pass the
     * step, and readings of 10 or less do not reset it.
     */
    private int mQtdeSinal;
    private int mMediaSinal;
    /**
     * Seconds budget for executaComandoTeste's wait loop, which runs while a counter starting at 0
     * is at most this value, so 11 gives up to 12 one-second waits.
     */
    private int mTempo;

    /**
     * Progress dialog of the running test; each new test replaces it, and each result path
     * dismisses it before the result dialog appears.
     */
    private ProgressDialog ringProgressDialog;

    // 1: conexão bluetooth caiu; 2: mensagem recebida do aparelho; MOSTRA_DIALOGO_RESULTADO_TESTE: resultado do teste
    private final Handler mHandler = new Handler() {
        // Runs on the Looper of the thread that created the fragment, so workers post their
        // timeouts here to have the result dialog built on that thread. For code 2 the reply is
        // matched against every step's pattern in turn, not only the current phase's, and each
        // check also decides whether the raw reply is later shown as a toast.
        @Override
        public void handleMessage(Message msg) {
            boolean mostraToastRetorno;
            switch (msg.what) {
                case 1:
                    Log.d(AppUtil.getTag(), "Passou no conexão caiu MSGBT_CONEXAO_CAIU");
                    // The flag is not cleared here, so a running worker keeps waiting until its
                    // own timeout.
                    if (ringProgressDialog != null) ringProgressDialog.dismiss();
                    mActivityTesteDispositivo.setTitle("(DESCONECTADO)");
                    Toaster.toastLong("Conexao Caiu");

                    mActivityTesteDispositivo.mostraDialogoConexaoCaiu();
                    break;

                case MOSTRA_DIALOGO_RESULTADO_TESTE:
                    // The Boolean in obj is only logged; the failure dialog is shown whatever it
                    // holds, and every worker here sends false.
                    final boolean mostrar = (Boolean) msg.obj;
                    if (ringProgressDialog != null) ringProgressDialog.dismiss();
                    Log.d(AppUtil.getTag(), "Vai mostrar dialogo=" + mostrar);
                    mostraDialogoFimTeste(false);
                    break;

                case 2:
                    // The raw reply is toasted unless one of the checks below recognises it.
                    mostraToastRetorno = true;

                    String retorno = (String) msg.obj;
                    Log.d(AppUtil.getTag(), " leu str bt = " + retorno);

                    // Plain acknowledgements are not shown as a toast.
                    if ((retorno.length() == 9) && (retorno.equals("OK_TESTE1"))) mostraToastRetorno = false;
                    if ((retorno.length() == 2) && (retorno.equals("OK"))) mostraToastRetorno = false;

                    // The pattern checks below use the cleaned form, but the signal value and the
                    // CMDTESTE prefixes are read from the raw reply.
                    final String comandoLimpo = AppUtil.limpaComando(retorno);
                    Log.d(AppUtil.getTag(), "Limpo=" + comandoLimpo);

                    // SIM card step: the prefix has 13 characters and the last 4 are dropped, so
                    // for "+RET:AT+CCID/" followed by 20 digits and "/OK/" (37 characters) the
                    // substring is the 20 digits. It passes only if that part is all digits and
                    // the text ends in "OK/"; the minimum length of 36 leaves at least 19
                    // characters to check. This check runs whether or not a test is waiting.
                    if ((comandoLimpo.length() >= 36) && (comandoLimpo.startsWith("+RET:AT+CCID/"))) {
                        String msgEnviada = comandoLimpo.substring(13, comandoLimpo.length() - 4);
                        Log.d(AppUtil.getTag(), "iccid=" + msgEnviada);
                        Log.d(AppUtil.getTag(), "iccidnum=" + msgEnviada.matches("^[0-9]*$"));
                        Log.d(AppUtil.getTag(), "ends=" + comandoLimpo.endsWith("OK/"));
                        if (((msgEnviada.matches("^[0-9]*$")) && comandoLimpo.endsWith("OK/"))) {
                            mostraToastRetorno = false;
                            if (ringProgressDialog != null) ringProgressDialog.dismiss();
                            mostraDialogoFimTeste(true);
                            aguardandoRetornoComandoTeste = false;
                        }
                    }

                    // Signal step: only acted on while a test waits, so replies that arrive after
                    // the third good reading are ignored.
                    if ((comandoLimpo.length() >= 19) && (comandoLimpo.startsWith("+RET:AT+CSQ/")) && comandoLimpo.endsWith("/"))
                        if (aguardandoRetornoComandoTeste) {
                            mostraToastRetorno = false;
                            String msgEnviada = "";

                            // The value is cut from the raw reply: for "... +CSQ: 18,99" the comma
                            // sits at index 8 of the text starting at "+CSQ:", and substring(6, 8)
                            // gives "18", skipping "+CSQ: ". A "+CSQ:" at index 0 or a comma
                            // outside 6..9 leaves text that fails the digit test below.
                            int ind = retorno.indexOf("+CSQ:");
                            if (ind > 0) {
                                msgEnviada = retorno.substring(ind);
                                ind = msgEnviada.indexOf(",");
                                if ((ind >= 6) && (ind <= 9)) {
                                    msgEnviada = msgEnviada.substring(6, ind);
                                }
                            }
                            Log.d(AppUtil.getTag(), "sinal=" + msgEnviada);
                            Log.d(AppUtil.getTag(), "sinalnum=" + msgEnviada.matches("^[0-9]*$"));
                            // Uses + so an empty value is rejected, unlike the * pattern that is
                            // only logged above.
                            if (((msgEnviada.matches("^[0-9]+$")))) {
                                int qtdesinal = Integer.parseInt(msgEnviada);
                                // Only readings above 10 count, and the third one, not necessarily
                                // consecutive, passes the step.
                                if (qtdesinal > 10) {
                                    mQtdeSinal++;
                                    Log.d(AppUtil.getTag(), "Qtde CSQOK=" + mQtdeSinal);
                                    if (mQtdeSinal >= 3) {
                                        aguardandoRetornoComandoTeste = false;
                                        if (ringProgressDialog != null)
                                            ringProgressDialog.dismiss();
                                        mostraDialogoFimTeste(true);
                                    }
                                    // Stores each counted reading, so after a pass the record
                                    // holds the third counted level.
                                    mInstallerTest.setCellphone_test_signal(Integer.parseInt(msgEnviada));
                                }
                            }
                        }

                    // Connection step: a cleaned reply starting with "OK/PARAM/60/1" while a test
                    // waits passes it; one starting with "OK/PARAM/60/0" is only kept out of the
                    // toast and leaves the worker polling.
                    if ((comandoLimpo.startsWith("OK/PARAM/60/1")) && aguardandoRetornoComandoTeste) {
                        aguardandoRetornoComandoTeste = false;
                        if (ringProgressDialog != null) ringProgressDialog.dismiss();
                        mostraDialogoFimTeste(true);
                    }
                    if ((comandoLimpo.startsWith("OK/PARAM/60/1"))) mostraToastRetorno = false;
                    if ((comandoLimpo.startsWith("OK/PARAM/60/0"))) mostraToastRetorno = false;

                    // Generic command-test replies, matched on the raw reply's first 16 or 18
                    // characters; the error form fails the step and records status 3 with an end
                    // date at once, and clearing the flag makes the worker exit without reporting
                    // a timeout.
                    if (aguardandoRetornoComandoTeste) {
                        if (retorno.length() >= 16) {
                            String msgEnviada = retorno.substring(0, 16);
                            if (msgEnviada.equals("+RET:OK/CMDTESTE")) {
                                mostraToastRetorno = false;
                                if (ringProgressDialog != null) ringProgressDialog.dismiss();
                                mostraDialogoFimTeste(true);
                                aguardandoRetornoComandoTeste = false;
                                Log.d(AppUtil.getTag(), "Teste IGNICAO INALTERADA OK");
                            }
                        }
                        if (retorno.length() >= 18) {
                            String msgEnviada = retorno.substring(0, 18);
                            if (msgEnviada.equals("+RET:ERRO/CMDTESTE")) {
                                mostraToastRetorno = false;
                                if (ringProgressDialog != null) ringProgressDialog.dismiss();
                                mostraDialogoFimTeste(false);
                                aguardandoRetornoComandoTeste = false;
                                mInstallerTest.setCellphone_test_status(3);
                                mInstallerTest.setCellphone_test_end_date(AppUtil.obtemDataAtual());
                                mActivityTesteDispositivo.gravaTeste();
                                Log.d(AppUtil.getTag(), "Teste IGNICAO alterada ERRO");
                            }
                        }
                    }

                    // Any remaining reply longer than five characters with the "+RET:" prefix
                    // matched nothing above and is dropped silently; everything else is shown.
                    if (mostraToastRetorno) {
                        if (retorno.length() > 5) {
                            String retornoBT = retorno.substring(0, 5);
                            if (retornoBT.equals("+RET:")) {
                                mostraToastRetorno = false;
                            }
                        }
                    }

                    if (mostraToastRetorno) {
                        Toaster.toastLong("Ret=" + retorno);
                    }
                    break;
            }
        }
    };

    /**
     * Host activity, which supplies the Bluetooth connection, the navigation buttons and
     * gravaTeste; set in onCreateView.
     */
    private ActivityTesteDispositivo mActivityTesteDispositivo;
    /**
     * Test record obtained from the activity; each result path updates it and then calls
     * gravaTeste.
     */
    private InstallerTest mInstallerTest;

    /**
     * Hides all six step buttons and the activity's two navigation buttons so that
     * verificaFaseTeste can reveal only the ones for the phase.
     */
    private void desabilitaBotoes() {
        btnTesteCelularIniciaTeste.setVisibility(View.INVISIBLE);
        btnTesteCelularSimcard.setVisibility(View.INVISIBLE);
        btnTesteCelularSinal.setVisibility(View.INVISIBLE);
        btnTesteCelularConexao.setVisibility(View.INVISIBLE);
        btnTesteCelularFinalizado.setVisibility(View.INVISIBLE);
        btnTesteCelularCancela.setVisibility(View.INVISIBLE);
        mActivityTesteDispositivo.getFabProximo().setVisibility(View.INVISIBLE);
        mActivityTesteDispositivo.getFabAnterior().setVisibility(View.INVISIBLE);
    }

    /**
     * Redraws the screen for faseTesteCelular: at most one branch matches, and each hides
     * everything first, then shows one step button plus the page text. Only the start phase brings
     * back the navigation buttons, so they stay hidden through the steps and the finish screen;
     * every later phase shows the cancel button. An unknown phase leaves the views as they are.
     */
    private void verificaFaseTeste() {
        if (faseTesteCelular == TESTE_CELULAR_INICIAR) {
            desabilitaBotoes();
            btnTesteCelularIniciaTeste.setVisibility(View.VISIBLE);
            mActivityTesteDispositivo.getFabProximo().setVisibility(View.VISIBLE);
            mActivityTesteDispositivo.getFabAnterior().setVisibility(View.VISIBLE);
            wv.loadData("<html>\n" +
                            " <head></head>\n" +
                            " <body style=\"text-align:justify;\">\n"
                            + "<b>Teste de Celular.</b><br><br>"
                            + "No caso do teste de carros ou caminhões, sente-se no banco do motorista. <br>"
                            + "Neste teste serão realizados 3 passos que garantirão o perfeito funcionamento do módulo de comunicação celular<br><br>"
                            + "Para inicar o teste pressione o botão 'INICIA TESTE CELULAR'.\n" +
                            " </body>\n" +
                            "</html>"
                    ,
                    "text/html; charset=utf-8", "utf-8");
        }

        if (faseTesteCelular == TESTE_CELULAR_SIMCARD) {
            desabilitaBotoes();
            btnTesteCelularSimcard.setVisibility(View.VISIBLE);
            btnTesteCelularCancela.setVisibility(View.VISIBLE);
            wv.loadData("<html>\n" +
                            " <head></head>\n" +
                            " <body style=\"text-align:justify;\">\n"
                            + "<b>Teste de Celular.</b>  Passo 1/3<br><br>"
                            + "Pressione o botão TESTA SIMCARD para iniciar o teste do chip simcard da operadora\n" +
                            " </body>\n" +
                            "</html>"
                    ,
                    "text/html; charset=utf-8", "utf-8");
        }

        if (faseTesteCelular == TESTE_CELULAR_SINAL) {
            desabilitaBotoes();
            btnTesteCelularSinal.setVisibility(View.VISIBLE);
            btnTesteCelularCancela.setVisibility(View.VISIBLE);
            wv.loadData("<html>\n" +
                            " <head></head>\n" +
                            " <body style=\"text-align:justify;\">\n"
                            + "<b>Teste de Celular.</b>  Teste 2/3<br><br>"
                            + "Pressione o botão TESTE SINAL e para pesquisar o nível de potência de sinal recebida pelo aparelho.\n" +
                            " </body>\n" +
                            "</html>"
                    ,
                    "text/html; charset=utf-8", "utf-8");
        }

        if (faseTesteCelular == TESTE_CELULAR_CONEXAO) {
            desabilitaBotoes();
            btnTesteCelularConexao.setVisibility(View.VISIBLE);
            btnTesteCelularCancela.setVisibility(View.VISIBLE);
            wv.loadData("<html>\n" +
                            " <head></head>\n" +
                            " <body style=\"text-align:justify;\">\n"
                            + "<b>Teste de Celular.</b>  Passo 3/3<br><br>"
                            + "Pressione o botão TESTE CONEXÃO para testar a comunicação do aparelho com o servidor central.\n" +
                            " </body>\n" +
                            "</html>"
                    ,
                    "text/html; charset=utf-8", "utf-8");
        }

        if (faseTesteCelular == TESTE_CELULAR_FINALIZAR) {
            desabilitaBotoes();
            btnTesteCelularFinalizado.setVisibility(View.VISIBLE);
            btnTesteCelularCancela.setVisibility(View.VISIBLE);
            wv.loadData("<html>\n" +
                            " <head></head>\n" +
                            " <body style=\"text-align:justify;\">\n"
                            + "<b>Teste de Celular.</b><br><br>"
                            + "Teste Concluído com <b>sucesso</b>!!!! Pressione o botão TESTE FINALIZADO para gravar o resultado do teste.\n" +
                            " </body>\n" +
                            "</html>"
                    ,
                    "text/html; charset=utf-8", "utf-8");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_teste_disp_celular, container, false);
        // The cast fails if the fragment is hosted by an activity of any other type.
        mActivityTesteDispositivo = (ActivityTesteDispositivo) getActivity();
        mInstallerTest = mActivityTesteDispositivo.getInstallerTest();


        // Each new view starts from the first phase, whatever step an earlier view had reached.
        faseTesteCelular = TESTE_CELULAR_INICIAR;
        wv = (WebView) view.findViewById(R.id.webView1);
        btnTesteCelularConexao = (Button) view.findViewById(R.id.btnTesteCelularConexao);
        btnTesteCelularFinalizado = (Button) view.findViewById(R.id.btnTesteGpsFinalizado);
        btnTesteCelularIniciaTeste = (Button) view.findViewById(R.id.btnTesteGpsIniciaTeste);
        btnTesteCelularSinal = (Button) view.findViewById(R.id.btnTesteCelularSinal);
        btnTesteCelularSimcard = (Button) view.findViewById(R.id.btnTesteCelularSimcard);
        btnTesteCelularCancela = (Button) view.findViewById(R.id.btnTesteGpsCancela);

        // Needs wv and the buttons looked up above, and mActivityTesteDispositivo for the
        // navigation buttons.
        verificaFaseTeste();

        // Moves to the SIM step and marks the record as started: status 1, a start date, and the
        // end date overwritten so an earlier run's end date does not remain.
        btnTesteCelularIniciaTeste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                faseTesteCelular = TESTE_CELULAR_SIMCARD;
                verificaFaseTeste();
                mInstallerTest.setCellphone_test_start_date(AppUtil.obtemDataAtual());
                mInstallerTest.setCellphone_test_status(1);
                mInstallerTest.setCellphone_test_end_date("");
                mActivityTesteDispositivo.gravaTeste();
            }
        });

        btnTesteCelularSimcard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SIM step: sends AT+CCID after 1000 ms, then waits up to 12 one-second rounds for
                // mHandler's CCID check to clear the flag.
                executaComandoTeste("Testando Simcard...", "AT+CCID", 1000, 11);
            }
        });

        btnTesteCelularSinal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The counters restart on every attempt, so a retry after a failure needs three
                // fresh good readings.
                mMediaSinal = 0;
                mQtdeSinal = 0;
                aguardandoRetornoComandoTeste = true;
                // Raising the flag and taking a new round number before the thread starts lets an
                // older worker see at its next check that it is outdated, so it exits without
                // reporting.
                final int rodada = ++mRodadaTeste;

                ringProgressDialog = ProgressDialog.show(getContext(), "Por favor Aguarde", "Fazendo teste de sinal de celular. Este teste pode levar no máximo 2 minutos para terminar.", true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int cont = 0;
                        // cont runs 0..15, giving 16 rounds of "AT+CSQ" 8 s apart, about 128 s in
                        // total. The flag is only checked before each send, so after success the
                        // thread can linger up to 8 s before it exits, even if another test has
                        // raised the flag meanwhile.
                        while ((cont <= 15) && (aguardandoRetornoComandoTeste) && (rodada == mRodadaTeste)) {
                            cont++;
                            mActivityTesteDispositivo.getConexaoBluetooth().enviaMensagemBT("AT+CSQ");
                            try {
                                Thread.sleep(8000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Only the latest worker, still waiting after its last round, records the
                        // failure: the dialog goes through mHandler, and status 3 with an end date
                        // is saved.
                        if (aguardandoRetornoComandoTeste && (rodada == mRodadaTeste)) {
                            aguardandoRetornoComandoTeste = false;
                            Message message = new Message();
                            message.what = MOSTRA_DIALOGO_RESULTADO_TESTE;
                            message.obj = false;
                            mHandler.sendMessage(message);
                            mInstallerTest.setCellphone_test_status(3);
                            mInstallerTest.setCellphone_test_end_date(AppUtil.obtemDataAtual());
                            mActivityTesteDispositivo.gravaTeste();
                        }
                    }
                }).start();
            }
        });

        btnTesteCelularConexao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Connection step: the device is sent AT+CFUN=1 once, then polled with
                // AT+CRWP=9,53,60 until mHandler sees the "OK/PARAM/60/1" reply.
                ringProgressDialog = ProgressDialog.show(getContext(), "Por favor Aguarde", "Fazendo teste de conexão com o servidor. Este teste pode levar 3 minutos para terminar.", true);
                final int rodada = ++mRodadaTeste;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int cont = 0;

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        mActivityTesteDispositivo.getConexaoBluetooth().enviaMensagemBT("AT+CFUN=1");

                        // The flag is raised here, after the 1 s pause and the first send, so
                        // reply checks that need it do not act before this point.
                        aguardandoRetornoComandoTeste = true;
                        // cont runs 0..36, giving up to 37 rounds of 2 s each, about 74 s plus the
                        // first second, with the poll sent after each pause.
                        while ((cont <= 36) && (aguardandoRetornoComandoTeste) && (rodada == mRodadaTeste)) {
                            cont++;
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            mActivityTesteDispositivo.getConexaoBluetooth().enviaMensagemBT("AT+CRWP=9,53,60");
                        }
                        // Same failure recording as the signal worker's timeout.
                        if (aguardandoRetornoComandoTeste && (rodada == mRodadaTeste)) {
                            aguardandoRetornoComandoTeste = false;
                            Message message = new Message();
                            message.what = MOSTRA_DIALOGO_RESULTADO_TESTE;
                            message.obj = false;
                            mHandler.sendMessage(message);
                            mInstallerTest.setCellphone_test_status(3);
                            mInstallerTest.setCellphone_test_end_date(AppUtil.obtemDataAtual());
                            mActivityTesteDispositivo.gravaTeste();
                        }
                    }
                }).start();
            }
        });

        // Marks the record finished with status 2 and an end date, then shows and clicks the
        // activity's next button to leave this step.
        btnTesteCelularFinalizado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInstallerTest.setCellphone_test_status(2);
                mInstallerTest.setCellphone_test_end_date(AppUtil.obtemDataAtual());
                mActivityTesteDispositivo.gravaTeste();
                mActivityTesteDispositivo.getFabAnterior().setVisibility(View.VISIBLE);
                mActivityTesteDispositivo.getFabProximo().setVisibility(View.VISIBLE);
                mActivityTesteDispositivo.getFabProximo().performClick();
            }
        });

        // Abandons the test from any step: status 3 with an end date, then back to the start page,
        // which also brings back the navigation buttons.
        btnTesteCelularCancela.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInstallerTest.setCellphone_test_status(3);
                mInstallerTest.setCellphone_test_end_date(AppUtil.obtemDataAtual());
                mActivityTesteDispositivo.gravaTeste();
                faseTesteCelular = TESTE_CELULAR_INICIAR;
                verificaFaseTeste();
            }
        });

        return view;
    }

    /**
     * Generic single-command test: shows a spinner titled tituloTeste, waits delay ms, sends
     * comandoTeste once over Bluetooth, then waits up to tempo + 1 seconds for mHandler to clear
     * the flag. Example: delay 1000 and tempo 11 give 1 s, the send, then at most 12 one-second
     * waits. Any earlier spinner is dismissed first so two do not stack.
     */
    public void executaComandoTeste(String tituloTeste, String comandoTeste, int delay, int tempo) {
        mComandoTeste = comandoTeste;
        mDelayComandoTeste = delay;
        if (ringProgressDialog != null) ringProgressDialog.dismiss();
        ringProgressDialog = ProgressDialog.show(getContext(), "Por favor Aguarde", tituloTeste, true);
        aguardandoRetornoComandoTeste = true;
        mTempo = tempo;
        final int rodada = ++mRodadaTeste;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int cont = 0;
                try {
                    Thread.sleep(mDelayComandoTeste);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Sent only once; the loop below only waits and does not resend.
                mActivityTesteDispositivo.getConexaoBluetooth().enviaMensagemBT(mComandoTeste);

                while ((cont <= mTempo) && (aguardandoRetornoComandoTeste) && (rodada == mRodadaTeste)) {
                    cont++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Timeout path: unlike the other workers, this one also dismisses the spinner from
                // the worker thread before posting the failure.
                if (aguardandoRetornoComandoTeste && (rodada == mRodadaTeste)) {
                    aguardandoRetornoComandoTeste = false;
                    if (ringProgressDialog != null) ringProgressDialog.dismiss();
                    Message message = new Message();
                    message.what = MOSTRA_DIALOGO_RESULTADO_TESTE;
                    message.obj = false;
                    mHandler.sendMessage(message);
                    mInstallerTest.setCellphone_test_status(3);
                    mInstallerTest.setCellphone_test_end_date(AppUtil.obtemDataAtual());
                    mActivityTesteDispositivo.gravaTeste();
                }
            }
        }).start();
    }

    /**
     * Gives outside code the handler to post code 1 (connection lost), code 2 (a reply string in
     * obj) or MOSTRA_DIALOGO_RESULTADO_TESTE.
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Shows the result of a step. On success, OK advances the phase by one (at the finish phase it
     * clicks the activity's next button instead) and redraws. On failure, OK only closes the
     * dialog, leaving the same step button up for a retry, and Cancel returns to the start page
     * without touching the record.
     */
    public void mostraDialogoFimTeste(boolean testeComSucesso) {
        if (testeComSucesso) {

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivityTesteDispositivo, R.style.MyAlertDialogStyle);
            TextView texto = new TextView(mActivityTesteDispositivo);

            builder.setTitle("Teste OK");
            texto.setText("Teste com SUCESSO. Pressione OK para ir para o próximo passo.");
            builder.setIcon(android.R.drawable.checkbox_on_background);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The start phase has no case, so OK there just redraws the same page.
                    switch (faseTesteCelular) {
                        case TESTE_CELULAR_SIMCARD:
                            faseTesteCelular = TESTE_CELULAR_SINAL;
                            break;

                        case TESTE_CELULAR_SINAL:
                            faseTesteCelular = TESTE_CELULAR_CONEXAO;
                            break;

                        case TESTE_CELULAR_CONEXAO:
                            faseTesteCelular = TESTE_CELULAR_FINALIZAR;
                            break;

                        case TESTE_CELULAR_FINALIZAR:
                            mActivityTesteDispositivo.getFabProximo().performClick();
                            break;
                    }
                    verificaFaseTeste();
                    dialog.cancel();
                }
            });

            builder.setView(texto);
            builder.show();

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivityTesteDispositivo, R.style.MyAlertDialogStyleError);
            TextView texto = new TextView(mActivityTesteDispositivo);

            builder.setTitle("Teste com ERRO");
            builder.setIcon(android.R.drawable.ic_delete);
            texto.setText("Teste com ERRO. Pressione OK para tentar este passo novamente ou CANCEL para finalizar o teste");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    faseTesteCelular = TESTE_CELULAR_INICIAR;
                    verificaFaseTeste();
                    dialog.cancel();
                }
            });

            // An exception from showing the error dialog is caught and logged, so that failure
            // then shows no dialog; the success branch has no such guard.
            try {
                builder.setView(texto);
                builder.show();
            } catch (Exception erro) {
                Log.d(AppUtil.getTag(), "Deu erro ao mostrar o dialogo. Provavelmente a Activity estava finalizada.");
            }
        }
    }

    /**
     * Callback type with one method that takes a Uri; mListener is declared with this type.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}

/*
 * Guides an installer through an ignition check of a tracking device over Bluetooth, one phase at
 * a time. The phase number decides which buttons and which HTML instructions are shown, and each
 * step button sends a device command and then waits for its reply. Replies arrive as messages
 * through the handler that getHandler exposes. A success reply opens a dialog whose OK advances
 * the phase, while an error reply, a timeout or Cancel marks the test failed. The host
 * ActivityTesteDispositivo supplies the shared InstallerTest record, the Bluetooth connection, the
 * next and previous floating buttons, and gravaTeste, which persists the record after each status
 * change.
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
import br.com.tellenia.vtkinstaller.util.Globais;

import xdroid.toaster.Toaster;

public class FragmentTesteDispIgnicao extends Fragment {
    /**
     * Message code the worker thread posts on timeout; it stays clear of codes 1 and 2, which the
     * handler also takes for Bluetooth events.
     */
    private static final int MOSTRA_DIALOGO_RESULTADO_TESTE = 10001;
    /**
     * Phase values held in faseTesteIgnicao. The start button moves 1 to 2, and the OK of each
     * success dialog moves 2 to 3, 3 to 4 and 4 to 5; Cancel returns to 1.
     */
    private static final int TESTE_IGNICAO_INICIAR = 1;
    private static final int TESTE_IGNICAO_DESLIGAR_VEICULO = 2;
    private static final int TESTE_IGNICAO_LIGAR_VEICULO = 3;
    private static final int TESTE_IGNICAO_DESLIGAR_VEICULO2 = 4;
    private static final int TESTE_IGNICAO_FINALIZAR = 5;

    private ActivityTesteDispositivo mActivityTesteDispositivo;
    /**
     * Set true when a command is sent and cleared by the first reply of +RET:OK/CMDTESTE or
     * +RET:ERRO/CMDTESTE, or by the worker on timeout. Those reply prefixes are acted on only
     * while it is true.
     */
    private boolean aguardandoRetornoComandoTeste;
    /**
     * Counts the commands started. A worker whose command is no longer the latest stops, so it
     * cannot time out the next step.
     */
    private volatile int mRodadaTeste;
    private WebView wv;
    /**
     * Command and delay are stored in fields so the worker thread reads them; each new
     * executaComandoTeste call overwrites both.
     */
    private String mComandoTeste;
    private int mDelayComandoTeste;
    private ProgressDialog ringProgressDialog;
    private OnFragmentInteractionListener mListener;
    private Button btnTesteIgnicaoIniciaTeste;
    private Button btnTesteIgnicaoVeiculoDesligado;
    private Button btnTesteIgnicaoVeiculoLigado;
    private Button btnTesteIgnicaoVeiculoDesligado2;
    private Button btnTesteIgnicaoFinalizado;
    private Button btnTesteIgnicaoCancela;
    private InstallerTest mInstallerTest;

    /**
     * Current phase, one of the TESTE_IGNICAO_* values; verificaFaseTeste renders the screen from
     * it.
     */
    private int faseTesteIgnicao;

    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that creates
     * the fragment and handleMessage runs there, which lets it touch views and dialogs.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Link lost: drops any pending progress dialog, marks the title and hands recovery
                // to the activity's dialog.
                case 1: // conexão bluetooth caiu
                    Log.d(AppUtil.getTag(), "Passou no conexão caiu MSGBT_CONEXAO_CAIU");

                    if (ringProgressDialog != null) {
                        ringProgressDialog.dismiss();
                    }

                    mActivityTesteDispositivo.setTitle("(DESCONECTADO)");
                    Toaster.toastLong("Conexao Caiu");
                    mActivityTesteDispositivo.mostraDialogoConexaoCaiu();
                    break;
                case 2: // texto recebido via bluetooth
                    // Starts true; every reply the code recognises clears it, so only unrecognised
                    // text ends up in a toast.
                    boolean mostraToastRetorno = true;
                    String str = (String) msg.obj;
                    Log.d(AppUtil.getTag(), " leu str bt = " + str + " ag=" + aguardandoRetornoComandoTeste);
                    if (str.length() == 9) {
                        if (str.equals("OK_TESTE1")) {
                            mostraToastRetorno = false;
                        }
                    }

                    if (str.length() == 2) {
                        if (str.equals("OK")) {
                            mostraToastRetorno = false;
                        }
                    }

                    // "OK/PARAM/69/" is 12 characters and the 15 that follow are saved as the
                    // device code. A reply of exactly 27 characters keeps characters 12 through
                    // 26, and the length guard keeps substring(12, 27) in range.
                    if (str.length() >= 27) {
                        String prefixo = str.substring(0, 12);
                        if (prefixo.equals("OK/PARAM/69/")) {
                            Globais.getInstance();
                            Globais.setDevice_code(str.substring(12, 27));
                            Log.d(AppUtil.getTag(), "Pegou imei=" + Globais.getDevice_code());
                            mostraToastRetorno = false;
                        }
                    }

                    if (aguardandoRetornoComandoTeste) {
                        // The length is checked before substring so short replies don't throw. On
                        // success the dialog is shown, but the phase itself only advances when its
                        // OK button is pressed.
                        if (str.length() >= 16 && str.substring(0, 16).equals("+RET:OK/CMDTESTE")) {
                            mostraToastRetorno = false;

                            if (ringProgressDialog != null) {
                                ringProgressDialog.dismiss();
                            }

                            mostraDialogoFimTeste(true);
                            aguardandoRetornoComandoTeste = false;

                            Log.d(AppUtil.getTag(), "Teste IGNICAO INALTERADA OK");
                        } else if (str.length() >= 18) {
                            String testeRetornoERRO = str.substring(0, 18);
                            if (testeRetornoERRO.equals("+RET:ERRO/CMDTESTE")) {
                                mostraToastRetorno = false;

                                if (ringProgressDialog != null) {
                                    ringProgressDialog.dismiss();
                                }

                                mostraDialogoFimTeste(false);
                                aguardandoRetornoComandoTeste = false;

                                mInstallerTest.setIgnition_test_status(3);
                                mInstallerTest.setIgnition_test_end_date(AppUtil.obtemDataAtual());
                                mActivityTesteDispositivo.gravaTeste();

                                Log.d(AppUtil.getTag(), "Teste IGNICAO alterada ERRO");
                            }
                        }
                    }

                    // Any other reply longer than 5 characters that starts with "+RET:" is kept
                    // quiet. For example, a late "+RET:OK/CMDTESTE" that arrives when nothing is
                    // waiting is silenced here instead of toasted.
                    if (mostraToastRetorno) {
                        if (str.length() > 5) {
                            String testeRetorno = str.substring(0, 5);
                            if (testeRetorno.equals("+RET:")) {
                                mostraToastRetorno = false;
                            }
                        }
                    }

                    if (mostraToastRetorno) {
                        Toaster.toastLong("Ret=" + str);
                    }
                    break;
                // Posted only by the worker after a timeout, with obj set to false, so the failure
                // dialog is built on the handler's thread rather than the worker.
                case MOSTRA_DIALOGO_RESULTADO_TESTE:
                    boolean flagOK = (boolean) msg.obj;
                    Log.d(AppUtil.getTag(), "Vai mostrar dialogo=" + flagOK);
                    mostraDialogoFimTeste(false);
                    break;
            }
        }
    };

    public FragmentTesteDispIgnicao() {
    }


    /**
     * Gives outside code the channel for delivering message codes 1 (link lost) and 2 (text
     * received).
     */
    public Handler getHandler() {
        return mHandler;
    }


    /**
     * Hides all six test buttons and both floating buttons. Each phase in verificaFaseTeste then
     * shows only the ones that apply to it.
     */
    private void desabilitaBotoes() {
        btnTesteIgnicaoIniciaTeste.setVisibility(View.INVISIBLE);
        btnTesteIgnicaoVeiculoDesligado.setVisibility(View.INVISIBLE);
        btnTesteIgnicaoVeiculoLigado.setVisibility(View.INVISIBLE);
        btnTesteIgnicaoVeiculoDesligado2.setVisibility(View.INVISIBLE);
        btnTesteIgnicaoFinalizado.setVisibility(View.INVISIBLE);
        btnTesteIgnicaoCancela.setVisibility(View.INVISIBLE);
        mActivityTesteDispositivo.getFabProximo().setVisibility(View.INVISIBLE);
        mActivityTesteDispositivo.getFabAnterior().setVisibility(View.INVISIBLE);
    }

    /**
     * The ifs are independent, but only one can match because the phase holds a single value; any
     * other value leaves the screen as it was. Phase 1 shows the floating buttons so the user can
     * leave the screen, while phases 2 to 5 keep them hidden and offer Cancel instead.
     */
    private void verificaFaseTeste() {
        if (faseTesteIgnicao == TESTE_IGNICAO_INICIAR) {
            desabilitaBotoes();
            btnTesteIgnicaoIniciaTeste.setVisibility(View.VISIBLE);
            mActivityTesteDispositivo.getFabProximo().setVisibility(View.VISIBLE);
            mActivityTesteDispositivo.getFabAnterior().setVisibility(View.VISIBLE);


            String mensagem = "<html>\n <head></head>\n"
                    + " <body style=\"text-align:justify;\">\n"

                    + "<b>Teste de Ignicao.</b><br><br>"
                    + "No caso do teste de carros ou caminhões, sente-se no banco do motorista. <br>"
                    + "Neste teste serão realizados 5 passos que garantirão o perfeito funcionamento da instalação da Ignição<br><br>"
                    + "Para inicar o teste pressione o botão 'INICIA TESTE IGNIÇÃO'.\n"

                    + " </body>\n"
                    + "</html>";
            // The charset in the MIME type makes the WebView decode the accented Portuguese text
            // correctly.
            wv.loadData(mensagem, "text/html; charset=utf-8", "utf-8");
        }

        if (faseTesteIgnicao == TESTE_IGNICAO_DESLIGAR_VEICULO) {
            desabilitaBotoes();
            btnTesteIgnicaoVeiculoDesligado.setVisibility(View.VISIBLE);
            btnTesteIgnicaoCancela.setVisibility(View.VISIBLE);

            String mensagem = "<html>\n <head></head>\n"
                    + " <body style=\"text-align:justify;\">\n"
                    + "<b>Teste de Ignicao.</b>"
                    + "  Passo 1/3<br><br>"
                    + "<b>Desligue a ignição</b> do Veículo e pressione o botão VEÍCULO DESLIGADO. Não toque na ignição até o término do teste.\n"
                    + " </body>\n"
                    + "</html>";
            wv.loadData(mensagem, "text/html; charset=utf-8", "utf-8");
        }

        if (faseTesteIgnicao == TESTE_IGNICAO_LIGAR_VEICULO) {
            desabilitaBotoes();
            btnTesteIgnicaoVeiculoLigado.setVisibility(View.VISIBLE);
            btnTesteIgnicaoCancela.setVisibility(View.VISIBLE);

            String mensagem = "<html>\n <head></head>\n"
                    + " <body style=\"text-align:justify;\">\n"
                    + "<b>Teste de Ignicao.</b>"
                    + "  Passo 2/3<br><br>"
                    + "<b>Acione a ignição</b>, ligando o motor do veículo. "
                    + "Em seguida, pressione o botão VEÍCULO LIGADO. "
                    + "Após o motor entrar em funcionamento, não toque na ignição até o término do teste\n"
                    + " </body>\n"
                    + "</html>";
            wv.loadData(mensagem, "text/html; charset=utf-8", "utf-8");
        }

        if (faseTesteIgnicao == TESTE_IGNICAO_DESLIGAR_VEICULO2) {
            desabilitaBotoes();
            btnTesteIgnicaoVeiculoDesligado2.setVisibility(View.VISIBLE);
            btnTesteIgnicaoCancela.setVisibility(View.VISIBLE);

            String mensagem = "<html>\n <head></head>\n"
                    + " <body style=\"text-align:justify;\">\n"
                    + "<b>Teste de Ignicao.</b>"
                    + "  Passo 3/3<br><br>"
                    + "<b>Desligue a ignição</b> do veículo."
                    + " Em seguida, pressione o botão VEÍCULO DESLIGADO.\n"
                    + " </body>\n"
                    + "</html>";
            wv.loadData(mensagem, "text/html; charset=utf-8", "utf-8");
        }

        if (faseTesteIgnicao == TESTE_IGNICAO_FINALIZAR) {
            desabilitaBotoes();
            btnTesteIgnicaoFinalizado.setVisibility(View.VISIBLE);
            btnTesteIgnicaoCancela.setVisibility(View.VISIBLE);

            String mensagem = "<html>\n <head></head>\n"
                    + " <body style=\"text-align:justify;\">\n"

                    + "<b>Teste de Ignicao.</b><br><br>"
                    + "Teste Concluído com <b>sucesso</b>!!!! "
                    + "Pressione o botão TESTE FINALIZADO para gravar o resultado do teste.\n"

                    + " </body>\n"
                    + "</html>";
            wv.loadData(mensagem, "text/html; charset=utf-8", "utf-8");
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_teste_disp_ignicao, container, false);

        // The host must be an ActivityTesteDispositivo, or this cast throws ClassCastException.
        mActivityTesteDispositivo = (ActivityTesteDispositivo) getActivity();

        // The record is shared with the activity. Changes made here are saved only when gravaTeste
        // is called.
        mInstallerTest = mActivityTesteDispositivo.getInstallerTest();

        // Every time the view is created, the test starts again at the first phase.
        faseTesteIgnicao = TESTE_IGNICAO_INICIAR;

        wv = (WebView) view.findViewById(R.id.webView1);

        btnTesteIgnicaoFinalizado = (Button) view.findViewById(R.id.btnTesteGpsFinalizado);
        btnTesteIgnicaoIniciaTeste = (Button) view.findViewById(R.id.btnTesteGpsIniciaTeste);
        btnTesteIgnicaoVeiculoDesligado = (Button) view.findViewById(R.id.btnTesteCelularSimcard);
        btnTesteIgnicaoVeiculoLigado = (Button) view.findViewById(R.id.btnTesteBloqueioLigarVeiculo2);
        btnTesteIgnicaoVeiculoDesligado2 = (Button) view.findViewById(R.id.btnTesteBloqueioDesligarVeiculo);
        btnTesteIgnicaoCancela = (Button) view.findViewById(R.id.btnTesteBloqueioCancela);

        // Must run after all the findViewById calls, because it changes the visibility of those
        // buttons.
        verificaFaseTeste();


        btnTesteIgnicaoIniciaTeste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting or restarting the test moves to phase 2, writes status 1 with a fresh
                // start date and an empty end date, and persists the record.
                faseTesteIgnicao = TESTE_IGNICAO_DESLIGAR_VEICULO;
                verificaFaseTeste();
                mInstallerTest.setIgnition_test_start_date(AppUtil.obtemDataAtual());
                mInstallerTest.setIgnition_test_status(1);
                mInstallerTest.setIgnition_test_end_date(""); //Apagar o teste pois estamos reiniciando o teste
                mActivityTesteDispositivo.gravaTeste();
            }
        });

        btnTesteIgnicaoVeiculoDesligado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each step waits 3000 ms before sending. Both ignition-off steps send the same
                // string ending in 0, while the ignition-on step ends in 1.
                executaComandoTeste("Testando ignicao desligada...", "AT+CRWP=9,89,10,0", 3000);

            }
        });

        btnTesteIgnicaoVeiculoLigado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executaComandoTeste("Testando ignicao ligada...", "AT+CRWP=9,89,10,1", 3000);
            }
        });

        btnTesteIgnicaoVeiculoDesligado2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executaComandoTeste("Testando ignicao desligada...", "AT+CRWP=9,89,10,0", 3000);
            }
        });


        btnTesteIgnicaoFinalizado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes status 2 with an end date and persists it. It then shows the floating
                // buttons again and clicks the next one, so the activity moves on to its following
                // screen.
                mInstallerTest.setIgnition_test_status(2);
                mInstallerTest.setIgnition_test_end_date(AppUtil.obtemDataAtual());
                mActivityTesteDispositivo.gravaTeste();

                mActivityTesteDispositivo.getFabAnterior().setVisibility(View.VISIBLE);
                mActivityTesteDispositivo.getFabProximo().setVisibility(View.VISIBLE);
                mActivityTesteDispositivo.getFabProximo().performClick();
            }
        });

        btnTesteIgnicaoCancela.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Abandoning the test returns to phase 1 and records status 3 with an end date.
                faseTesteIgnicao = TESTE_IGNICAO_INICIAR;
                mInstallerTest.setIgnition_test_status(3);
                mInstallerTest.setIgnition_test_end_date(AppUtil.obtemDataAtual());
                mActivityTesteDispositivo.gravaTeste();

                verificaFaseTeste();
            }
        });

        return view;
    }


    /**
     * Shows a blocking progress dialog, raises the waiting flag, numbers this round and starts a
     * worker. The worker sleeps for the delay, sends the command and then polls once a second
     * while cont is between 0 and 11, so up to 12 polls. With delay 3000 a silent device times out
     * after about 15 seconds. A reply handled by mHandler clears the flag and ends the loop early.
     */
    public void executaComandoTeste(String tituloTeste, String comandoTeste, int delay) {
        mComandoTeste = comandoTeste;
        mDelayComandoTeste = delay;

        ringProgressDialog = ProgressDialog.show(getContext(), "Por favor Aguarde", tituloTeste, true);

        aguardandoRetornoComandoTeste = true;
        // Captured per call. If the button is pressed again, mRodadaTeste moves on, and this older
        // worker leaves its loop and skips the timeout block. That keeps it from failing the newer
        // command.
        final int rodada = ++mRodadaTeste;
        new Thread(new Runnable() {
            public void run() {
                int cont = 0;

                try {
                    Thread.sleep(mDelayComandoTeste);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The send happens on the worker thread, after the delay has run out.
                mActivityTesteDispositivo.getConexaoBluetooth().enviaMensagemBT(mComandoTeste);
                while (cont <= 11 && aguardandoRetornoComandoTeste && rodada == mRodadaTeste) {
                    cont++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // This block runs only if no reply came and this round is still the newest one. It
                // clears the flag, drops the progress dialog, posts the failure dialog to the
                // handler and records status 3.
                if (aguardandoRetornoComandoTeste == true && rodada == mRodadaTeste) {
                    aguardandoRetornoComandoTeste = false;

                    if (ringProgressDialog != null) {
                        ringProgressDialog.dismiss();
                    }

                    Message mensagemParaThreadPrincipal = new Message();
                    mensagemParaThreadPrincipal.what = MOSTRA_DIALOGO_RESULTADO_TESTE;
                    mensagemParaThreadPrincipal.obj = false;
                    mHandler.sendMessage(mensagemParaThreadPrincipal);

                    mInstallerTest.setIgnition_test_status(3);
                    mInstallerTest.setIgnition_test_end_date(AppUtil.obtemDataAtual());
                    mActivityTesteDispositivo.gravaTeste();
                }
            }
        }).start();
    }



    /**
     * Shows the end-of-step dialog. In the success dialog, OK advances the phase; at phase 5 it
     * clicks the activity's next button instead. In the failure dialog, OK closes it and keeps the
     * phase, so the same step button can be pressed again, while Cancel goes back to phase 1.
     */
    public void mostraDialogoFimTeste(boolean testeComSucesso) {

        if (testeComSucesso) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(mActivityTesteDispositivo, R.style.MyAlertDialogStyle);
            final TextView input = new TextView(mActivityTesteDispositivo);

            builder.setTitle("Teste OK");
            input.setText(("Teste com SUCESSO. Pressione OK para ir para o próximo passo."));
            builder.setIcon(android.R.drawable.checkbox_on_background);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Example: during step 2/3 (phase 3), OK moves to phase 4 and
                    // verificaFaseTeste shows step 3/3 with its own button.
                    switch (faseTesteIgnicao) {
                        case TESTE_IGNICAO_DESLIGAR_VEICULO:
                            faseTesteIgnicao = TESTE_IGNICAO_LIGAR_VEICULO;
                            break;

                        case TESTE_IGNICAO_LIGAR_VEICULO:
                            faseTesteIgnicao = TESTE_IGNICAO_DESLIGAR_VEICULO2;
                            break;

                        case TESTE_IGNICAO_DESLIGAR_VEICULO2:
                            faseTesteIgnicao = TESTE_IGNICAO_FINALIZAR;
                            break;

                        case TESTE_IGNICAO_FINALIZAR:
                            mActivityTesteDispositivo.getFabProximo().performClick();
                            break;
                    }

                    verificaFaseTeste();

                    dialog.cancel();
                }
            });

            builder.setView(input);
            builder.show();
        } else {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(mActivityTesteDispositivo, R.style.MyAlertDialogStyleError);
            final TextView input = new TextView(mActivityTesteDispositivo);
            builder.setTitle("Teste com ERRO");
            builder.setIcon(android.R.drawable.ic_delete);
            input.setText(("Teste com ERRO. Pressione OK para tentar este passo novamente ou CANCEL para finalizar o teste"));

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    faseTesteIgnicao = TESTE_IGNICAO_INICIAR;
                    verificaFaseTeste();

                    dialog.cancel();
                }
            });

            // A failure while showing the dialog is caught and logged rather than thrown.
            try {
                builder.setView(input);
                builder.show();
            } catch (Exception ex) {
                Log.d(AppUtil.getTag(), "Deu erro ao mostrar o dialogo. Provavelmente a Activity estava finalizada.");
            }
        }
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}

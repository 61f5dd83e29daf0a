/*
 * Walks an installer through a five-step test of the tracker's vehicle block over Bluetooth, one
 * step per phase number. Button clicks move faseTesteBloqueio forward, and verificaFaseTeste
 * redraws the screen from it, hiding every button and showing only the current phase's button and
 * instructions. Steps that query the tracker go through executaComandoTeste, whose worker thread
 * sends an AT command and waits while aguardandoRetornoComandoTeste stays true. The main-thread
 * handler clears that flag when a +RET reply arrives and shows a success or error dialog, and the
 * success dialog's OK advances the phase. Start, cancel, finish, an error reply and a timeout each
 * write a status and dates into the shared InstallerTest and save it through the activity.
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

public class FragmentTesteDispBloqueio extends Fragment
{

	private Button btnTesteBloqueioFinalizado, btnTesteBloqueioIniciaTeste,
			btnTesteBloqueioLigarVeiculo, btnTesteBloqueioBloquearVeiculo,
			btnTesteBloqueioDesbloquearVeiculo, btnTesteBloqueioLigarVeiculo2,
			btnTesteBloqueioDesligarVeiculo, btnTesteBloqueioCancela;
    private InstallerTest mInstallerTest;

    /**
     * Phase values run consecutively from 1 to 7, so faseTesteBloqueio++ in the block and unblock
     * handlers moves to the next step; renumbering them would break those increments.
     */
    private static final int TESTE_BLOQUEIO_INICIAR = 1;
	private static final int TESTE_BLOQUEIO_LIGAR_VEICULO = 2;
	private static final int TESTE_BLOQUEIO_BLOQUEAR_VEICULO = 3;
	private static final int TESTE_BLOQUEIO_DESBLOQUEAR_VEICULO = 4;
	private static final int TESTE_BLOQUEIO_LIGAR_VEICULO2 = 5;
	private static final int TESTE_BLOQUEIO_DESLIGAR_VEICULO = 6;
	private static final int TESTE_BLOQUEIO_FINALIZAR = 7;
    /**
     * Kept apart from the handler's message codes 1 and 2.
     */
    private static final int MOSTRA_DIALOGO_RESULTADO_TESTE = 10001;

    /**
     * Current phase, one of the TESTE_BLOQUEIO_ values; set to TESTE_BLOQUEIO_INICIAR on each view
     * creation, on the cancel button and on Cancel in the error dialog.
     */
    private int faseTesteBloqueio;

	private OnFragmentInteractionListener mListener;
    private ActivityTesteDispositivo mActivityTesteDispositivo;

    /**
     * The worker thread reads the command and delay from these fields, not from the parameters, so
     * they hold whatever the latest executaComandoTeste call stored.
     */
    private String mComandoTeste;			// Variavel utilizada para dialogo de comandos automaticos enviados ao rastreador
	private int mDelayComandoTeste;
	private WebView wv;
	private ProgressDialog ringProgressDialog;

	/**
	 * True from the start of a command until a +RET:OK/CMDTESTE or +RET:ERRO/CMDTESTE reply, the
	 * timeout, or the block and unblock handlers clear it; the worker's wait loop checks it once
	 * per second.
	 */
	private boolean aguardandoRetornoComandoTeste;
	/**
	 * Counts the commands started. A worker whose command is no longer the latest stops, so it
	 * cannot time out the next step.
	 */
	private volatile int mRodadaTeste;

	/**
	 * Runs on the main thread. Codes 1 and 2 arrive from outside through getHandler;
	 * MOSTRA_DIALOGO_RESULTADO_TESTE is posted only by the timeout path of executaComandoTeste.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
           case MOSTRA_DIALOGO_RESULTADO_TESTE:
                // The payload is only logged; this case opens the error dialog whatever the
                // payload holds.
                boolean b = (boolean) msg.obj;
                Log.d(AppUtil.getTag(), "Vai mostrar dialogo=" + b);
                mostraDialogoFimTeste(false);
                break;

				// Replies OK_TESTE1 and OK are never toasted. While a command waits, only the 16-
				// and 18-character prefixes are matched; for example a reply starting with
				// +RET:OK/CMDTESTE has length at least 16, its first 16 characters match, and the
				// step passes.
				case 2:	// string recebida do rastreador
					String msg1 = (String) msg.obj;
					boolean mostraToastRetorno = true;
					Log.d(AppUtil.getTag(),  " leu str bt = " + msg1);
					if (msg1.length() == 9 && msg1.equals("OK_TESTE1")) mostraToastRetorno = false;

					if (msg1.length() == 2 && msg1.equals("OK")) mostraToastRetorno = false;

					if (aguardandoRetornoComandoTeste )
					{
						// The length guard keeps substring from throwing on shorter replies.
						if ( (msg1.length() >= 16) && (msg1.substring(0,16).equals("+RET:OK/CMDTESTE")))
						{
							mostraToastRetorno = false;
							if (ringProgressDialog != null) ringProgressDialog.dismiss();
							mostraDialogoFimTeste(true);
							aguardandoRetornoComandoTeste = false;
							Log.d(AppUtil.getTag(),  "Teste IGNICAO INALTERADA OK");
						}
						else if ( (msg1.length() >= 18) && (msg1.substring(0,18).equals("+RET:ERRO/CMDTESTE")))
						{
							mostraToastRetorno = false;
							if (ringProgressDialog != null) ringProgressDialog.dismiss();
							mostraDialogoFimTeste(false);
							aguardandoRetornoComandoTeste = false;
							// An error reply marks the test failed (status 3) and saves it at
							// once, before the user picks retry or cancel in the dialog.
							mInstallerTest.setBlock_test_status(3);
							mInstallerTest.setBlock_test_end_date(AppUtil.obtemDataAtual());
							mActivityTesteDispositivo.gravaTeste();
							Log.d(AppUtil.getTag(),  "Teste IGNICAO alterada ERRO");
						}
					}

					// Any other reply that starts with +RET: and has more text stays silent;
					// everything else, including a bare +RET: of length 5, is shown as a toast.
					if (mostraToastRetorno)
						if ( (msg1.length() > 5) &&(msg1.substring(0,5).equals("+RET:")) )
						{
							mostraToastRetorno = false;
						}

					if (mostraToastRetorno) Toaster.toastLong("Ret=" + msg1);
					break;

				// Losing the link only dismisses the progress dialog; the waiting flag stays set,
				// so a worker still polling reaches its timeout and records the failure.
				case 1:	// MSGBT_CONEXAO_CAIU
					Log.d(AppUtil.getTag(), "Passou no conexão caiu MSGBT_CONEXAO_CAIU");
					if (ringProgressDialog != null) ringProgressDialog.dismiss();

					mActivityTesteDispositivo.setTitle("(DESCONECTADO)");
                    Toaster.toastLong("Conexao Caiu");
					mActivityTesteDispositivo.mostraDialogoConexaoCaiu();	// mostra dialogo de conexao caiu
					break;
			}
		}
	};

	public Handler getHandler(){
		return mHandler;
	}

	public FragmentTesteDispBloqueio() {
		// Required empty public constructor
	}

	/**
	 * Hides all eight buttons and both of the activity's navigation buttons; each caller then
	 * reveals only what the current phase needs.
	 */
	private void desabilitaBotoes()
	{
		btnTesteBloqueioIniciaTeste.setVisibility(View.INVISIBLE);
		btnTesteBloqueioLigarVeiculo.setVisibility(View.INVISIBLE);
		btnTesteBloqueioBloquearVeiculo.setVisibility(View.INVISIBLE);
		btnTesteBloqueioDesbloquearVeiculo.setVisibility(View.INVISIBLE);
		btnTesteBloqueioLigarVeiculo2.setVisibility(View.INVISIBLE);
		btnTesteBloqueioDesligarVeiculo.setVisibility(View.INVISIBLE);
		btnTesteBloqueioFinalizado.setVisibility(View.INVISIBLE);
		btnTesteBloqueioCancela.setVisibility(View.INVISIBLE);

		mActivityTesteDispositivo.getFabProximo().setVisibility(View.INVISIBLE);
		mActivityTesteDispositivo.getFabAnterior().setVisibility(View.INVISIBLE);
	}

	/**
	 * Each matching branch calls desabilitaBotoes first, then shows that phase's button, plus the
	 * cancel button in every phase but the first, and loads its instructions into the WebView. A
	 * value outside 1 to 7 matches no branch and leaves the screen as it was.
	 */
	private void verificaFaseTeste()
	{
		if (faseTesteBloqueio == TESTE_BLOQUEIO_INICIAR)
		{
			desabilitaBotoes();
			btnTesteBloqueioIniciaTeste.setVisibility(View.VISIBLE);

			// Only the start phase gives the navigation buttons back, so the user can leave the
			// page only before starting or through the finish button.
			mActivityTesteDispositivo.getFabProximo().setVisibility(View.VISIBLE);
			mActivityTesteDispositivo.getFabAnterior().setVisibility(View.VISIBLE);

			String mensagemHTML = "<html>\n"+
					" <head></head>\n" +
					" <body style=\"text-align:justify;\">\n" +
					"<b>Teste de Bloqueio.</b><br><br>No caso do teste de carros ou caminhões, sente-se no banco do motorista. <br>"+
					"Neste teste serão realizados 5 passos que garantirão o perfeito funcionamento da instalação do bloqueio<br>"+
					"<br>Para inicar o teste pressione o botão 'INICIA TESTE BLOQUEIO'.\n" +
					" </body>\n" +
					"</html>";
			// The HTML holds accented characters, so both the MIME type and the encoding name
			// UTF-8.
			wv.loadData(mensagemHTML, "text/html; charset=utf-8", "utf-8");

		}
		if (faseTesteBloqueio == TESTE_BLOQUEIO_LIGAR_VEICULO)
		{
			desabilitaBotoes();
			btnTesteBloqueioLigarVeiculo.setVisibility(View.VISIBLE);
			btnTesteBloqueioCancela.setVisibility(View.VISIBLE);
			String mensagemHTML = "<html>\n" +
					" <head></head>\n" +
					" <body style=\"text-align:justify;\">\n" +
					"<b>Teste de Bloqueio.</b>  Passo 1/5<br><br><b>Acione a Ignição</b> do veículo, ligando o motor. Em seguida pressione o botão VEÍCULO LIGADO\n" +
					" </body>\n" +
			"</html>";
			wv.loadData(mensagemHTML, "text/html; charset=utf-8", "utf-8");
		}
		if (faseTesteBloqueio == TESTE_BLOQUEIO_BLOQUEAR_VEICULO)
		{
			desabilitaBotoes();
			btnTesteBloqueioBloquearVeiculo.setVisibility(View.VISIBLE);
			btnTesteBloqueioCancela.setVisibility(View.VISIBLE);
			String mensagemHTML = "<html>\n" +
					" <head></head>\n" +
					" <body style=\"text-align:justify;\">\n" +
					"<b>Teste de Bloqueio.</b>  Teste 2/5<br><br>Pressionando o botão BLOQUEAR VEÍCULO, o motor do veículo será desligado pelo rastreador.\n" +
					" </body>\n" +
			"</html>";
			wv.loadData(mensagemHTML, "text/html; charset=utf-8", "utf-8");
		}
		if (faseTesteBloqueio == TESTE_BLOQUEIO_DESBLOQUEAR_VEICULO)
		{
			desabilitaBotoes();
			btnTesteBloqueioDesbloquearVeiculo.setVisibility(View.VISIBLE);
			btnTesteBloqueioCancela.setVisibility(View.VISIBLE);
			String mensagemHTML = "<html>\n" +
					" <head></head>\n" +
					" <body style=\"text-align:justify;\">\n" +
					"<b>Teste de Bloqueio.</b>  Passo 3/5<br><br>Pressionando o botão DESBLOQUEAR O VEÍCULO, fará que o rastreador desligue o bloqueio.\n" +
					" </body>\n" +
			"</html>";
			wv.loadData(mensagemHTML, "text/html; charset=utf-8", "utf-8");
		}
		if (faseTesteBloqueio == TESTE_BLOQUEIO_LIGAR_VEICULO2)
		{
			desabilitaBotoes();
			btnTesteBloqueioLigarVeiculo2.setVisibility(View.VISIBLE);
			btnTesteBloqueioCancela.setVisibility(View.VISIBLE);
			String mensagemHTML = "<html>\n" +
					" <head></head>\n" +
					" <body style=\"text-align:justify;\">\n" +
					"<b>Teste de Bloqueio.</b>  Passo 4/5<br><br><b>Acione a ignição</b>, ligando o motor do veículo. Em seguida, pressione o botão VEÍCULO LIGADO. Após o motor entrar em funcionamento, não toque na ignição até o término do teste\n" +
					" </body>\n" +
			"</html>";
			wv.loadData(mensagemHTML, "text/html; charset=utf-8", "utf-8");
		}
		if (faseTesteBloqueio == TESTE_BLOQUEIO_DESLIGAR_VEICULO)
		{
			desabilitaBotoes();
			btnTesteBloqueioDesligarVeiculo.setVisibility(View.VISIBLE);
			btnTesteBloqueioCancela.setVisibility(View.VISIBLE);
			String mensagemHTML = "<html>\n" +
					" <head></head>\n" +
					" <body style=\"text-align:justify;\">\n" +
					"<b>Teste de Bloqueio.</b>  Passo 5/5<br><br><b>Desligue a ignição</b> do veículo. Em seguida, pressione o botão VEÍCULO DESLIGADO.\n" +
					" </body>\n" +
			"</html>";
			wv.loadData(mensagemHTML, "text/html; charset=utf-8", "utf-8");
		}
		if (faseTesteBloqueio == TESTE_BLOQUEIO_FINALIZAR)
		{
			desabilitaBotoes();
			btnTesteBloqueioFinalizado.setVisibility(View.VISIBLE);
			btnTesteBloqueioCancela.setVisibility(View.VISIBLE);
			String mensagemHTML = "<html>\n" +
					" <head></head>\n" +
					" <body style=\"text-align:justify;\">\n" +
					"<b>Teste de Bloqueio.</b><br><br>Teste Concluído com <b>sucesso</b>!!!! Pressione o botão TESTE FINALIZADO para gravar o resultado do teste.\n" +
					 " </body>\n" +
			"</html>";
			wv.loadData(mensagemHTML, "text/html; charset=utf-8", "utf-8");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_teste_disp_bloqueio, container, false);
        // The host must be ActivityTesteDispositivo or the cast fails. The InstallerTest it
        // returns is the object every handler below writes and saves.
        mActivityTesteDispositivo = (ActivityTesteDispositivo) getActivity();
        mInstallerTest = mActivityTesteDispositivo.getInstallerTest();

		// Each new view starts from the first phase, so a test in progress is not resumed after
		// the view is recreated.
		faseTesteBloqueio = TESTE_BLOQUEIO_INICIAR;

		wv = (WebView) view.findViewById(R.id.webView1);

		btnTesteBloqueioDesbloquearVeiculo = (Button) view.findViewById(R.id.btnTesteCelularConexao);
		btnTesteBloqueioFinalizado = (Button) view.findViewById(R.id.btnTesteGpsFinalizado);
		btnTesteBloqueioIniciaTeste = (Button) view.findViewById(R.id.btnTesteGpsIniciaTeste);
		btnTesteBloqueioBloquearVeiculo = (Button) view.findViewById(R.id.btnTesteCelularSinal);
		btnTesteBloqueioLigarVeiculo = (Button) view.findViewById(R.id.btnTesteCelularSimcard);
		btnTesteBloqueioLigarVeiculo2 = (Button) view.findViewById(R.id.btnTesteBloqueioLigarVeiculo2);
		btnTesteBloqueioDesligarVeiculo = (Button) view.findViewById(R.id.btnTesteBloqueioDesligarVeiculo);
		btnTesteBloqueioCancela = (Button) view.findViewById(R.id.btnTesteBloqueioCancela);

		// Needs every button and the WebView bound first, since it sets their visibility and loads
		// the page.
		verificaFaseTeste();

		btnTesteBloqueioIniciaTeste.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Status 1 with an empty end date marks the test as running; the record is saved
				// right away.
				faseTesteBloqueio = TESTE_BLOQUEIO_LIGAR_VEICULO;
				verificaFaseTeste();
                mInstallerTest.setBlock_test_start_date(AppUtil.obtemDataAtual());
                mInstallerTest.setBlock_test_status(1);
                mInstallerTest.setBlock_test_end_date("");
                mActivityTesteDispositivo.gravaTeste();
			}
		});

		btnTesteBloqueioLigarVeiculo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sends after a 4000 ms delay; the phase moves on only when OK is pressed in the
				// success dialog that a +RET:OK/CMDTESTE reply opens.
				executaComandoTeste("Testando ignicao ligada...", "AT+CRWP=9,89,10,1", 4000);
			}
		});

		btnTesteBloqueioBloquearVeiculo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Sent with no delay, and the progress dialog and waiting flag are cleared right
				// after, so the worker stops polling at its next check without reaching its
				// timeout; the installer's answer in the dialog below decides instead.
				executaComandoTeste("Bloqueando o veículo...", "AT+CRWP=9,71,1,1", 0);
				ringProgressDialog.dismiss();
				aguardandoRetornoComandoTeste = false;

				AlertDialog.Builder builder = new AlertDialog.Builder(mActivityTesteDispositivo, 0);
				final TextView input = new TextView(mActivityTesteDispositivo);
				builder.setTitle("Teste de Bloqueio");
				input.setText("O Veículo foi desligado pelo rastreador?");

				builder.setIcon(android.R.drawable.ic_menu_help);
				builder.setPositiveButton("SIM", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// SIM moves from phase 3 to 4 through the consecutive numbering; NÃO
						// redraws phase 3 so the block can be sent again.
						faseTesteBloqueio++;
						verificaFaseTeste();
						dialog.cancel();
					}
				});
				builder.setNegativeButton("NÃO", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						verificaFaseTeste();
						dialog.cancel();
					}
				});
				builder.setView(input);
				builder.show();
			}
		});

		btnTesteBloqueioDesbloquearVeiculo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Unblocking asks for no confirmation: the wait is dropped as for blocking and the
				// phase goes straight from 4 to 5.
				executaComandoTeste("Desbloqueando o veículo...", "AT+CRWP=9,71,1,0", 0);
				ringProgressDialog.dismiss();
				aguardandoRetornoComandoTeste = false;
				faseTesteBloqueio++;
				verificaFaseTeste();
			}
		});

		btnTesteBloqueioLigarVeiculo2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				executaComandoTeste("Testando ignicao ligada...", "AT+CRWP=9,89,10,1", 4000);
			}
		});

		btnTesteBloqueioDesligarVeiculo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same command as the two earlier ignition checks with a final 0 instead of 1; a
				// pass moves from phase 6 to 7.
				executaComandoTeste("Testando ignicao desligada...", "AT+CRWP=9,89,10,0", 4000);
			}
		});

		btnTesteBloqueioFinalizado.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Status 2 records a pass; the navigation buttons are shown again before the
				// simulated click on the next button, which the activity handles.
				mInstallerTest.setBlock_test_status(2);
				mInstallerTest.setBlock_test_end_date(AppUtil.obtemDataAtual());
				mActivityTesteDispositivo.gravaTeste();
				mActivityTesteDispositivo.getFabAnterior().setVisibility(View.VISIBLE);
				mActivityTesteDispositivo.getFabProximo().setVisibility(View.VISIBLE);
				mActivityTesteDispositivo.getFabProximo().performClick();
			}
		});

		btnTesteBloqueioCancela.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Status 3 records a failure with the end date, then the screen returns to the
				// start phase so the test can be run again from step 1.
				mInstallerTest.setBlock_test_status(3);
				mInstallerTest.setBlock_test_end_date(AppUtil.obtemDataAtual());
				mActivityTesteDispositivo.gravaTeste();
				faseTesteBloqueio = TESTE_BLOQUEIO_INICIAR;
				verificaFaseTeste();
			}
		});

		return view;
	}

	/**
	 * Shows a progress dialog and starts a worker that sleeps for the delay, sends the command
	 * over the activity's Bluetooth connection and then polls the waiting flag once per second.
	 * Its callers are click handlers on the main thread, where the dialog is created and
	 * mRodadaTeste is incremented.
	 */
	public void executaComandoTeste(String tituloTeste, String comandoTeste, int delay)
	{
		mComandoTeste = comandoTeste;
		mDelayComandoTeste = delay;

		ringProgressDialog = ProgressDialog.show(getContext(), "Por favor Aguarde", tituloTeste, true);
		aguardandoRetornoComandoTeste = true;
		// Captured before the thread starts; a later call increments the counter, and this
		// worker's loop and timeout check then see a different value and stop.
		final int rodada = ++mRodadaTeste;
		new Thread(new Runnable() {
			public void run() {
				int cont = 0;
				try {
					Thread.sleep(mDelayComandoTeste);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				mActivityTesteDispositivo.getConexaoBluetooth().enviaMensagemBT(mComandoTeste);
				// cont runs from 0 to 11, so the loop sleeps at most 12 times: about 12 s after
				// sending, or about 16 s from the click when the delay is 4000 ms.
				while ((cont <= 11) && (aguardandoRetornoComandoTeste) && (rodada == mRodadaTeste))	// espera resposta por 12 segundos
				{
					cont++;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Reached only if no reply cleared the flag and no newer command started. The flag
				// is cleared first so a late reply is no longer treated as a test result.
				if (aguardandoRetornoComandoTeste && (rodada == mRodadaTeste))
				{
					aguardandoRetornoComandoTeste = false;
					if (ringProgressDialog != null) ringProgressDialog.dismiss();
					// The error dialog is built on the main thread, so it is posted to the handler
					// rather than shown from this worker.
					Message message = new Message();
					message.what = MOSTRA_DIALOGO_RESULTADO_TESTE;
					message.obj = false;
					mHandler.sendMessage(message);

					// The failure is recorded from this worker thread, not from the handler.
					mInstallerTest.setBlock_test_status(3);
					mInstallerTest.setBlock_test_end_date(AppUtil.obtemDataAtual());
					mActivityTesteDispositivo.gravaTeste();
				}
			}
		}).start();
	}

	/**
	 * On success, OK advances the phase. On error, OK keeps the phase so its button is still shown
	 * for a retry, and Cancel goes back to the start phase without writing any status, which the
	 * error and timeout paths have already saved.
	 */
	public void mostraDialogoFimTeste(boolean testeComSucesso)
	{
		if (testeComSucesso)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivityTesteDispositivo,  R.style.MyAlertDialogStyle);
            TextView input = new TextView(mActivityTesteDispositivo);
            builder.setTitle("Teste OK");
            input.setText("Teste com SUCESSO. Pressione OK para ir para o próximo passo.");
            builder.setIcon(android.R.drawable.checkbox_on_background);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Maps each step to the next; phase 7 has no next step, so OK there clicks the
                    // activity's next button instead. Phase 1 matches no case and stays as it is.
                    switch (faseTesteBloqueio)
                    {
                        case TESTE_BLOQUEIO_LIGAR_VEICULO:
                            faseTesteBloqueio = TESTE_BLOQUEIO_BLOQUEAR_VEICULO;
                            break;
                        case TESTE_BLOQUEIO_BLOQUEAR_VEICULO:
                            faseTesteBloqueio = TESTE_BLOQUEIO_DESBLOQUEAR_VEICULO;
                            break;
                        case TESTE_BLOQUEIO_DESBLOQUEAR_VEICULO:
                            faseTesteBloqueio = TESTE_BLOQUEIO_LIGAR_VEICULO2;
                            break;
                        case TESTE_BLOQUEIO_LIGAR_VEICULO2:
                            faseTesteBloqueio = TESTE_BLOQUEIO_DESLIGAR_VEICULO;
                            break;
                        case TESTE_BLOQUEIO_DESLIGAR_VEICULO:
                            faseTesteBloqueio = TESTE_BLOQUEIO_FINALIZAR;
                            break;
                        case TESTE_BLOQUEIO_FINALIZAR:
                            mActivityTesteDispositivo.getFabProximo().performClick();
                            break;
                    }

                    verificaFaseTeste();
                    dialog.cancel();
                }
            });
            builder.setView(input);
            builder.show();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivityTesteDispositivo,  R.style.MyAlertDialogStyleError);
            TextView input = new TextView(mActivityTesteDispositivo);
            builder.setTitle("Teste com ERRO");
            builder.setIcon(android.R.drawable.ic_delete);
            input.setText("Teste com ERRO. Pressione OK para tentar este passo novamente ou CANCEL para finalizar o teste");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    faseTesteBloqueio = TESTE_BLOQUEIO_INICIAR;
                    verificaFaseTeste();
                    dialog.cancel();
                }
            });

            // show() can throw when the activity has gone; the error is only logged and no dialog
            // appears.
            try {
                builder.setView(input);
                builder.show();
            }
            catch (Exception e1)
            {
                Log.d(AppUtil.getTag(), "Deu erro ao mostrar o dialogo. Provavelmente a Activity estava finalizada.");
            }
        }

	}


	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}
}

/*
 * Shows a running, colour-coded text log of Bluetooth traffic. On creation it registers its own
 * Handler as the shared connection's log handler and clears that registration on destroy. The
 * connection posts numbered messages to the handler, and each message either clears the log or
 * appends a prefixed line. The line's colour depends on the message type, and when auto-scroll is
 * ticked the view scrolls to the end after each append.
 */
package br.com.tellenia.vtkinstaller.view_controla_dispositivo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.util.AppUtil;
import br.com.tellenia.vtkinstaller.util.ConexaoBluetooth;

public class FragmentControlaDispositivoDetalhes extends Fragment {

    private ScrollView mScrollView;
    private TextView mLogWindow;
    private Button mBotaoLimpaLog;
    private CheckBox mRolagemAutomatica;
    private ConexaoBluetooth mConexaoBluetooth;
    private View mViewFragement;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(AppUtil.getTag(),"onCreate fragmento Detalhes!!!!!");
        // The mHandler field is initialised where it is declared, so it already exists when it is
        // registered here with the shared connection.
        ConexaoBluetooth.initInstance();
        mConexaoBluetooth = ConexaoBluetooth.getInstance();
        // Coloca qual é o handler de grava Log
        mConexaoBluetooth.setLogHandler(mHandler);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the shared connection outlives this fragment; it logs nowhere once the fragment is gone
        mConexaoBluetooth.setLogHandler(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated only once and then reused, so the log text survives when the view
        // is recreated.
        if(mViewFragement == null) {

            mViewFragement = inflater.inflate(R.layout.fragment_controla_dispositivo_detalhes, container, false);

            mLogWindow = (TextView) mViewFragement.findViewById(R.id.log_window);

            mScrollView = (ScrollView) mViewFragement.findViewById(R.id.scrollview_log);

            mRolagemAutomatica = (CheckBox) mViewFragement.findViewById(R.id.checkbox_ordens_abertas);
            // Add the mRolagemAutomatica OnClickListener
            // Isso aqui é o click da Scroll automatica.
            mRolagemAutomatica.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (((CheckBox) view).isChecked())
                        scrollParaFinal();
                }
            });

            mBotaoLimpaLog = (Button) mViewFragement.findViewById(R.id.button_limpa_log);

            // Add the mBotaoLimpaLog OnClickListener
            mBotaoLimpaLog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The clear button leaves a start marker in the log, unlike limpaLog, which
                    // empties the log completely.
                    mLogWindow.setText("#Log Iniciado\n");
                }
            });

            mLogWindow.setText("#Log Iniciado\n"); // Texto na inicialização


        }
        return mViewFragement;
    }

    /**
     * Empties the log and posts a scroll to the end, so the scroll runs after the layout update.
     */
    void limpaLog() {
        mLogWindow.setText("");
        mScrollView.post(new Runnable() {
            public void run() {
                mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }



    /**
     * Appends one log line after trimming it, escaping it and colouring it by type. It returns
     * early on an empty string.
     */
    void adicionaLog(String ins_text, int tipo) {

        // Limpa o lixo do final
        if (ins_text.length() == 0) {
            return;
        }
        // Strips any run of trailing line breaks, for example "OK\r\n" becomes "OK", because
        // append adds exactly one newline itself.
        while (ins_text.substring(ins_text.length() - 1).equals("\n") || ins_text.substring(ins_text.length() - 1).equals("\r")) {
            ins_text = ins_text.substring(0, ins_text.length() - 1);
        }


        // The text itself is escaped, so a '<' or '&' in a command or reply shows as typed.
        ins_text = TextUtils.htmlEncode(ins_text);
        // Types 1, 2 and 3 are wrapped in a blue, black or red font tag. Any other type is
        // appended in the view's default colour.
        if (tipo == 1) // Tipo 1 - envio de comandos. Azul
            ins_text = "<font color='blue'>" + ins_text + "</font>";
        if (tipo == 2) // Tipo 2 - Recebimento de dados. Preto
            ins_text = "<font color='black'>" + ins_text + "</font>";
        if (tipo == 3) // Tipo 3 - erros. Vermelho
            ins_text = "<font color='red'>" + ins_text + "</font>";

        // The newline is appended as plain text after the rendered HTML, so one newline ends each
        // entry.
        mLogWindow.append(Html.fromHtml(ins_text));
        mLogWindow.append("\n");
        scrollParaFinal();
    }

    /**
     * Scrolls only when the checkbox is ticked. The post delays the scroll until the appended text
     * has been laid out.
     */
    void scrollParaFinal(){
        if (mRolagemAutomatica.isChecked())
            mScrollView.post(new Runnable() {
                public void run() {
                    mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
    }


    /**
     * Receives the connection's log messages on the main thread. Type 1 clears the log, and types
     * 2 to 5 append msg.obj as a String under their own prefix and colour. Other types are
     * ignored.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String msgConv;

            switch (msg.what) {
                case 1:
                    limpaLog();
                    break;
                case 2:
                    msgConv = (String) msg.obj;
                    adicionaLog("##CmdEnv: " + msgConv, 1);
                    break;
                case 3:
                    msgConv = (String) msg.obj;
                    adicionaLog("##RecAviso: " + msgConv,2);
                    break;
                case 4:
                    msgConv = (String) msg.obj;
                    Log.d(AppUtil.getTag(),"chegou no dados recebidos msg="+msgConv);
                    adicionaLog("##RecDados: " + msgConv,2);
                    break;
                case 5:
                    msgConv = (String) msg.obj;
                    adicionaLog("ERRO: "+msgConv,3);

                    break;
            }
        }

    };

}

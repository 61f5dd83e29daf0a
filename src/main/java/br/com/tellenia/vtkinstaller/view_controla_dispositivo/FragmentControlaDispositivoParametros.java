/*
 * Lists the device parameters with a search box that filters the list. A tap either sends a read
 * request or opens an edit dialog, and the new value is written to the device as an AT command
 * over the shared Bluetooth connection. Most actions do not act on the device directly: they send
 * numbered messages to the hosting ActivityControlaDispositivo's handler. Reading an item uses
 * type 12, reloading after a write uses type 6, and loading all parameters uses type 7. carrega()
 * triggers that load from outside by clicking the load button.
 */
package br.com.tellenia.vtkinstaller.view_controla_dispositivo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.ParametroRAS;
import br.com.tellenia.vtkinstaller.model.ParametrosRAS;
import br.com.tellenia.vtkinstaller.util.AppUtil;
import br.com.tellenia.vtkinstaller.util.ConexaoBluetooth;

public class FragmentControlaDispositivoParametros extends Fragment {


    private ParametrosRAS mParametrosRAS;

    private ListView mParametrosList;
    private AdapterListaParametros mParametrosAdapter;
    private View mViewFragement;
    private String mComando;
    private Handler mHandler;


    private ConexaoBluetooth mConexaoBluetooth;

    private EditText edtParameterSearch;
    private Button btnMostraParametros;
    /**
     * Load flag for the owning activity. It is reset to false only when the view is first
     * inflated, and otherwise changed only through the setter.
     */
    private boolean mCarregou;

    public boolean getCarregou() {
        return mCarregou;
    }

    public void setCarregou(boolean carregou) {
        this.mCarregou = carregou;
    }



    public FragmentControlaDispositivoParametros() {
        // Required empty public constructor
    }

    /**
     * Must be called before onCreateView, because the adapter is built from this set's parameter
     * list.
     */
    public void setParametrosRAS(ParametrosRAS parametrosRAS) {
        this.mParametrosRAS = parametrosRAS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(AppUtil.getTag(), "Create view fragmento Parametro!!!!!");
        // Inflation and wiring happen only once, and later calls return the same view.
        if (mViewFragement == null) {
            mCarregou = false;
            mViewFragement = inflater.inflate(R.layout.fragment_controla_dispositivo_parametros, container, false);
            edtParameterSearch = (EditText) mViewFragement.findViewById(R.id.edtParameterSearch);
            mParametrosList = (ListView) mViewFragement.findViewById(R.id.lista_parametros);
            // The adapter is shared with the activity so that the activity can refresh the values
            // shown in the rows.
            mParametrosAdapter = new AdapterListaParametros(getActivity(), R.layout.activity_linha_lista_parametros, mParametrosRAS.getListaParametros());
            mParametrosList.setAdapter(mParametrosAdapter);
            // Importante a chamada da linha abaixo para o Filter
            mParametrosList.setTextFilterEnabled(true);

            ((ActivityControlaDispositivo) getActivity()).setParametrosAdapter(mParametrosAdapter);

            ConexaoBluetooth.initInstance();
            mConexaoBluetooth = ConexaoBluetooth.getInstance();

            edtParameterSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                    // When characters were removed, the adapter's full data is restored before
                    // filtering. Otherwise the filter would work on the already narrowed list.
                    // Example: editing "abc" to "ab" gives before=1, count=0, so the list is reset
                    // and then filtered by "ab".
                    if (count < before) {

                        mParametrosAdapter.resetData();
                    }
                    mParametrosAdapter.getFilter().filter(charSequence.toString());

                }

                @Override

                public void afterTextChanged(Editable editable) {

                }
            });


            // Inclusão do HELP ao segurar uma linha
            mParametrosList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View view, int pos, long id) {

                    // The row view's tag must be the row's ParametroRAS, because the help text is
                    // read from it.
                    ParametroRAS ParametroSelecionado = (ParametroRAS) view.getTag();

                    Log.v("long clicked", "pos: " + pos);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Help do parametro");
                    TextView input = new TextView(getActivity());

                    input.setText(ParametroSelecionado.getHelp());

                    builder.setView(input);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();

                    return true;
                }
            });


            // Chamada do help da aplicação
            // Add action button OnClickListener
            FloatingActionButton fabHelp = (FloatingActionButton) mViewFragement.findViewById(R.id.fabHelp);
            fabHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(AppUtil.getTag(), "Chama Help parametros");

                    // Chamada do Activity Help.
                    AppUtil.chamaHelp(getContext(), 6);
                }
            });


            mParametrosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                    ParametroRAS ParametroSelecionado = (ParametroRAS) view.getTag();

                    Log.d(AppUtil.getTag(), "Passou no Conecta item=" + ParametroSelecionado.getDescricao() + " id=" + ParametroSelecionado.getId() + " TIPO=" + ParametroSelecionado.getReadOnly() + "seqlista="+ParametroSelecionado.getSeqLista());
                    // Parâmetro de leitura direta
                    if (ParametroSelecionado.getReadOnly()) {

                        // A read-only parameter is not edited. Its list position is sent to the
                        // activity as a string in a type 12 message.
                        Message message = new Message();
                        message.what = 12;
                        Log.d(AppUtil.getTag(),"mandou carregar o item="+ParametroSelecionado.getSeqLista());
                        message.obj = ParametroSelecionado.getSeqLista()+"";
                        mHandler.sendMessage(message);

                    } else {
                        // A writable parameter opens a dialog that is prefilled with its current
                        // value.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Digite o novo valor do parametro");

                        // Set up the input
                        final EditText input = new EditText(getActivity());
                        // Specify the type of input expected
                        input.setInputType(InputType.TYPE_CLASS_TEXT);
                        input.setText(ParametroSelecionado.getValor());
                        builder.setView(input);

                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Builds the write command from the parameter id and the typed
                                // text. For id 17 and value 30, the command is
                                // "AT+CRWP=9,52,17,30". The text is sent exactly as typed.
                                mComando = "AT+CRWP=9,52," + ParametroSelecionado.getId() + "," + input.getText().toString();
                                Log.d(AppUtil.getTag(), "Retornou a valor = " + input.getText().toString() + " para id = " + ParametroSelecionado.getId() + "   comando = " + mComando);
                                ConexaoBluetooth.getInstance().enviaMensagemBT(mComando);

                                /* Sub rotina para fazer o atraso com o Thread */
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The background thread waits 500 ms and then another 1500
                                        // ms, 2 s in all, before asking the activity to refresh
                                        // the list with a type 6 message. An interrupt only skips
                                        // the rest of one wait. The handler delivers the message
                                        // on its own thread, so the sleeps never block the UI.
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        try {
                                            Thread.sleep(1500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        Message message = new Message();
                                        message.what = 6;
                                        message.obj = "Refresh lista";
                                        mHandler.sendMessage(message);
                                    }
                                }).start();
                                /* Sub rotina para fazer o atraso com o Thread -- fim*/
                            }

                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        // The dialog is created here instead of shown from the builder, so that
                        // its window can be told to open the keyboard before it appears.
                        AlertDialog dl = builder.create();
                        // Solicita que abra o teclado
                        dl.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                        dl.show();
                    }
                }
            });

            // Assigned before any click can occur, so every listener above finds it set.
            mHandler = ((ActivityControlaDispositivo) getActivity()).getHandler();

            btnMostraParametros = (Button) mViewFragement.findViewById(R.id.button_carrega_parametros);

            // Add the btnMostraParametros OnClickListener
            btnMostraParametros.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The load button only sends a type 7 message to the activity, which performs
                    // the actual load.
                    Message message = new Message();
                    message.what = 7;
                    message.obj = "Carrega Parametros";
                    mHandler.sendMessage(message);
                }
            });

        }
        return mViewFragement;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(AppUtil.getTag(), "onCreate fragmento!!!!!");
    }

    /**
     * Works only after onCreateView has run, because the button does not exist until then. It runs
     * the same path as a user tap on the load button.
     */
    public void carrega(){
        btnMostraParametros.performClick();
        }
}

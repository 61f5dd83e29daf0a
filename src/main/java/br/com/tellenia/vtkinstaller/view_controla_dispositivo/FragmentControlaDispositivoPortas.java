/*
 * Shows a device's ports from a PortasRAS set through AdapterListaPortas, and turns taps on the
 * list into Bluetooth AT commands. The view, adapter and listeners are built on the first
 * onCreateView and cached in mViewFragement, so later calls return that same view. A tap on a port
 * of type 2 or 4 asks for a typed value and sends it at once. Any other type sends its command
 * from a worker thread and then asks the activity's handler to reload the list. The button and
 * carrega both request loading by sending message 11 to that handler.
 */
package br.com.tellenia.vtkinstaller.view_controla_dispositivo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.InputType;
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
import br.com.tellenia.vtkinstaller.model.PortaRAS;
import br.com.tellenia.vtkinstaller.model.PortasRAS;
import br.com.tellenia.vtkinstaller.util.AppUtil;
import br.com.tellenia.vtkinstaller.util.ConexaoBluetooth;

public class FragmentControlaDispositivoPortas extends Fragment {

    /**
     * Reset to false when the view is first built; this class never sets it to true, so other code
     * sets and reads it through the accessors.
     */
    private boolean mCarregou;

    public boolean getCarregou() {
        return mCarregou;
    }

    public void setCarregou(boolean carregou) {
        this.mCarregou = carregou;
    }

    private View mViewFragement;
    private ConexaoBluetooth mConexaoBluetooth;
    private Handler mHandler;
    private ListView mPortasList;
    private AdapterListaPortas mPortasAdapter;
    private PortasRAS mPortasRAS;
    private Button btnMostraPortas;
    private View mLinhaLista;
    /**
     * The last command built by a list tap. The click handlers and executaComandoBT share it,
     * which is why executaComandoBT copies it before starting its worker.
     */
    private String mComando;

    public void setPortasRAS(PortasRAS portasRAS) {
        this.mPortasRAS = portasRAS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(AppUtil.getTag(), "Create view fragmento porta!!!!!");

        // Everything inside runs once per fragment instance. On later calls the inflater and
        // container are ignored, and the cached view keeps its adapter and listeners.
        if (mViewFragement == null) {
            mCarregou = false;

            // Inflate the layout for this fragment
            mViewFragement = inflater.inflate(R.layout.fragment_controla_dispositivo_portas, container, false);


            // Construct the data source
            mPortasList = (ListView) mViewFragement.findViewById(R.id.lista_portas);
            // The adapter gets whatever mPortasRAS holds right now. A later setPortasRAS only
            // replaces this field, not the reference already given to the adapter.
            mPortasAdapter = new AdapterListaPortas(getActivity(), mPortasRAS);
            mPortasList.setAdapter(mPortasAdapter);
            ((ActivityControlaDispositivo) getActivity()).setPortasAdapter(mPortasAdapter);

            // initInstance runs before getInstance so the shared connection exists before it is
            // fetched.
            ConexaoBluetooth.initInstance();
            mConexaoBluetooth = ConexaoBluetooth.getInstance();

            FloatingActionButton fabHelp = (FloatingActionButton) mViewFragement.findViewById(R.id.fabHelp);
            fabHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(AppUtil.getTag(), "Chama Help parametros");
                    AppUtil.chamaHelp(getContext(), 7);
                }
            });

            mPortasList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                               int pos, long id) {

                    // The port is taken from the row view's tag, not looked up by pos, so each
                    // row's tag must hold its PortaRAS.
                    PortaRAS portaRAS = (PortaRAS) arg1.getTag();

                    Log.v("long clicked", "pos: " + pos);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Help da porta");
// Set up the input

                    TextView input = new TextView(getActivity());
                    input.setText(portaRAS.getHelp());
                    builder.setView(input);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    builder.show();
                    // Returning true consumes the long press, so the normal item click does not
                    // also fire and send a command.
                    return true;
                }
            });


            mPortasList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    final PortaRAS portaRAS = (PortaRAS) view.getTag();

                    Log.d(AppUtil.getTag(), "Passou no Conecta item=" + portaRAS.getDescricao() + " id=" + portaRAS.getId());

                    // Portas do tipo 2 ou 4 recebem um valor digitado
                    if (portaRAS.getTipo() == 2 || portaRAS.getTipo() == 4) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Digite o novo valor da porta");
// Set up the input

                        final EditText input = new EditText(getActivity());

                        // Specify the type of input expected
                        input.setInputType(InputType.TYPE_CLASS_TEXT );
                        // The field starts with the port's current value, so OK without editing
                        // resends that value.
                        input.setText(portaRAS.getValor());

                        builder.setView(input);

                        // The OK handler reads this field, not the local view, so it writes into
                        // whichever row was stored last.
                        mLinhaLista = view;
                        // Set up the buttons
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Example: a port with id 3 and the typed text 12 gives
                                // AT+CRWP=9,55,3,12. It is sent directly on the UI thread with no
                                // delay, and the row's second line is updated locally instead of
                                // reloading the list.
                                mComando = "AT+CRWP=9,55," + portaRAS.getId() + "," + input.getText().toString();
                                mConexaoBluetooth.enviaMensagemBT(mComando);
                                TextView t = (TextView) mLinhaLista.findViewById(R.id.secondLine_portas);
                                t.setText(input.getText());
                                mConexaoBluetooth.enviaMensagemHandlerLog(2, "Seta: " + portaRAS.getDescricao() + "  Valor=" + input.getText().toString());
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }

                        });
                        final AlertDialog dl = builder.create();
                        // The soft-input mode is set after create() and before show(), so the
                        // keyboard opens together with the dialog.
                        dl.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        dl.show();
                    } else {

                        // Demais tipos: envia AT+CRWP=9,54,<id>
                        mComando = "AT+CRWP=9,54," + portaRAS.getId();
                        // Example: a port with id 5 gives AT+CRWP=9,54,5. That command is sent
                        // from a worker thread and followed by a list refresh.
                        executaComandoBT();
                    }

                }
            });

            // Taken from the host activity, so messages 10 and 11 are handled there, not in this
            // fragment.
            mHandler = ((ActivityControlaDispositivo) getActivity()).getHandler();

            btnMostraPortas = (Button) mViewFragement.findViewById(R.id.button_carrega_portas);
            btnMostraPortas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Message message = new Message();
                    // Message 11 asks the activity to load the ports; the text in obj only
                    // describes it.
                    message.what = 11;
                    message.obj = "Carrega Portas";
                    mHandler.sendMessage(message);

                }
            });

        } // Se viewfragment é nulo

        return mViewFragement;
    }

    /**
     * Waits 500 ms, sends mComando as it was at the call, waits another 1500 ms, then posts
     * message 10 so the list reloads after the device has had time to act.
     */
    private void executaComandoBT() {
        // taken now: a later tap changes mComando before this worker sends
        final String comando = mComando;
        // A new thread per tap keeps the 2 seconds of sleeps off the UI thread. If a sleep is
        // interrupted, this is only logged, and the send and refresh still happen.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mConexaoBluetooth.enviaMensagemBT(comando);

                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Message message = new Message();
                message.what = 10;
                message.obj = "Refresh lista";
                // Handler.sendMessage is used from this worker thread; the message is handled on
                // the handler's own thread.
                mHandler.sendMessage(message);
            }
        }).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(AppUtil.getTag(), "onCreate fragmento!!!!!");
    }


    /**
     * Same path as pressing the load button. It needs onCreateView to have run first, otherwise
     * btnMostraPortas is still null.
     */
    public void carrega() {
        btnMostraPortas.performClick();
    }
}

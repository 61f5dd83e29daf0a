/*
 * Shows the saved Bluetooth devices and connects to them through the shared ConexaoBluetooth
 * singleton. Devices can be added from a search screen, from a dialog where the MAC and password
 * are typed, or from a scanned barcode. Each connection attempt reports back through mHandler.
 * Message 3 shows a progress dialog, 4 opens the device-control screen, and 5 reports a failure
 * that is retried while mQtdeTentativas is above zero. The device list is loaded once, when the
 * view is first built, and is saved after every add, rename or delete, with the adapter notified
 * so the ListView redraws. The three launched screens report back in onActivityResult, keyed by
 * request codes 1, 2 and TELA_BARCODE.
 */
package br.com.tellenia.vtkinstaller.view_main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.barcode.BarcodeCaptureActivity;
import br.com.tellenia.vtkinstaller.model.DispositivoBluetooth;
import br.com.tellenia.vtkinstaller.model.DispositivosBluetooth;
import br.com.tellenia.vtkinstaller.util.AppUtil;
import br.com.tellenia.vtkinstaller.util.ConexaoBluetooth;
import br.com.tellenia.vtkinstaller.view_controla_dispositivo.ActivityControlaDispositivo;
import br.com.tellenia.vtkinstaller.view_controla_dispositivo.AdapterListaDispositivos;

import xdroid.toaster.Toaster;

public class FragmentMainEquipamentos extends Fragment {
    /**
     * Keys under which newInstance stores its two strings in the fragment's argument Bundle.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private ListView mDispListView;
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    private BluetoothAdapter mBluetoothAdapter =  null;
    private AdapterListaDispositivos mAdapterListaDispositivos;
    private DispositivosBluetooth mDispositivosRegistrados;
    /**
     * Cached root view: when onCreateView runs again, it returns this view instead of reloading
     * the device list and binding every listener again.
     */
    private View mViewFragement;
    private ProgressDialog ringProgressDialog;
    /**
     * Taken from getActivity() only on the first onCreateView; all dialogs, intents and the
     * progress dialog are built with it.
     */
    private Context context;
    private ConexaoBluetooth mConexaoBluetooth;
    /**
     * Retries left after a failed connection. Each user-started connection sets it to 3, and each
     * failure message decrements it.
     */
    private int mQtdeTentativas  = 0;
    /**
     * Address of the row waiting for delete confirmation, read later by the dialog's positive
     * button.
     */
    private String mEndereco;
    /**
     * List index of the device being renamed, stored by the long-press handler and read by its OK
     * button.
     */
    private int mDispAtu;
    /**
     * Last MAC connected from the dialog or from a barcode; the MAC field of the manual dialog is
     * prefilled with it.
     */
    private String mac = "";
    /**
     * Request code for the barcode scanner; the search and control screens use the literal codes 1
     * and 2.
     */
    private static final int TELA_BARCODE = 4;

    // constantes
    private static final int REQUEST_ENABLE_BT = 3;

    /**
     * Receives the status codes sent by ConexaoBluetooth in msg.what: 2 toasts the text in obj, 3
     * starts the progress dialog, 4 means connected and 5 means failed with a reason in obj. The
     * no-argument Handler constructor binds it to the looper of the thread that builds the
     * fragment.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    Toaster.toastLong((String)msg.obj);
                    break;
                case 3:
                    // Indeterminate progress dialog, kept in a field so that messages 4 and 5 can
                    // close it.
                    ringProgressDialog = ProgressDialog.show(context, "Por favor Aguarde", "Conectando...", true);
                    break;
                case 4:
                    // Checked because a result message can arrive without an earlier message 3
                    // having created the dialog.
                    if (ringProgressDialog != null ) {
                        ringProgressDialog.dismiss();
                    }
                    Log.d(AppUtil.getTag(), "Conectou com sucesso!!!!");
                    Intent intent  = new Intent(context, ActivityControlaDispositivo.class);
                    Log.d(AppUtil.getTag(),"antes do call Atividade configuracao");
                    // Request code 2; when the control screen returns, onActivityResult closes the
                    // SPP link.
                    startActivityForResult(intent, 2);
                    Log.d(AppUtil.getTag(),"depois do call Atividade configuracao");
                    break;
                case 5:
                    if (ringProgressDialog != null ) {
                        ringProgressDialog.dismiss();
                    }

                    // A wrong password stops here without retrying, even if attempts remain; obj
                    // must be a non-null String for this comparison.
                    if ( ((String)msg.obj).equals("SENHA ERRADA")) {
                        Toaster.toastLong("Erro na Senha");
                        break;
                    }

                    // Retry trace: with the counter at 3, the first failure reconnects and leaves
                    // 2, the second leaves 1, and the third leaves 0. The fourth failure only
                    // shows "Erro na conexão", so one connection gets four attempts in all. If
                    // Bluetooth is off, the counter still drops but no reconnect is started.
                    if ( mQtdeTentativas > 0 ) {
                        Log.d(AppUtil.getTag(), "Tentando de novo = " + mQtdeTentativas);
                        if ( !mConexaoBluetooth.getBluetoothAdapter().isEnabled()) {
                            Log.d(AppUtil.getTag(), "Bluetooth não está ligado");
                            Toaster.toastLong("Bluetooth não está ligado");
                        } else {
                            mConexaoBluetooth.conectaDispositivo();
                        }
                        mQtdeTentativas--;
                    } else {
                        Toaster.toastLong("Erro na conexão");
                    }
                    break;
            }
        }
    };

    public FragmentMainEquipamentos() {
        // Required empty public constructor
    }

    /**
     * Factory that puts both strings into the argument Bundle, which the framework keeps when it
     * recreates the fragment.
     */
    public static FragmentMainEquipamentos newInstance(String param1, String param2) {
        FragmentMainEquipamentos fragment = new FragmentMainEquipamentos();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Row delete action. The adapter receives this fragment at construction, and the clicked
     * view's tag must hold the row's DispositivoBluetooth. Only the address is kept, for the
     * confirmation dialog. Once confirmed, the device is removed, the list is saved, and then the
     * adapter is refreshed.
     */
    public void clickDispositivoListaHandler(View v) {
        DispositivoBluetooth dispositivoBluetooth = (DispositivoBluetooth) v.getTag();
        Log.d(AppUtil.getTag(), "Passou no exclui item=" + dispositivoBluetooth.getEndereco());
        mEndereco = dispositivoBluetooth.getEndereco();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Confirma a Exclusão?")
                .setPositiveButton("Apaga", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(AppUtil.getTag(), "vai excluir");
                        // Remove, save and then notify, so the stored list and the screen both
                        // lose the entry.
                        mDispositivosRegistrados.removeDispositivoPeloEndereco(mEndereco);
                        mDispositivosRegistrados.gravaDispositivosRegistrados();
                        mAdapterListaDispositivos.notifyDataSetChanged();
                    }
                })
                .setNegativeButton("Cancela", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog mDialog = builder.create();
        mDialog.show();
    }


    /**
     * Accepts only colon-separated MACs. The length must be exactly 17, and the regex needs six
     * pairs of hex digits, each followed by a colon or by the end of the text. "00:1A:7D:DA:71:13"
     * passes, "001A7DDA7113" fails the length test, and "00-1A-7D-DA-71-13" is 17 characters long
     * but fails the regex.
     */
    private boolean validaMac(String pMac) {
        if ( pMac.length() != 17 ) {
            return false;
        }
        //--- só hexa
        if (!pMac.matches("([\\da-fA-F]{2}(?:\\:|$)){6}"))
        {
            return false;
        }
        return true;
    }

/**
 * The singleton setup and handler registration run on every call; the block guarded by
 * mViewFragement runs only the first time.
 */
@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // devolve o handler para conexao bluetooth
        ConexaoBluetooth.initInstance();
        mConexaoBluetooth = ConexaoBluetooth.getInstance();
        mConexaoBluetooth.setHandler(mHandler);

        if ( mViewFragement == null ) {
            context = getActivity();

            mViewFragement = inflater.inflate(R.layout.fragment_main_equipamentos, container, false);
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mDispositivosRegistrados = new DispositivosBluetooth(context);
            // The saved devices are loaded before the adapter is built, so the list opens already
            // filled.
            mDispositivosRegistrados.carregaDispositivosRegistrados();

            // cria objetos mais gerais
            mDispListView = (ListView) mViewFragement.findViewById(R.id.dispListView);
            // Passing this lets the adapter's delete icon call clickDispositivoListaHandler for a
            // row.
            mAdapterListaDispositivos =
                    new AdapterListaDispositivos(getActivity(),
                            mDispositivosRegistrados, R.layout.activity_linha_lista_dispositivos,
                            android.R.drawable.ic_menu_delete,
                            this);
            mDispListView.setAdapter(mAdapterListaDispositivos);

            FloatingActionButton fab = (FloatingActionButton) mViewFragement.findViewById(R.id.fabBluetooth);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent  = new Intent(context, ActivityListaProcuraDispositivos.class);
                    Log.d(AppUtil.getTag(),"antes do call Atividade procura");
                    // Request code 1. A result code STATE_CONNECTED from that screen carries the
                    // chosen device in the "DispositivoBluetooth" extra.
                    startActivityForResult(intent, 1);
                    Log.d(AppUtil.getTag(),"depois do call Atividade procura");
                }
            });


            final FloatingActionButton fab2 = (FloatingActionButton) mViewFragement.findViewById(R.id.fabConecta);
            fab2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Manual-connect dialog with MAC and password fields plus a barcode shortcut.
                    final Dialog dialog = new Dialog(context);
                    dialog.setContentView(R.layout.dialog_mac_senha);
                    dialog.setTitle("Title...");

                    // componentes do dialog: botoes e campos de mac e senha
                    final Button btnConecta    = (Button) dialog.findViewById(R.id.btnConecta);
                    final Button btnCancela    = (Button) dialog.findViewById(R.id.btnCancela);
                    final Button btnBarcode    = (Button) dialog.findViewById(R.id.btnBarcode);
                    final EditText edtMac   = (EditText) dialog.findViewById(R.id.edtMac);
                    final EditText edtSenha = (EditText) dialog.findViewById(R.id.edtSenha);
                    edtMac.setText(mac);

                    btnConecta.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // An invalid MAC is only logged and the dialog stays open; there is no
                            // message to the user.
                            if ( validaMac(edtMac.getText().toString()) ) {
                                mConexaoBluetooth.setEndereco(edtMac.getText().toString());
                                mConexaoBluetooth.setSenha(edtSenha.getText().toString());
                                mConexaoBluetooth.setHostName("");
                                // Resets the retry budget for this new connection before it
                                // starts.
                                mQtdeTentativas = 3;
                                mConexaoBluetooth.setInstallerOrderItem(null);
                                mConexaoBluetooth.setHandler(mHandler);

                                // Even when Bluetooth is off and no connection starts, the steps
                                // below still save the device, remember the MAC and close the
                                // dialog.
                                if ( !mConexaoBluetooth.getBluetoothAdapter().isEnabled()) {
                                    Log.d(AppUtil.getTag(), "Bluetooth não está ligado");
                                    Toaster.toastLong("Bluetooth não está ligado");
                                } else {
                                    mConexaoBluetooth.conectaDispositivo();
                                }

                                Log.d(AppUtil.getTag(), "Conectando endereco fixo");
                                // Saved with an empty host name; a long press can rename it later.
                                mDispositivosRegistrados.adicionaDispositivo("",
                                        edtMac.getText().toString(),
                                        edtSenha.getText().toString());
                                mDispositivosRegistrados.gravaDispositivosRegistrados();
                                mAdapterListaDispositivos.notifyDataSetChanged();
                                mac = edtMac.getText().toString();
                                dialog.dismiss();
                            } else {
                                Log.d(AppUtil.getTag(), "Erro no mac = " + edtMac.getText().toString());
                            }
                        }
                    });

                    btnCancela.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    btnBarcode.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The dialog closes before the scanner opens; the scanned code comes
                            // back in onActivityResult under TELA_BARCODE.
                            dialog.dismiss();
                            Intent intent  = new Intent(context, BarcodeCaptureActivity.class);
                            intent.putExtra("AutoFocus", true);
                            intent.putExtra("UseFlash",  false);
                            startActivityForResult(intent, TELA_BARCODE);
                        }
                    });

                    // exibe o dialog
                    dialog.show();
                }
            });


            // A long press renames a device. The text box starts with the current host name, and
            // OK saves the list and refreshes the adapter. Returning true consumes the long press,
            // so the tap listener below does not also start a connection.
            mDispListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0,
                                               View v,
                                               int
                                                       index, long arg3) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Digite o novo Nome");

                    // Set up the input
                    final EditText input = new EditText(context);
                    // entrada de texto simples
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    input.setText(mDispositivosRegistrados.getDispositivo(index).getHostName());
                    builder.setView(input);
                    mDispAtu = index;
                    // Set up the buttons
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(AppUtil.getTag(), "Disp setado1=" + input.getText().toString());
                            mDispositivosRegistrados.getDispositivo(mDispAtu).setHostName(input.getText().toString());
                            Log.d(AppUtil.getTag(), "Disp setado2=" + mDispositivosRegistrados.getDispositivo(mDispAtu).getHostName() + " mac=" + mDispositivosRegistrados.getDispositivo(mDispAtu).getEndereco());
                            mDispositivosRegistrados.gravaDispositivosRegistrados();
                            mAdapterListaDispositivos.notifyDataSetChanged();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog dl = builder.create();
                    // Asks for the soft keyboard to be visible as soon as the rename dialog opens.
                    dl.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dl.show();
                    return true;
                }
            });

           FloatingActionButton fabHelp = (FloatingActionButton) mViewFragement.findViewById(R.id.fabHelpEquipamentos);
            fabHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtil.chamaHelp(context, 1);
                }
            });

            // A tap connects to the saved entry at that position. Its address, password and host
            // name are copied into the singleton, retries are reset to 3 and the handler is
            // registered again. The connection starts only while the Bluetooth adapter is enabled.
            mDispListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    if ( !mConexaoBluetooth.getBluetoothAdapter().isEnabled()) {
                        Log.d(AppUtil.getTag(), "Bluetooth não está ligado");
                        Toaster.toastLong("Bluetooth não está ligado");
                    } else {
                        mConexaoBluetooth.setEndereco(mDispositivosRegistrados.getDispositivo(position).getEndereco());
                        mConexaoBluetooth.setSenha(mDispositivosRegistrados.getDispositivo(position).getSenha());
                        mConexaoBluetooth.setHostName(mDispositivosRegistrados.getDispositivo(position).getHostName());
                        Log.d(AppUtil.getTag(), "Conectando em end=" +
                                               mDispositivosRegistrados.getDispositivo(position).getEndereco());
                        mQtdeTentativas = 3;
                        mConexaoBluetooth.setInstallerOrderItem(null);
                        mConexaoBluetooth.setHandler(mHandler);

                        if (!mConexaoBluetooth.getBluetoothAdapter().isEnabled()) {
                            Log.d(AppUtil.getTag(), "Bluetooth não está ligado");
                            Toaster.toastLong("Bluetooth não está ligado");
                        } else {
                            mConexaoBluetooth.conectaDispositivo();
                        }
                    }
                }
            });
        }

        return mViewFragement;
    }

    /**
     * The launched screens use the same singleton, so the handler is pointed back at this fragment
     * before any result is handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

        Log.d(AppUtil.getTag(), "Retornou da atividade de procura=" + requestCode + " res=" + resultCode + " reqcode=" + requestCode);
        mConexaoBluetooth.setHandler(mHandler);

        if ( requestCode == 1) {
            // Search screen: the chosen device is only stored when the result code equals
            // ConexaoBluetooth.STATE_CONNECTED. In that case data must carry the
            // "DispositivoBluetooth" extra.
            if (resultCode == ConexaoBluetooth.STATE_CONNECTED) {
                DispositivoBluetooth dispositivoBluetooth = (DispositivoBluetooth) data.getSerializableExtra("DispositivoBluetooth");

                // Reloads the stored list before adding the device, so the add and the save work
                // from the saved state; the SPP link is then closed.
                mDispositivosRegistrados.carregaDispositivosRegistrados();
                mDispositivosRegistrados.adicionaDispositivo(dispositivoBluetooth.getHostName(),
                        dispositivoBluetooth.getEndereco(), dispositivoBluetooth.getSenha());
                mDispositivosRegistrados.gravaDispositivosRegistrados();
                mAdapterListaDispositivos.notifyDataSetChanged();
                mConexaoBluetooth.disconectaSPP();
            }
        } else if ( requestCode == 2) {
            Log.d(AppUtil.getTag(), "Retornou do configuraDisp");
            mConexaoBluetooth.disconectaSPP();
        } else if ( requestCode == TELA_BARCODE ) {
            // A missing Intent skips the barcode handling entirely.
            if (data != null) {
                String barcodeValue = data.getStringExtra("Barcode");
                Log.d(AppUtil.getTag(), barcodeValue);
                Log.d(AppUtil.getTag(), "Retornou do codigo de barras=" + barcodeValue);

                // Only 49-character codes are used; any other length is ignored without a message.
                // substring(32) gives the last 17 characters, the length of a colon MAC, and
                // substring(25, 31) gives six characters used as the password. The first 15
                // characters are only logged. Unlike the manual dialog, validaMac is not applied
                // here.
                if (barcodeValue.length() == 49) {
                    Log.d(AppUtil.getTag(), "dev=" + barcodeValue.substring(0, 15));
                    Log.d(AppUtil.getTag(), "mac=" + barcodeValue.substring(32));

                    mConexaoBluetooth.setEndereco(barcodeValue.substring(32));
                    mConexaoBluetooth.setSenha(barcodeValue.substring(25, 31));

                    mConexaoBluetooth.setHostName("");

                    mQtdeTentativas = 3;
                    mConexaoBluetooth.setInstallerOrderItem(null);
                    mConexaoBluetooth.setHandler(mHandler);

                    if (!mConexaoBluetooth.getBluetoothAdapter().isEnabled()) {
                        Log.d(AppUtil.getTag(), "Bluetooth não está ligado");
                        Toaster.toastLong("Bluetooth não está ligado");
                    } else {
                        mConexaoBluetooth.conectaDispositivo();
                    }

                    Log.d(AppUtil.getTag(), "Conectando endereco fixo");

                    // Same steps as the manual dialog: saved with an empty host name, list
                    // refreshed, and the MAC remembered for prefilling the dialog.
                    mDispositivosRegistrados.adicionaDispositivo("", barcodeValue.substring(32),
                            barcodeValue.substring(25, 31));
                    mDispositivosRegistrados.gravaDispositivosRegistrados();
                    mAdapterListaDispositivos.notifyDataSetChanged();
                    mac = barcodeValue.substring(32);
                }
            }
        }
    }

    /**
     * Forwards the Uri to the listener only when one is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Callback a host can implement to receive a Uri from onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}

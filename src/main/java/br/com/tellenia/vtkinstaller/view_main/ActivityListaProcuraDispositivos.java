/*
 * Lets the user scan for nearby Bluetooth devices, pick one, type its password and connect, then
 * returns the connected device to the caller as the activity result. onCreate registers a receiver
 * that fills the DispositivosBluetooth list as discovery reports devices, and the ListView adapter
 * draws that same list. A row click stores the address and name in the ConexaoBluetooth singleton
 * and asks for the password. ConexaoBluetooth then reports progress through mHandler, which shows
 * a connecting dialog, retries failed connections, and on success packs the result and finishes.
 * The static ringProgressDialog is shared by the scan dialog and the connecting dialog, so a
 * dismiss always closes whichever was stored last.
 */
package br.com.tellenia.vtkinstaller.view_main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.DispositivoBluetooth;
import br.com.tellenia.vtkinstaller.model.DispositivosBluetooth;
import br.com.tellenia.vtkinstaller.util.AppUtil;
import br.com.tellenia.vtkinstaller.util.ConexaoBluetooth;

import xdroid.toaster.Toaster;

@SuppressWarnings("deprecation")
public class ActivityListaProcuraDispositivos extends AppCompatActivity
{

    /**
     * Static default adapter used to start and cancel discovery and by the receiver's finished
     * check; onDestroy tests it for null before using it.
     */
    private static final BluetoothAdapter mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
    private ListView mDispListView;
    private ConexaoBluetooth mConexaoBluetooth;
    private AdapterListaProcuraDispositivos mDispAdapter;
    private DispositivosBluetooth mDispositivosProcura;
    /**
     * Static context set in onCreate; the scan dialog and the handler's connecting dialog are both
     * built on it.
     */
    private static Context context;
    /**
     * Last password typed, prefilled into the next prompt so a retry after a failure need not
     * retype it.
     */
    private String mSenha="";

    private static ProgressDialog ringProgressDialog;

    /**
     * True only between procuraDispositivos and the end or cancel of that scan, so the receiver
     * dismisses the scan dialog for a scan this screen started.
     */
    private boolean discovering = false;
    /**
     * Automatic reconnects left after a non-password failure; reset to 3 on each password OK, so a
     * failing device gets the first attempt plus up to three retries.
     */
    private int mQtdeTentativas=0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_lista_procura_disp);
    context=this;
    // initInstance must run before getInstance, and the handler is set next so that connection
    // events from the singleton reach this screen.
    ConexaoBluetooth.initInstance();

    mConexaoBluetooth=ConexaoBluetooth.getInstance();
    mConexaoBluetooth.setHandler(mHandler);
    // Register the BroadcastReceiver
    getIntent();
    // The receiver must be registered before the first scan, which the performClick at the end of
    // onCreate starts.
    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

    this.registerReceiver(mReceiver, filter); // Don't forget to unregister during onDestroy

    // Shared with the adapter below; the receiver adds to it and the scan button clears it, each
    // followed by notifyDataSetChanged so the rows match.
    mDispositivosProcura=new DispositivosBluetooth(context);

    mDispListView=(ListView)findViewById(R.id.lista_disp_procura);
    // Create an adapter for the ListView
    mDispAdapter=new AdapterListaProcuraDispositivos(this,mDispositivosProcura,R.layout.activity_linha_lista_procura_dispositivos);
    // Set the ListView's adapter
    mDispListView.setAdapter(mDispAdapter);

    mDispListView.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            // The tag is the DispositivoBluetooth copy that
            // AdapterListaProcuraDispositivos.getView attached to this row.
            final DispositivoBluetooth item = (DispositivoBluetooth)view.getTag();
            // Do something in response to the click
            Log.d(AppUtil.getTag(), "Passou no Conecta item="+item.getEndereco()+" nome="+item.getHostName());

                // Address and name go into the singleton before the prompt, because
                // conectaDispositivo and handler case 4 read them from there.
                mConexaoBluetooth.setEndereco(item.getEndereco());
                mConexaoBluetooth.setHostName(item.getHostName());
                //Prompt password
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityListaProcuraDispositivos.this);
                builder.setTitle("Digite a senha do dispositivo");
                final EditText input = new EditText(ActivityListaProcuraDispositivos.this);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                input.setText(mSenha);
                builder.setView(input);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        mConexaoBluetooth.setSenha(input.getText().toString());
                        Log.d(AppUtil.getTag(),"Retornou a senha");
                        mSenha=input.getText().toString();
                        // Each new password starts with a fresh budget of three retries.
                        mQtdeTentativas=3;
                        // With Bluetooth off only a toast is shown and no connection is started.
                        if ( !mConexaoBluetooth.getBluetoothAdapter().isEnabled() )
                        {
                            Log.d(AppUtil.getTag(),"Bluetooth não está ligado");
                            Toaster.toastLong("Bluetooth não está ligado");
                        }
                        else
                        {
                            mConexaoBluetooth.conectaDispositivo();
                        }

                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog dl=builder.create();
                // Opens the keyboard together with the dialog so the password can be typed at
                // once.
                dl.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                dl.show();

            }
            }
    );

    Button btProcuraDispositivos=(Button)findViewById(R.id.button_scan);
    btProcuraDispositivos.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final ProgressDialog pd = new ProgressDialog(context);
                    pd.setMessage("Procurando dispositivos ...");
                    pd.setTitle("Por favor aguarde");

                    // Cancel stops a running scan and clears discovering before dismissing, so the
                    // finished broadcast that the cancel produces finds discovering false and
                    // leaves the dialog alone.
                    pd.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mConexaoBluetooth.getBluetoothAdapter().isDiscovering())
                            {
                                mConexaoBluetooth.getBluetoothAdapter().cancelDiscovery();
                                Log.d(AppUtil.getTag(),"Cancelou o discovery");
                                discovering = false;
                            }
                            dialog.dismiss();
                        }
                    });

                    // Back cannot close the dialog; only Cancel or the end of the scan closes it.
                    pd.setCancelable(false);
                    // The list is emptied before the scan so it only shows devices found by this
                    // scan.
                    mDispositivosProcura.limpaDispositivos();
                    mDispAdapter.notifyDataSetChanged();

                    pd.show();
                    ringProgressDialog=pd;

                    procuraDispositivos();
                }
            }
    );

    // Runs the scan handler once so scanning starts as soon as the screen opens.
    btProcuraDispositivos.performClick();
    }

    /**
     * Cancels any scan in progress, starts a new one and marks it as ours; the scan dialog must
     * already be stored in ringProgressDialog, since the receiver dismisses that field when the
     * scan ends.
     */
    public void procuraDispositivos() {
        Log.d(AppUtil.getTag(), "Procurando");
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        mBluetoothAdapter.startDiscovery();
        discovering = true;
    }

    // Create a BroadcastReceiver for ACTION_FOUND
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        String action = intent.getAction();
        // When discovery finds a device
        if (BluetoothDevice.ACTION_FOUND.equals(action))
        {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Add the name and address to the list shown in the ListView
            Log.d(AppUtil.getTag(),device.getName() + " - " + device.getAddress());
            // Found devices get an empty password; the typed one is set on the singleton only when
            // connecting. The name can be null, which the adapter's icon check allows for.
            mDispositivosProcura.adicionaDispositivo(device.getName(),device.getAddress(),"");
            mDispAdapter.notifyDataSetChanged();
        }
        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
        {
            Log.d(AppUtil.getTag(),"Terminou discovery");
            // Finish events after a cancel, from a discovery not started here, or from one
            // cancelled while ours still runs, leave the dialog alone.
            if (discovering && !mBluetoothAdapter.isDiscovering()) 
            {
                // Clearing the flag makes further finish events do nothing until the next scan.
                discovering = false;
                if(ringProgressDialog!=null)
                    ringProgressDialog.dismiss();
            }
        }
        }
    };

    //Lida com a comunicação do bluetooth via Handler
    private final Handler mHandler=new Handler()
    {
    public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case 5: //Erro na conexão: tenta de novo enquanto houver tentativas
                //Dismiss the progresspopup
                ringProgressDialog.dismiss();
                // The error text arrives as a String in msg.obj. A wrong password is never
                // retried; other errors retry while retries remain, e.g. starting at 3 the
                // failures leave 2, 1, 0, and the fourth failure shows "Erro na conexão".
                if ( ((String)msg.obj).equals("SENHA ERRADA") )
                {
                    Toaster.toastLong("Erro na Senha");
                } else
                {
                    if (mQtdeTentativas > 0)
                    {
                        Log.d(AppUtil.getTag(),"Tentando de novo = "+mQtdeTentativas);
                        if ( !mConexaoBluetooth.getBluetoothAdapter().isEnabled() )
                        {
                            Log.d(AppUtil.getTag(),"Bluetooth não está ligado");
                            Toaster.toastLong("Bluetooth não está ligado");
                        } else
                        {
                            mConexaoBluetooth.conectaDispositivo();
                        }

                        // The count drops even when Bluetooth is off, so that case uses up a retry
                        // without an attempt.
                        mQtdeTentativas--;
                    }
                    else
                    {
                        Toaster.toastLong("Erro na conexão");
                    }
                }

                break;
            case 3: //Iniciando a conexão
                Log.d(AppUtil.getTag(),"chegou!!!");
                // Replaces the shared dialog field, so the dismiss in cases 5, 4 and 1 closes this
                // connecting dialog rather than the scan one.
                ringProgressDialog = ProgressDialog.show(context, "Por favor Aguarde", "Conectando...", true);
                Log.d(AppUtil.getTag(),"Iniciando conexao - Lista disp");
                break;
            case 4: //Conectado: devolve o dispositivo e fecha a tela
                ringProgressDialog.dismiss();
                DispositivoBluetooth dispositivoBluetooth=new DispositivoBluetooth();
                dispositivoBluetooth.setEndereco(mConexaoBluetooth.getEndereco());
                dispositivoBluetooth.setSenha(mConexaoBluetooth.getSenha());
                dispositivoBluetooth.setHostName(mConexaoBluetooth.getHostName());
                Intent intent = new Intent();
                intent.putExtra("DispositivoBluetooth",dispositivoBluetooth);
                // The connection state becomes the result code and the device with address,
                // password and host name goes in the "DispositivoBluetooth" extra; the link is
                // closed before finish, so the caller gets the details, not an open connection.
                setResult(mConexaoBluetooth.getEstado(),intent);
                mConexaoBluetooth.desconectaBluetooth();
                finish();
                break;
            case 1:
                // Connection-dropped event: only closes any open progress dialog.
                Log.d(AppUtil.getTag(),"Passou no conexão caiu MSGBT_CONEXAO_CAIU2");

                if(ringProgressDialog!=null)
                {
                    ringProgressDialog.dismiss();
                }
                break;
        }
        }
    };

    //Fecha a conexão bluetooth e desregistra o broadcast
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (mBluetoothAdapter != null)
        {
            // Stops any scan still running and closes the serial link; the receiver is then
            // unregistered, matching its registration in onCreate.
            mBluetoothAdapter.cancelDiscovery();
            mConexaoBluetooth.disconectaSPP();
        }

        // Unregister broadcast listeners
        unregisterReceiver(mReceiver);
    }


}

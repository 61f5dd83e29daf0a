/*
 * Shows one installer order item in an editable form, saves it, and manages the Bluetooth link to
 * its device. onCreate loads the item passed in the launching intent and copies it into the
 * fields. gravaItem copies the fields back into that same object and saves it, and most buttons
 * call it first. Connecting either opens the device search screen, when no MAC is stored, or
 * connects directly through the shared ConexaoBluetooth instance, whose outcome arrives as
 * messages on mHandler. onActivityResult merges back what the search, device control and barcode
 * screens return, and each merge ends in a save.
 */
package br.com.tellenia.vtkinstaller.view_controla_order;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.barcode.BarcodeCaptureActivity;
import br.com.tellenia.vtkinstaller.model.InstallerOrder;
import br.com.tellenia.vtkinstaller.model.InstallerOrderItem;
import br.com.tellenia.vtkinstaller.model.InstallerOrders;
import br.com.tellenia.vtkinstaller.util.AppUtil;
import br.com.tellenia.vtkinstaller.util.ConexaoBluetooth;
import br.com.tellenia.vtkinstaller.util.Globais;
import br.com.tellenia.vtkinstaller.view_controla_dispositivo.ActivityControlaDispositivo;
import br.com.tellenia.vtkinstaller.view_main.ActivityListaProcuraDispositivos;

import xdroid.toaster.Toaster;

/**
 * The form fields, mInstallerOrderItem and the ConexaoBluetooth singleton are the shared state.
 * Each save path first brings the item and the fields into agreement, then persists the item.
 */
public class ActivityDetalheOrderItem extends AppCompatActivity {

    /**
     * Request codes passed to startActivityForResult so onActivityResult can tell which screen
     * returned.
     */
    private static final int TELA_PROCURA_DISPOSITIVOS = 1, TELA_CONTROLA_DISPOSITIVOS = 2, TELA_FOTOS = 3, TELA_BARCODE = 4;
    private Button btnConectar, btnGravaItem;
    private ProgressDialog ringProgressDialog;
    /**
     * Reconnect attempts left after a failed connection. conectaBluetooth sets it to 3 and case 5
     * lowers it by one for each retry.
     */
    private int mQtdeTentativas = 0;
    private ConexaoBluetooth mConexaoBluetooth;
    private EditText edtOrderDetDeviceCode, edtOrderDetDeviceModel, edtOrderDetVehicleMark, edtOrderDetVehicleModel, edtOrderDetVehicleChassi, edtOrderDetVehicleRenavam, edtOrderDetVehicle, edtOrderDetVehicleCode, edtOrderDetVehicleColor, edtOrderDetDevBTMac, edtOrderDetDevBTPassword;
    private InstallerOrderItem mInstallerOrderItem;
    private Context context;

    /**
     * Created during activity construction on the UI thread, so its cases can show dialogs, change
     * views and start activities. It receives messages from the Bluetooth connection and the 99
     * message posted by onActivityResult.
     */
    final private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 3:
                    // Indeterminate progress dialog held in a field so that case 4 or case 5 can
                    // dismiss it later.
                    ringProgressDialog = ProgressDialog.show(context, "Por favor Aguarde", "Conectando...", true);
                    break;
                case 2:
                    Toaster.toastLong((String) msg.obj);
                    break;
                // On success the item is handed to the device control screen, which returns to
                // onActivityResult under TELA_CONTROLA_DISPOSITIVOS.
                case 4:  //conectou perfeitamente
                    if (ringProgressDialog!=null) ringProgressDialog.dismiss();
                    Log.d(AppUtil.getTag(),"Conectou com sucesso!!!!");
                    Intent it = new Intent(context, ActivityControlaDispositivo.class);
                    it.putExtra("InstallerOrderItem", mInstallerOrderItem);
                    Log.d(AppUtil.getTag(),"antes do call Atividade configuracao");
                    startActivityForResult(it, TELA_CONTROLA_DISPOSITIVOS);
                    // Cleared after the launch call, which only queues the new screen. Any device
                    // code found in Globais on return was therefore set by that screen.
                    Globais.getInstance().setDevice_code("");
                    Log.d(AppUtil.getTag(),"depois do call Atividade configuracao");

                    break;
                case 5: //não conectou, o socket está fechado
                    if (ringProgressDialog!=null) ringProgressDialog.dismiss();
                    // msg.obj must be a String here. A failure with this exact text gets a
                    // password error and no retry.
                    if (((String)msg.obj).equals("SENHA ERRADA")) { //não conectou pois tem a senha errada
                        Toaster.toastLong("Erro na Senha");
                    } else {
                        // Trace: conectaBluetooth sets 3. The failures bring it from 3 to 2, 2 to
                        // 1 and 1 to 0, each one retrying, so there are up to four attempts before
                        // "Erro na conexão". If the adapter is off, the count still drops but no
                        // retry is made.
                        if (mQtdeTentativas >0) { //tentando reconectar?
                            Log.d(AppUtil.getTag(),"Tentando de novo = "+mQtdeTentativas);
                            if (!mConexaoBluetooth.getBluetoothAdapter().isEnabled()) {
                                Log.d(AppUtil.getTag(),"Bluetooth não está ligado");
                                Toaster.toastLong("Bluetooth não está ligado");
                            } else { //tentar conectar novamente
                                mConexaoBluetooth.conectaDispositivo();
                            }
                            mQtdeTentativas--;  //acerta a quantidade de tentativas
                        } else {
                            Toaster.toastLong("Erro na conexão");
                        }
                    }
                    break;

                case 99:
                    // Posted by onActivityResult after a successful search. It reruns the connect
                    // button, which now finds a stored MAC and connects directly.
                    ActivityDetalheOrderItem.this.btnConectar.performClick();
                    break;

            }

        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalhe_order_item);
        context = this;
        // The instance is initialised before it is fetched, and this activity's handler is
        // registered so connection events reach mHandler.
        ConexaoBluetooth.initInstance();
        mConexaoBluetooth = ConexaoBluetooth.getInstance();
        mConexaoBluetooth.setHandler(mHandler);

        // The launcher must put a serializable InstallerOrderItem under this key. The next line
        // dereferences it without a check.
        mInstallerOrderItem = (InstallerOrderItem) getIntent().getSerializableExtra("InstallerOrderItem");  //recebe a ordem selecionada

        Log.d(AppUtil.getTag(),"Inst=="+mInstallerOrderItem.getIdinstallerorder());

        edtOrderDetDeviceCode = (EditText) findViewById(R.id.edtOrderDetDeviceCode);
        edtOrderDetDeviceCode.setText(mInstallerOrderItem.getDevice_code());
        edtOrderDetVehicle = (EditText) findViewById(R.id.edtHoraInicioTesteIgnicao);
        edtOrderDetVehicle.setText(mInstallerOrderItem.getVehicle());
        edtOrderDetVehicleCode = (EditText) findViewById(R.id.edtHoraFimTesteIgnicao);
        edtOrderDetVehicleCode.setText(mInstallerOrderItem.getVehicle_code());

        edtOrderDetVehicleColor = (EditText) findViewById(R.id.edtResultadoTesteIgnicao);
        edtOrderDetVehicleColor.setText(mInstallerOrderItem.getVehicle_color());

        edtOrderDetDeviceCode = (EditText) findViewById(R.id.edtOrderDetDeviceCode);
        edtOrderDetDeviceCode.setText(mInstallerOrderItem.getDevice_code());

        edtOrderDetDeviceModel = (EditText) findViewById(R.id.edtOrderDetDeviceModel);
        edtOrderDetDeviceModel.setText(mInstallerOrderItem.getDevice_model());

        edtOrderDetVehicleMark = (EditText) findViewById(R.id.edtHoraFimTesteBloqueio);
        edtOrderDetVehicleMark.setText(mInstallerOrderItem.getVehicle_mark());

        edtOrderDetVehicleModel  = (EditText) findViewById(R.id.edtHoraInicioTesteBloqueio);
        edtOrderDetVehicleModel.setText(mInstallerOrderItem.getVehicle_model());

        edtOrderDetVehicleChassi  = (EditText) findViewById(R.id.edtResultadoTesteBloqueio);
        edtOrderDetVehicleChassi.setText(mInstallerOrderItem.getVehicle_chassi());

        edtOrderDetVehicleRenavam  = (EditText) findViewById(R.id.edtOrderDetVehicleRenavam);
        edtOrderDetVehicleRenavam.setText(mInstallerOrderItem.getVehicle_renavam());

        edtOrderDetDevBTMac  = (EditText) findViewById(R.id.edtOrderDetDevBTMac);
        edtOrderDetDevBTMac.setText(mInstallerOrderItem.getBluetooth_mac());

        edtOrderDetDevBTPassword  = (EditText) findViewById(R.id.edtResultadoTesteCelular);
        edtOrderDetDevBTPassword.setText(mInstallerOrderItem.getBluetooth_password());

        FloatingActionButton btnHelp = (FloatingActionButton) findViewById(R.id.btnItemDetalheHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtil.chamaHelp(context,4);   //help do item de configuracao (dentro do orderitem)
            }
        });

        Button btnBarcode = (Button) findViewById(R.id.btnBarcode);
        btnBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("UseFlash", false);

                startActivityForResult(intent, TELA_BARCODE); //call activity para rodar

            }
        });

        btnConectar = (Button) findViewById(R.id.btnConectaItem);   //funcao do Bluetooth
        btnConectar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the form first, so a MAC typed by hand is in the item before the check
                // below.
                gravaItem(); //somente para garantir, antes de ir conectar no device
                //se ainda não foi conectado e não tem o endereço no banco de dados ainda
                if (mInstallerOrderItem.getBluetooth_mac()==null || mInstallerOrderItem.getBluetooth_mac().equals("")) {
                    Intent it = new Intent(context, ActivityListaProcuraDispositivos.class);  //abre a tela de conexão
                    Log.d(AppUtil.getTag(),"antes do call Atividade procura");
                    startActivityForResult(it, TELA_PROCURA_DISPOSITIVOS);
                    Log.d(AppUtil.getTag(),"depois do call Atividade procura");
                } else {
                    //tenta conectar no dispositivo com o endereço anteriormente registrado
                    mConexaoBluetooth.setInstallerOrderItem(mInstallerOrderItem);
                    conectaBluetooth();
                }
            }
        });

        Button btnFotos = (Button) findViewById(R.id.btnFotos);
        btnFotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The photos screen receives the item as serialized here, so unsaved edits are
                // written first.
                gravaItem(); //somente para garantir, antes de ir para as fotos
                Intent it = new Intent(context, ActivityFotosOrderItem.class);  //abre a tela de Fotos
                it.putExtra("InstallerOrderItem", mInstallerOrderItem);
                startActivityForResult(it, TELA_FOTOS);
            }
        });

        Button btnLimpaDev = (Button) findViewById(R.id.btnLimpaDev);
        btnLimpaDev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the device code, MAC and password together, then saves through the save
                // button's listener.
                edtOrderDetDeviceCode.setText("");
                edtOrderDetDevBTMac.setText("");
                edtOrderDetDevBTPassword.setText("");
                btnGravaItem.performClick();

            }
        });

        btnGravaItem = (Button) findViewById(R.id.btnGravaItem);
        btnGravaItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gravaItem();
            }
        });

        // The parent order is fetched by the item's order id. Its status decides below whether the
        // screen is editable.
        InstallerOrder mInstallerOrder = InstallerOrders.getOrderPeloId(context, mInstallerOrderItem.getIdinstallerorder(), null);

        //Habilita ou desabilita os componentes da tela dependendo do status da ordem
        ViewGroup layout = (ViewGroup) findViewById(R.id.layout_detalhe_order_item);
        // Components are enabled only when the status equals "S"; any other value leaves the form
        // read-only.
        layout.setEnabled(mInstallerOrder.getStatus().equals("S"));
        AppUtil.habilitaComponentes (layout, mInstallerOrder.getStatus().equals("S"));
        // Applied after habilitaComponentes so the device model stays disabled even when the rest
        // of the form is enabled.
        edtOrderDetDeviceModel.setEnabled(false); //o modelo do dispositivo não é editável

    } //oncreate

    /**
     * Copies all eleven fields into mInstallerOrderItem, then saves it. A null result means
     * success; any other string is shown as an error. The item keeps the form values either way.
     */
    private void gravaItem() { //transfere os dados do form para dentro do registro

        mInstallerOrderItem.setBluetooth_mac(edtOrderDetDevBTMac.getText().toString());
        mInstallerOrderItem.setBluetooth_password(edtOrderDetDevBTPassword.getText().toString());
        mInstallerOrderItem.setVehicle_code(edtOrderDetVehicleCode.getText().toString());
        mInstallerOrderItem.setDevice_model(edtOrderDetDeviceModel.getText().toString());
        mInstallerOrderItem.setDevice_code(edtOrderDetDeviceCode.getText().toString());
        mInstallerOrderItem.setVehicle(edtOrderDetVehicle.getText().toString());
        mInstallerOrderItem.setVehicle_chassi(edtOrderDetVehicleChassi.getText().toString());
        mInstallerOrderItem.setVehicle_color(edtOrderDetVehicleColor.getText().toString());
        mInstallerOrderItem.setVehicle_mark(edtOrderDetVehicleMark.getText().toString());
        mInstallerOrderItem.setVehicle_model(edtOrderDetVehicleModel.getText().toString());
        mInstallerOrderItem.setVehicle_renavam(edtOrderDetVehicleRenavam.getText().toString());
        String retornoGravacao = InstallerOrders.gravaInstallerOrderItem(mInstallerOrderItem, context);
        if (retornoGravacao!=null) {
            AppUtil.mostraErro("Erro ao gravar item", retornoGravacao, context);
        }
    }

    /**
     * Only starts a connection when the adapter is on. Otherwise it shows a toast and leaves the
     * retry count as it was.
     */
    private void conectaBluetooth() {
        if (!mConexaoBluetooth.getBluetoothAdapter().isEnabled()) {
            Log.d(AppUtil.getTag(),"Bluetooth não está ligado");
            Toaster.toastLong("Bluetooth não está ligado");
        } else {
            mConexaoBluetooth.setEndereco(mInstallerOrderItem.getBluetooth_mac());
            mConexaoBluetooth.setSenha(mInstallerOrderItem.getBluetooth_password());
            // The count is reset on every fresh connect, so earlier failures do not use up new
            // attempts.
            mQtdeTentativas = 3; //define a quantidade de tentativas de reconexão
            // Registered again here because another screen may have set a different handler on the
            // shared connection.
            mConexaoBluetooth.setHandler(mHandler);
            mConexaoBluetooth.conectaDispositivo();

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  //recebe o retorno das atividades chamadas com StartActivityResult
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(AppUtil.getTag(),"Retornou da atividade de procura requestCode="+requestCode+" ResultCode="+resultCode);
        // The search screen returns the connection state; only STATE_CONNECTED starts the
        // save-and-reconnect path.
        if (requestCode==TELA_PROCURA_DISPOSITIVOS && resultCode==ConexaoBluetooth.STATE_CONNECTED) { //retornou da outra atividade
            // Closes the link the search screen left open, so that the delayed reconnect below
            // starts a fresh connection.
            mConexaoBluetooth.disconectaSPP();
            // Copies the address, password and IMEI found by the search into the item and the form
            // before the reconnect.
            verificaAlteracoesItem();
            new Thread (new Runnable() {
                @Override
                public void run() {
                    try {
                        // The one-second wait runs on a background thread so the UI thread stays
                        // free. The click itself is sent to mHandler because views must be used on
                        // the UI thread.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Message msg = new Message();
                    msg.what=99;
                    mHandler.sendMessage(msg);
                }
            }).start();

        }

        // Runs whatever the result code is, so the socket is closed on every return from the
        // control screen.
        if (requestCode==TELA_CONTROLA_DISPOSITIVOS) {  //retornou da tela de controle de dispositivo
            String idDeviceAux = mInstallerOrderItem.getDevice_code();
            String idDeviceGlobais = Globais.getInstance().getDevice_code();
            // The device code is taken from Globais only when the item had none and the control
            // screen left one. An existing code is never overwritten here.
            if (idDeviceAux.equals("") && !idDeviceGlobais.equals("")) { //encontrou uma nova informação de IMEI
                Log.d(AppUtil.getTag(),"Retornou com IMEI="+Globais.getInstance().getDevice_code());
                mInstallerOrderItem.setDevice_code(Globais.getInstance().getDevice_code());
                edtOrderDetDeviceCode.setText(mInstallerOrderItem.getDevice_code());
                Globais.getInstance().setDevice_code(""); //limpa a variável global
                btnGravaItem.performClick();
            }
            mConexaoBluetooth.disconectaSPP(); //fecha o socket
        }

        if (requestCode==TELA_BARCODE) {
            if (data!=null) {
                String retorno = data.getStringExtra("Barcode");
                Log.d(AppUtil.getTag(),data.getStringExtra("Barcode"));
                Log.d(AppUtil.getTag(),"Retornou do codigo de barras="+retorno);
                // A 15-character scan is treated as a device code alone. When it differs from the
                // field, the MAC and password are cleared, because they belonged to the old
                // device.
                if (retorno.length() == 15) {   //essa parte quando está recebendo somente o valor do IMEI
                    if (!edtOrderDetDeviceCode.getText().toString().equals(retorno)) { //é algo diferente do que estava antes na tela
                        edtOrderDetDeviceCode.setText(retorno);
                        edtOrderDetDevBTMac.setText("");
                        edtOrderDetDevBTPassword.setText("");
                        btnGravaItem.performClick();
                    }
                } else if (retorno.length() == 49) {
                    // A 49-character scan is split by position: characters 0–14 become the device
                    // code, 25–30 the six-character password, and 32–48 the 17-character MAC.
                    edtOrderDetDeviceCode.setText(retorno.substring(0,15));
                    edtOrderDetDevBTPassword.setText(retorno.substring(25,31));
                    edtOrderDetDevBTMac.setText(retorno.substring(32));
                    btnGravaItem.performClick();
                }
            }
        }
    }

    //recebe as alterações realizadas do bluetooth
    private void verificaAlteracoesItem() {
        // Saves when any of the item's MAC, password or device code is null, or when any of them
        // differs from the connection's address, password or IMEI. Otherwise nothing is written.
        if (mInstallerOrderItem.getBluetooth_mac()==null || mInstallerOrderItem.getBluetooth_password()==null || mInstallerOrderItem.getDevice_code()==null || !mInstallerOrderItem.getBluetooth_mac().equals(mConexaoBluetooth.getEndereco()) || !mInstallerOrderItem.getBluetooth_password().equals(mConexaoBluetooth.getSenha()) || !mInstallerOrderItem.getDevice_code().equals(ConexaoBluetooth.getImeiDevice())) {
            //gravar, pois existem alterações
            String idDeviceAnterior = mInstallerOrderItem.getIddevice();
            // The item takes the connection's values before saving, and the old iddevice is kept
            // so it can be restored if the save fails.
            mInstallerOrderItem.setBluetooth_mac(mConexaoBluetooth.getEndereco());
            mInstallerOrderItem.setBluetooth_password(mConexaoBluetooth.getSenha());
            Log.d(AppUtil.getTag(),"Retornou o IMEI="+ConexaoBluetooth.getImeiDevice());
            // An empty IMEI from the connection keeps the existing device code. A different one
            // replaces it and also clears iddevice, since that id belonged to the old code.
            if (!ConexaoBluetooth.getImeiDevice().equals("")) {
                if (!ConexaoBluetooth.getImeiDevice().equals(mInstallerOrderItem.getDevice_code()))
                    mInstallerOrderItem.setIddevice("");  //zera o id do dispositivo
                mInstallerOrderItem.setDevice_code(ConexaoBluetooth.getImeiDevice());
            }
            String retorno = InstallerOrders.gravaInstallerOrderItem(mInstallerOrderItem, context);
            // A null result means the save worked. Otherwise the item is rolled back to the values
            // on screen and its former device id, so the record and the form stay in step.
            if (retorno != null) {
                mInstallerOrderItem.setBluetooth_mac(edtOrderDetDevBTMac.getText().toString());
                mInstallerOrderItem.setBluetooth_password(edtOrderDetDevBTPassword.getText().toString());
                mInstallerOrderItem.setDevice_code(edtOrderDetDeviceCode.getText().toString());
                mInstallerOrderItem.setIddevice(idDeviceAnterior);
                AppUtil.mostraErro("Erro na gravação da ordem", retorno, context);
            } else {
                // After a successful save, the fields show what was stored, so a later gravaItem
                // call from the form does not undo these values.
                edtOrderDetDevBTMac.setText(mConexaoBluetooth.getEndereco());
                edtOrderDetDevBTPassword.setText(mConexaoBluetooth.getSenha());
                edtOrderDetDeviceCode.setText(mInstallerOrderItem.getDevice_code());
            }
        }
    }
}

/*
 * Registration-code confirmation screen: the confirm and resend buttons show a progress dialog and
 * call the shared WebServiceVelotrack instance, and the replies come back as messages to mHandler,
 * which onCreate registers as that service's confirm handler. On message 3 the saved Installer
 * gets status "C", ActivityMain starts, a message 3 goes to the register handler so
 * ActivityRegister finishes, and this screen finishes too. Messages 2 and 4 close the dialog and
 * toast the text carried in msg.obj, and message 1 only closes the dialog. The register handler
 * must already be set, which ActivityRegister does in its onCreate before this screen can open.
 */
package br.com.tellenia.vtkinstaller.view_register;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.Installer;
import br.com.tellenia.vtkinstaller.util.AppUtil;
import br.com.tellenia.vtkinstaller.util.WebServiceVelotrack;
import br.com.tellenia.vtkinstaller.view_main.ActivityMain;

import xdroid.toaster.Toaster;

public class ActivityConfirm extends AppCompatActivity {
    private ProgressDialog ringProgressDialog;
    private WebServiceVelotrack mWebServiceVelotrack;
    private Context context;
    private Installer mInstaller;


    /**
     * Built while the activity is constructed on the UI thread, so it runs there. For codes 2, 3
     * and 4, msg.obj is cast to String, so the sender must put a String there.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    mInstaller.setStatus("C");
                    mInstaller.gravaPreferencias(context);
                    Intent intent1 = new Intent(context, ActivityMain.class);
                    Log.d(AppUtil.getTag(), "antes do call Atividade configuracao");
                    Toaster.toastLong((String) msg.obj);
                    // The dialog is null if a reply arrives before either button was ever pressed.
                    if (ringProgressDialog != null)
                        ringProgressDialog.dismiss();
                    // "Inicial" = true is handed to ActivityMain with the new screen.
                    intent1.putExtra("Inicial", true);
                    startActivity(intent1);
                    // ask the registration activity to close itself
                    Message msg1 = new Message();
                    msg1.what=3;
                    // ActivityRegister's handler handles what 3 by calling finish(), so the
                    // registration screen underneath closes as well.
                    mWebServiceVelotrack.getRegisterHandler().sendMessage(msg1);
                    Log.d(AppUtil.getTag(), "Enviou mensagem para o registro fechar!!");
                    finish();
                    break;

                case 2:
                    if (ringProgressDialog != null)
                        ringProgressDialog.dismiss();
                    // toast the message
                    Toaster.toastLong((String) msg.obj);
                    break;
                // Code 1 ends the resend request: the dialog closes and nothing is shown to the
                // user.
                case 1:
                    if (ringProgressDialog != null)
                        ringProgressDialog.dismiss();
                    Log.d(AppUtil.getTag(), "Reenviou OK!!! Acredita??");
                    break;
                case 4:
                    if (ringProgressDialog != null)
                        ringProgressDialog.dismiss();
                    Toaster.toastLong((String) msg.obj);
                    break;

            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);
        mWebServiceVelotrack = WebServiceVelotrack.getInstance(this);
        // This must be set before any button press, or the service's replies have no handler to
        // reach this screen.
        mWebServiceVelotrack.setConfirmHandler(mHandler);
        context = this;
        // Loaded once. The phone, country code and app instance here are the ones FragmentRegister
        // and ActivityRegister saved before this screen opened.
        mInstaller = Installer.carregaPreferencias(context);
        Button btnConfirma= (Button) findViewById(R.id.btnConfirma);
        Button btnReenvia= (Button) findViewById(R.id.btnReenvia);
        final EditText edtConfirma = (EditText) findViewById(R.id.edtConfirma);

        btnConfirma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(AppUtil.getTag(), "Vai confirmar!!!!!!!!!!");

                // Kept in the field so mHandler can dismiss it. Each press replaces the reference
                // with a new dialog.
                ringProgressDialog = ProgressDialog.show(context,
                        "Por favor Aguarde", "Conectando...", true);
                // Argument order is phone, country code, typed code, app instance.
                mWebServiceVelotrack.confirm(mInstaller.getMobile_phone(),mInstaller.getCountry_code(),edtConfirma.getText().toString(),mInstaller.getApp_instance());

            }
        });

        btnReenvia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(AppUtil.getTag(), "Vai reenviar!!!!!!!!!!");

                ringProgressDialog = ProgressDialog.show(context,
                        "Por favor Aguarde", "Conectando...", true);
                // Resend takes app instance first, then phone and country code, which is a
                // different order from confirm.
                mWebServiceVelotrack.reenviaCodigoConfirmacao(mInstaller.getApp_instance(),mInstaller.getMobile_phone(),mInstaller.getCountry_code());

            }
        });

    }


}

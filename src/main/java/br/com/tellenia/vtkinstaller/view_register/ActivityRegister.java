/*
 * Hosts the registration fragments in Container1 and receives the web service's registration
 * replies. onCreate takes the shared WebServiceVelotrack, sets mHandler as its register handler,
 * starts GCM registration and shows FragmentRegister. That fragment calls the service through the
 * getters here. A reply of 1 carries the server's installer as a JSONObject, which is merged with
 * the form fields into the saved Installer (status "N") before ActivityConfirm starts with request
 * code 1. A reply of 2 toasts an error, and 3, sent by ActivityConfirm, closes this screen.
 */
package br.com.tellenia.vtkinstaller.view_register;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.EditText;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.Installer;
import br.com.tellenia.vtkinstaller.util.AppUtil;
import br.com.tellenia.vtkinstaller.util.GCMClientManager;
import br.com.tellenia.vtkinstaller.util.WebServiceVelotrack;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONObject;

import xdroid.toaster.Toaster;

public class ActivityRegister extends AppCompatActivity {
    private ProgressDialog ringProgressDialog;
    /**
     * Passed to GCMClientManager as the sender id.
     */
    private String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
    private WebServiceVelotrack mWebServiceVelotrack;
    private Context context;


    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The stored installer is loaded first, so only idinstaller and
                    // profile_picture are taken from the server's JSON. Every other field comes
                    // from the saved preferences or the form.
                    Installer instalador = Installer.carregaPreferencias(context);
                    // These lookups search the activity's whole view tree, so they find the fields
                    // inside FragmentRegister while it is attached under Container1.
                    EditText edtMobilePhone = (EditText) findViewById(R.id.edtMobilePhone);
                    EditText edtName = (EditText) findViewById(R.id.edtName);
                    EditText edtEmail = (EditText) findViewById(R.id.edtEmail);
                    Intent intent = new Intent(context, ActivityConfirm.class);
                    Log.d(AppUtil.getTag(), "antes do call Atividade configuracao");
                    Toaster.toastLong("Registro OK!!!");
                    if (ringProgressDialog != null)
                        ringProgressDialog.dismiss();
                    JSONObject jInstaller = (JSONObject) msg.obj;
                    ObjectMapper mapper = new ObjectMapper();
                    Installer installer;
                    // A parse failure is only printed. The form values below are still saved and
                    // the confirm screen still opens.
                    try {
                        installer = mapper.readValue(jInstaller.toString(), Installer.class);
                        instalador.setIdinstaller(installer.getIdinstaller());
                        instalador.setProfile_picture(installer.getProfile_picture());
                        instalador.gravaPreferencias(context);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The form's phone, email and name override what was stored, and status "N" is
                    // saved with them.
                    instalador.setMobile_phone(edtMobilePhone.getText().toString());
                    instalador.setEmail(edtEmail.getText().toString());
                    instalador.setName(edtName.getText().toString());
                    instalador.setStatus("N");
                    instalador.gravaPreferencias(context);
                    // Request code 1 matches the first case in onActivityResult.
                    startActivityForResult(intent, 1);
                    break;
                case 2:
                    if (ringProgressDialog != null)
                        ringProgressDialog.dismiss();
                    // toast the message
                    Toaster.toastLong((String) msg.obj);
                    break;
                // Sent by ActivityConfirm after a successful confirmation.
                case 3:
                    Log.d(AppUtil.getTag(), "Chegou no fechar do Registro!!");
                    finish();
                    break;
            }

        }
    };

    public WebServiceVelotrack getWebServiceVelotrack() {
        return mWebServiceVelotrack;
    }

    public ProgressDialog getRingProgressDialog() {
        return ringProgressDialog;
    }

    public Context getContext() {
        return context;
    }

    public void setRingProgressDialog(ProgressDialog ringProgressDialog) {
        this.ringProgressDialog = ringProgressDialog;
    }

    /**
     * Called from onCreate, and again by FragmentRegister when no app instance is saved. Success
     * only logs the registration id, and failure shows a toast before the default handling.
     */
    public void registraGCM(){
        final GCMClientManager pushClientManager = new GCMClientManager(this, PROJECT_NUMBER);
        pushClientManager.registerIfNeeded(new GCMClientManager.RegistrationCompletedHandler() {
            @Override
            public void onSuccess(String registrationId, boolean isNewRegistration) {
                Log.d("Registration id", registrationId);
            }

            @Override
            public void onFailure(String ex) {
                Log.d(AppUtil.getTag(), "Erro no registro GCM");

                Toaster.toastLong("Problema ao conectar ao servidor para realizar o registro da App. Verifique a conexão internet e tente novamente.");
                super.onFailure(ex);


            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebServiceVelotrack = WebServiceVelotrack.getInstance(this);
        // The handler is registered before the form exists, so any reply to a register call
        // reaches this activity.
        mWebServiceVelotrack.setRegisterHandler(mHandler);
        context = this;
        registraGCM();
        Log.d(AppUtil.getTag(), "Registrou?????");
        setContentView(R.layout.activity_register);
        Fragment fragmentRegister = new FragmentRegister();
        FragmentManager fm;
        FragmentTransaction fragmentTransaction;
        fm = getSupportFragmentManager();
        // The add runs immediately through executePendingTransactions, so the tag lookup below
        // finds the fragment. The second transaction then replaces Container1's content with that
        // same instance under the same tag.
        fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.add(R.id.Container1, fragmentRegister, "fragmentRegister");
        fragmentTransaction.commit();
        fm.executePendingTransactions();
        Fragment fragmentRegisterA = getSupportFragmentManager().findFragmentByTag("fragmentRegister");
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.Container1, fragmentRegisterA, "fragmentRegister");
        fragmentTransaction.commit();
    }

    /**
     * Same add-then-replace pattern for FragmentPais. Nothing is pushed to the back stack, so Back
     * doesn't return to the form from here.
     */
    public void getFragmentPais() {
        Fragment fragmentPais = new FragmentPais();
        FragmentManager fm;
        FragmentTransaction fragmentTransaction;
        fm = getSupportFragmentManager();
        fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.add(R.id.Container1, fragmentPais, "fragmentPais");
        fragmentTransaction.commit();
        fm.executePendingTransactions();
        Fragment fragmentpais = getSupportFragmentManager().findFragmentByTag("fragmentPais");
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.Container1, fragmentpais, "fragmentPais");
        fragmentTransaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        Log.d(AppUtil.getTag(), "Retornou da atividade de confirmacao=" + requestCode + " res=" + resultCode + " reqcode=" + requestCode);
        // Each request code is only logged, and no result data is read.
        switch (requestCode) {
            case 1:
                Log.d(AppUtil.getTag(), "Retornou da confirmacao");

                break;
            case 2:
                Log.d(AppUtil.getTag(), "Retornou do 2");

                break;
            case 3:
                Log.d(AppUtil.getTag(), "Retornou do 3");

                break;

        }

    }

    /**
     * Called by AdapterPais after a country is picked. The country list leaves the back stack, so
     * the form comes back and a later Back doesn't add the form a second time.
     */
    public void getRegisterFrag() {
        getSupportFragmentManager().popBackStack();
    }
}

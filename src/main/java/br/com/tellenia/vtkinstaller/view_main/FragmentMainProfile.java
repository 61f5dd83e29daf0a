/*
 * Shows and edits the installer's profile, loaded from preferences into mInstaller, which acts as
 * the working copy. onCreateView builds the view once and registers mHandler with the shared web
 * service. onStart copies mInstaller into the fields each time the fragment starts. Tapping the
 * photo first saves the typed text into mInstaller and then starts a photo intent;
 * onActivityResult reads the new picture from the Photo preferences. The save button copies the
 * fields, shows a progress dialog and asks the web service held by ActivityMain to save. mHandler
 * then writes the installer to preferences on success or shows a toast on failure.
 */
package br.com.tellenia.vtkinstaller.view_main;

import android.app.ProgressDialog;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.Installer;
import br.com.tellenia.vtkinstaller.model.Photo;
import br.com.tellenia.vtkinstaller.util.AppUtil;
import br.com.tellenia.vtkinstaller.util.ConexaoBluetooth;
import br.com.tellenia.vtkinstaller.util.WebServiceVelotrack;

import xdroid.toaster.Toaster;

public class FragmentMainProfile extends Fragment {

    // Identificador de solicitação de fotografia
    private static final int REQUEST_FOTO = 1;

    /**
     * Cached root view. Setup runs only while it is null, so later onCreateView calls return the
     * same wired view.
     */
    private View mViewFragement;

    private EditText edtName;
    private EditText edtMobilePhone;
    private EditText edtEmail;
    private TextView txtCodigoRegistro;
    private TextView txtSenhaRegistro;
    private ImageView imageView;
    /**
     * Holds the edits until they are sent. Text typed into the fields reaches it only through the
     * photo or save listeners.
     */
    private Installer mInstaller;

    private Context context;
    private ActivityMain mActivityMain;
    private OnFragmentInteractionListener mListener;

    private WebServiceVelotrack mWebServiceVelotrack;
    private ProgressDialog ringProgressDialog;

    /**
     * what 1 writes mInstaller to local preferences only after the web service reports success.
     * what 2 shows the String in obj. Both cases close the progress dialog if one exists.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (ringProgressDialog!=null){
                        ringProgressDialog.dismiss();
                    }
                    mInstaller.gravaPreferencias(context);
                    break;
                case 2:
                    if (ringProgressDialog!=null){
                        ringProgressDialog.dismiss();
                    }
                    Toaster.toastLong((String)msg.obj);
                    break;
            }
        }
    };

    /**
     * Ignores both parameters and sets no arguments.
     */
    public static FragmentMainProfile newInstance(String param1, String param2) {
        FragmentMainProfile fragment = new FragmentMainProfile();
        return fragment;
    }

    public FragmentMainProfile() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs after onCreateView has set the fields and again on every restart, including the return
     * from the photo intent. It overwrites the fields with mInstaller, so text not yet copied into
     * mInstaller is lost.
     */
    @Override
    public void onStart(){
        super.onStart();
        // copia todos os dados do mInstaller para os TextEdit
        edtMobilePhone.setText(mInstaller.getMobile_phone());
        edtName.setText(mInstaller.getName());
        edtEmail.setText(mInstaller.getEmail());
        txtCodigoRegistro.setText(mInstaller.getIdinstaller());
        // Keeps the characters of the MD5 value from index 28 to the end.
        txtSenhaRegistro.setText(ConexaoBluetooth.getMD5(mInstaller.getApp_instance()).substring(28));
        edtEmail.setText(mInstaller.getEmail());
        // Treats both null and an empty string as "no photo".
        if (mInstaller.getProfile_picture()!=null && !mInstaller.getProfile_picture().equalsIgnoreCase("")){
            // The stored picture is Base64 text. If decodeByteArray cannot read the bytes it
            // returns null, and setImageBitmap(null) leaves the view empty.
            byte[] b = Base64.decode(mInstaller.getProfile_picture(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
            imageView.setImageBitmap(bitmap);
        } else {
            Log.d(AppUtil.getTag(), "Sem foto.");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(AppUtil.getTag(), "Iniciou profile!!!!!");

        if (mViewFragement == null ) {
            context = getActivity();
            // The cast requires the host to be ActivityMain, because the save button later calls
            // its getWebServiceVelotrack.
            mActivityMain = ((ActivityMain) getActivity());
            mViewFragement = inflater.inflate(R.layout.fragment_main_profile, container, false);

            mInstaller = Installer.carregaPreferencias(context);

            mWebServiceVelotrack = WebServiceVelotrack.getInstance(context);
            mWebServiceVelotrack.setProfileHandler(mHandler);

            edtName = (EditText)mViewFragement.findViewById(R.id.edtName);
            edtMobilePhone = (EditText)mViewFragement.findViewById(R.id.edtMobilePhone);
            edtEmail = (EditText)mViewFragement.findViewById(R.id.edtEmail);
            txtCodigoRegistro = (EditText)mViewFragement.findViewById(R.id.edtCodRegistro);
            txtSenhaRegistro = (EditText)mViewFragement.findViewById(R.id.edtSenhaRegistro);

            imageView = (ImageView)mViewFragement.findViewById(R.id.imgPhoto);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(AppUtil.getTag(),"Vai tirar a foto");
                    // The typed values are kept in mInstaller, which onStart shows again on the
                    // way back from the photo.
                    mInstaller.setEmail(edtEmail.getText().toString());
                    mInstaller.setName(edtName.getText().toString());
                    mInstaller.setMobile_phone(edtMobilePhone.getText().toString());
                    // The typed values were copied into mInstaller first because onStart refills
                    // the fields from it when the photo screen returns.
                    final Intent intent = AppUtil.intentFotografa(context, mInstaller.getProfile_picture(), true);
                    startActivityForResult(intent, REQUEST_FOTO);
                }
            });

            FloatingActionButton btnGravar = (FloatingActionButton)mViewFragement.findViewById(R.id.btnGravar);
            btnGravar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mInstaller.setEmail(edtEmail.getText().toString());
                    mInstaller.setName(edtName.getText().toString());
                    mInstaller.setMobile_phone(edtMobilePhone.getText().toString());
                    // The dialog stays open until mHandler receives what 1 or 2.
                    ringProgressDialog = ProgressDialog.show(context, "Por favor Aguarde", "Gravando as preferências...", true);
                    // grava os dados do installer
                    mActivityMain.getWebServiceVelotrack().gravaInstaller(mInstaller);
                }
            });

        }
        return mViewFragement;

    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Reacts only to REQUEST_FOTO with RESULT_OK. The picture is read from the Photo preferences
     * rather than the returned Intent, and a cancelled photo leaves the current one. The new
     * picture goes only into mInstaller and is stored after a successful save.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(AppUtil.getTag(), "Voltou intent");
        // Retorno da fotografia?
        if (requestCode == REQUEST_FOTO) {
            // Operação realizada com sucesso?
            if (resultCode == Activity.RESULT_OK) {
                Photo photo = Photo.carregaPreferencias(context);
                Log.d(AppUtil.getTag(), "Votou foto=" + photo.getPhoto().length());
                mInstaller.setProfile_picture(photo.getPhoto());
                byte[] b = Base64.decode(mInstaller.getProfile_picture(), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                imageView.setImageBitmap(bitmap);
            }
        }


    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}

/*
 * Registration form for phone, name, email and country, inside ActivityRegister. When it is
 * created it fills the country field: with no saved country code it looks up the device locale's
 * region through UtlPais and saves it if found, otherwise it shows the saved country. Tapping the
 * country field pushes FragmentPais onto the back stack. AdapterPais saves the choice and pops it,
 * and onResume shows the new country. The register button checks for an app instance and a known
 * country, saves the form with the matching area code, and calls the web service, whose reply goes
 * to ActivityRegister's handler.
 */
package br.com.tellenia.vtkinstaller.view_register;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.Installer;
import br.com.tellenia.vtkinstaller.util.AppUtil;
import br.com.tellenia.vtkinstaller.util.UtlPais;

import java.net.UnknownHostException;
import java.util.Locale;

import xdroid.toaster.Toaster;

public class FragmentRegister extends Fragment {

    private Button btnRegistra;
    ActivityRegister activityRegister;
    private EditText edtMobilePhone, edtName,edtEmail;
    private EditText edtPais;

    public EditText getEdtPais() {
        return edtPais;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        // The cast requires the host activity to be ActivityRegister.
        activityRegister = (ActivityRegister) getActivity();
        btnRegistra = (Button) view.findViewById(R.id.btnRegistra);
        edtMobilePhone = (EditText) view.findViewById(R.id.edtMobilePhone);
        edtName = (EditText) view.findViewById(R.id.edtName);
        edtEmail = (EditText) view.findViewById(R.id.edtEmail);
        edtPais = (EditText) view.findViewById(R.id.edtPais);
        int ind;
        Installer installer=Installer.carregaPreferencias(getContext());
        Log.d(AppUtil.getTag(), "criando fragreg countrycod="+installer.getCountry_code());
        if(installer.getCountry_code()==null  ){
            UtlPais.getInstance();
            // Uses the device's two-letter region, e.g. "BR" for a Brazil locale. A negative index
            // means UtlPais has no such code.
            ind = UtlPais.getIndCodigoPais(Locale.getDefault().getCountry());
            Log.d(AppUtil.getTag(), "Code nulo Countrycode locale="+Locale.getDefault().getCountry()+ " ind = "+ind);


            // If the region isn't found, nothing is saved and the field stays empty. The check in
            // the register button then asks the user to pick a country.
            if(ind >=0 ){
                UtlPais.getInstance();
                installer.setCountry_code(UtlPais.getCountryCodes()[ind]);
                installer.gravaPreferencias(getContext());
                edtPais.setText(UtlPais.getPais(ind));
            }
        }else{
            UtlPais.getInstance();
            ind = UtlPais.getIndCodigoPais( installer.getCountry_code());
            Log.d(AppUtil.getTag(), "Code nao nulo Countrycode="+installer.getCountry_code()+ "  ind="+ind);
            UtlPais.getInstance();
            edtPais.setText(UtlPais.getPais(ind));
        }

        edtPais.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment countryfrag = new FragmentPais();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(R.id.Container1, countryfrag);
                // The back-stack entry is what getRegisterFrag's popBackStack removes to bring
                // this form back after a pick.
                fragmentTransaction.addToBackStack("search");
                fragmentTransaction.commit();


            }
        });

        btnRegistra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloaded on every click, because the picker may have saved a different country
                // since the view was created.
                Installer installer = Installer.carregaPreferencias(getContext());
                // With no app instance the request can't be sent, so GCM registration is retried
                // and this click does nothing more.
                if((installer.getApp_instance() == null || installer.getApp_instance().isEmpty())) {
                    activityRegister.registraGCM();
                    Toaster.toastLong("Problema ao conectar ao servidor. Verifique a conexão internet e tente novamente.");
                    return;
                }
                // The area code comes from the chosen country, so one must be chosen first.
                if (UtlPais.getIndCodigoPais(installer.getCountry_code()) < 0) {
                    Toaster.toastLong("Escolha o país.");
                    return;
                }

                try {

                    Log.d(AppUtil.getTag(), "Vai registrar!!!!!!!!!!");
                    Log.d(AppUtil.getTag(), "Appinst="+installer.getApp_instance());
                    installer.setMobile_phone(edtMobilePhone.getText().toString() );
                    installer.setName(edtName.getText().toString() );
                    installer.setEmail(edtEmail.getText().toString() );
                    // The area code comes from the index of the saved country code. The check
                    // above guarantees that index is 0 or more here.
                    installer.setCountry_area_code(UtlPais.getCountryAreaCodes()[UtlPais.getIndCodigoPais( installer.getCountry_code())] );
                    installer.gravaPreferencias(getContext());
                    // Stored in the activity so its handler can dismiss the dialog when the reply
                    // comes back.
                    activityRegister.setRingProgressDialog(ProgressDialog.show(activityRegister.getContext(), "Por favor Aguarde", "Conectando...", true));
                    // Arguments are phone, name, email, country code, area code, app instance. The
                    // text is read again from the same fields just saved.
                    activityRegister.getWebServiceVelotrack().register(edtMobilePhone.getText().toString(), edtName.getText().toString(), edtEmail.getText().toString(),installer.getCountry_code(),UtlPais.getCountryAreaCodes()[UtlPais.getIndCodigoPais( installer.getCountry_code())],installer.getApp_instance());




                } catch (UnknownHostException e1) {
                    e1.printStackTrace();
                }
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs whenever the fragment resumes, e.g. after the picker is popped, and shows the
        // country that is saved now.
        Installer installer=Installer.carregaPreferencias(getContext());
        if(installer.getCountry_code()!= null){




            Log.d(AppUtil.getTag(), "codigo do installer no frag reg nao eh nulo = "+installer.getCountry_code());
            UtlPais.getInstance();
            edtPais.setText(UtlPais.getPais(UtlPais.getIndCodigoPais( installer.getCountry_code())));

        }
    }
}

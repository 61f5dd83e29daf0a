/*
 * Shows the block, cellphone and GPS results of the activity's shared InstallerTest record, each
 * as its status text in its own color, and saves the record through the activity when the button
 * is pressed. The labels are filled in onCreateView and again in onStart, so results changed while
 * another step was on screen appear when this one is shown again. Its handler, exposed by
 * getHandler, reacts only to what code 1, the lost-link case; any other code is ignored.
 */
package br.com.tellenia.vtkinstaller.view_teste_dispositivo;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.InstallerTest;
import br.com.tellenia.vtkinstaller.util.AppUtil;

import xdroid.toaster.Toaster;

public class FragmentTesteDispResultados extends Fragment {
    private ActivityTesteDispositivo mActivityTesteDispositivo;
    private OnFragmentInteractionListener mListener;
    private InstallerTest mInstallerTest;
    private ProgressDialog ringProgressDialog;
    private TextView edtResultadoBloqueio, edtResultadoCelular, edtResultadoGps;

    /**
     * Same lost-link handling as the start step: it dismisses the dialog if there is one, marks
     * the title as disconnected, toasts and asks the activity to show its dialog.
     */
    private final Handler mHandler = new Handler() { //manipulador de mensagem do bluetooth
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // MSGBT_CONEXAO_CAIU
                    Log.d(AppUtil.getTag(), "Passou no conexão caiu MSGBT_CONEXAO_CAIU");
                    if (ringProgressDialog != null)
                        ringProgressDialog.dismiss();
                    mActivityTesteDispositivo.setTitle("(DESCONECTADO)");
                    Toaster.toastLong("Conexao Caiu");
                    mActivityTesteDispositivo.mostraDialogoConexaoCaiu();
                    break;
            }
        }
    };

    public Handler getHandler() {
        return mHandler;
    }


    public FragmentTesteDispResultados() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_teste_disp_resultados, container, false);
        // The cast requires the host to be an ActivityTesteDispositivo; any other host throws
        // ClassCastException here.
        mActivityTesteDispositivo = (ActivityTesteDispositivo) getActivity();
        mInstallerTest = mActivityTesteDispositivo.getInstallerTest();

        // The three labels are kept as fields because onStart writes to them again after this view
        // is built.
        edtResultadoBloqueio = (TextView) view.findViewById(R.id.edtResultadoTesteBloqueio);
        edtResultadoCelular = (TextView) view.findViewById(R.id.edtResultadoTesteCelular);
        edtResultadoGps = (TextView) view.findViewById(R.id.edtResultadoTesteGps);

        // mostra na tela o resultado de cada teste
        edtResultadoBloqueio.setText(mActivityTesteDispositivo.getInstallerTest().getBlock_test_status_txt());
        edtResultadoCelular.setText(mActivityTesteDispositivo.getInstallerTest().getCellphone_test_status_txt());
        edtResultadoGps.setText(mActivityTesteDispositivo.getInstallerTest().getGps_test_status_txt());
        edtResultadoBloqueio.setTextColor(mActivityTesteDispositivo.getInstallerTest().getBlock_test_status_color());
        edtResultadoCelular.setTextColor(mActivityTesteDispositivo.getInstallerTest().getCellphone_test_status_color());
        edtResultadoGps.setTextColor(mActivityTesteDispositivo.getInstallerTest().getGps_test_status_color());

        Button btnGravaResultados = (Button) view.findViewById(R.id.btnGravaResultados);
        btnGravaResultados.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the activity's current record as it is; nothing here checks that each test
                // has run or passed.
                mActivityTesteDispositivo.gravaTeste();
            }
        });
        return view;
    }

    /**
     * onCreateView has already set the TextViews by now. The texts and their colors are refreshed.
     */
    @Override
    public void onStart() {
        super.onStart();
        // atualiza os dados quando mostra a tela
        edtResultadoBloqueio.setText(mActivityTesteDispositivo.getInstallerTest().getBlock_test_status_txt());
        edtResultadoCelular.setText(mActivityTesteDispositivo.getInstallerTest().getCellphone_test_status_txt());
        edtResultadoGps.setText(mActivityTesteDispositivo.getInstallerTest().getGps_test_status_txt());
        edtResultadoBloqueio.setTextColor(mActivityTesteDispositivo.getInstallerTest().getBlock_test_status_color());
        edtResultadoCelular.setTextColor(mActivityTesteDispositivo.getInstallerTest().getCellphone_test_status_color());
        edtResultadoGps.setTextColor(mActivityTesteDispositivo.getInstallerTest().getGps_test_status_color());
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}

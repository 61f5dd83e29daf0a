/*
 * Screen that starts an RPM calibration on the connected device. onCreate sets the layout and
 * toolbar, takes the shared ConexaoBluetooth, and wires up two buttons. The help button only
 * writes a debug log entry, and the start button sends a fixed AT command over Bluetooth.
 */
package br.com.tellenia.vtkinstaller.view_controla_dispositivo;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.util.ConexaoBluetooth;

public class ActivityCalibraRPM extends AppCompatActivity {

    private Context context;
    private ConexaoBluetooth mConexaoBluetooth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibra_rpm);

        context = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // instancia do mConexaoBluetooth
        ConexaoBluetooth.initInstance();
        // initInstance is called first, then getInstance returns the shared connection. It is
        // captured once here and used by the click handler below.
        mConexaoBluetooth = ConexaoBluetooth.getInstance();

        // ao clicar no botao de help apenas registra no log
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("Bluetooth", "Chama Help Calibra RPM");
            }
        });

        // ao clicar no botao inicia a calibragem enviando o comando ao dispositivo
        Button btnIniciaCalibragem = (Button) findViewById(R.id.btn_inicia_calibragem);
        btnIniciaCalibragem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same command string is sent on every press. Nothing here waits for or checks
                // a reply, so repeated taps send it repeatedly.
                mConexaoBluetooth.enviaMensagemBT("AT+CRWP=9,56");
            }
        });
    }

}

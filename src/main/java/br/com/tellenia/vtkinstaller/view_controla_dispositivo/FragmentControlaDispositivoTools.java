/*
 * Shows the device's live status (code and version, ignition, GPS, block state, server link) and
 * starts the map, device test, RPM calibration and photo screens. The first onCreateView builds
 * the view once and starts one ToolsRefreshThread. Each second that thread copies Globais values
 * into the widgets through runOnUiThread. While tab 0 is active and the fragment is resumed, it
 * also sends one of four status queries per second in rotation. The click handlers read the same
 * Globais singleton. onActivityResult re-registers the activity's handler with ConexaoBluetooth
 * and forwards a device-test result of 99 as message 1.
 */
package br.com.tellenia.vtkinstaller.view_controla_dispositivo;

import android.content.Intent;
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
import br.com.tellenia.vtkinstaller.util.AppUtil;
import br.com.tellenia.vtkinstaller.util.ConexaoBluetooth;
import br.com.tellenia.vtkinstaller.util.Globais;
import br.com.tellenia.vtkinstaller.view_controla_order.ActivityFotosOrderItem;
import br.com.tellenia.vtkinstaller.view_teste_dispositivo.ActivityTesteDispositivo;

public class FragmentControlaDispositivoTools extends Fragment {
    /**
     * Reset to false when the view is first built; this class never sets it to true.
     */
    private boolean mCarregou;

    public boolean getCarregou() {
        return mCarregou;
    }

    public void setCarregou(boolean carregou) {
        mCarregou = carregou;
    }

    private View mViewFragement;
    private ConexaoBluetooth mConexaoBluetooth;
    private Handler mHandler;
    private String mComando;
    private TextView mTxtToolsImei;


    private Button btnGPS;
    private Button btnIgnicao;
    private Button btnConectado;
    private Button btnSinalCelular;
    private Button btnSinalGps;
    private Button btnBloqueio;
    private Button btnMapa;
    private Button btnTesta;
    private Button btnFotos;
    private Button btnCalibraRpm;
    private Button btnCalibraOdometro;

    /**
     * One thread per view build. Because the view is cached, each fragment instance starts at most
     * one.
     */
    private ToolsRefreshThread mToolsRefreshThread;

    public View getViewFragement() {
        return mViewFragement;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(AppUtil.getTag(), "Create view fragmento porta!!!!!");

        // Runs once per instance. Later calls return the cached view without starting another
        // refresh thread.
        if (mViewFragement == null) {
            ConexaoBluetooth.initInstance();
            mConexaoBluetooth = ConexaoBluetooth.getInstance();
            mCarregou = false;

            // Inflate the layout for this fragment
            mViewFragement = inflater.inflate(R.layout.fragment_controla_dispositivo_tools, container, false);

            // Must be set before the refresh thread starts, and onActivityResult reuses it.
            mHandler = ((ActivityControlaDispositivo) getActivity()).getHandler();

            mTxtToolsImei = (TextView) mViewFragement.findViewById(R.id.txt_tools_imei);

            btnGPS = (Button) mViewFragement.findViewById(R.id.btn_tools_status_GPS);
            btnIgnicao = (Button) mViewFragement.findViewById(R.id.btn_tools_status_ignicao);
            btnConectado = (Button) mViewFragement.findViewById(R.id.btn_tools_status_servidor);
            btnBloqueio = (Button) mViewFragement.findViewById(R.id.btn_tools_status_bloqueio);

            btnBloqueio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(AppUtil.getTag(), "Passou no click bloqueio");
                    Globais globais = Globais.getInstance();
                    // Toggles the block state: if Globais reports 1, the last field sent is 0,
                    // otherwise 1. The button's text and colour change only on a later refresh
                    // tick, once Globais reflects the new state.
                    if (globais.getBlocked() == 1) {
                        mConexaoBluetooth.enviaMensagemBT("AT+CRWP=9,71,1,0");
                    } else {
                        mConexaoBluetooth.enviaMensagemBT("AT+CRWP=9,71,1,1");
                    }
                }
            });


            btnMapa = (Button) mViewFragement.findViewById(R.id.btn_tools_mapa);
            btnMapa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(AppUtil.getTag(), "Passou no click mapa");

                    // Runs on a worker thread because it can sleep up to 3 × 1.3 s waiting for the
                    // position reply.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // Pede ultimo gprmc
                            int count = 0;
                            Globais globais = Globais.getInstance();
                            // Up to three attempts. Each one clears GPRMC, sends the request,
                            // waits 1.3 s and checks for a reply. If all three stay empty, nothing
                            // happens.
                            while (count < 3) {
                                globais.setGPRMC("");
                                mConexaoBluetooth.enviaMensagemBT("AT+CRWP=9,53,54");
                                try {
                                    Thread.sleep(1300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                // Any non-empty reply ends the loop through the break below, even
                                // when its status is not A. In that case no map opens and there is
                                // no retry.
                                if (!globais.getGPRMC().equals("")) {
                                    Log.d(AppUtil.getTag(), "Pegou o gprmc loop=" + globais.getGPRMC());
                                    // Intent para chamar o mapa
                                    float latitude;
                                    float longitude;
                                    // Formato: $GPRMC,hora,status,lat,N/S,lon,E/W,...
                                    String[] tokens = globais.getGPRMC().split(",");
                                    for (int ii = 0; ii < tokens.length; ii++) {
                                        Log.d(AppUtil.getTag(), "token #" + ii + "  = " + tokens[ii]);
                                    }
                                    // In an NMEA RMC sentence, status A marks a valid fix. Any
                                    // other status opens no map.
                                    if (tokens[2].equals("A")) {
                                        latitude = Float.parseFloat(tokens[3]);
                                        int grau = (int) (latitude / 100.0f);
                                        // Converts ddmm.mmmm to decimal degrees. Example:
                                        // 2330.5000 gives grau 23 and 30.5 minutes, so 23 +
                                        // 30.5/60 = 23.5083.
                                        latitude = grau + (latitude - 100f * grau) / 60f;

                                        Log.d(AppUtil.getTag(), "Lat xxxx=" + latitude);
                                        longitude = Float.parseFloat(tokens[5]);
                                        grau = (int) (longitude / 100.0f);
                                        // Same conversion with three degree digits. Example:
                                        // 04638.0000 gives grau 46 and 38 minutes, so 46.6333.
                                        longitude = grau + (longitude - 100f * grau) / 60f;
                                        // Field 4 is N or S and field 6 is E or W.
                                        if (tokens[6].equals("W"))
                                            longitude = -longitude;
                                        // The sign is applied after conversion, so S with 23.5083
                                        // becomes -23.5083.
                                        if (tokens[4].equals("S"))
                                            latitude = -latitude;
                                        Log.d(AppUtil.getTag(), "Long xxxx=" + longitude);
                                        // Create a Uri from an intent string. Use the result to create an Intent.
                                        Uri gmmIntentUri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + "&z=18");

                                        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                        // Make the Intent explicit by setting the Google Maps package
                                        mapIntent.setPackage("com.google.android.apps.maps");
                                        // Example: -23.5083 and -46.6333 give
                                        // geo:-23.5083,-46.6333?q=-23.5083,-46.6333&z=18. The
                                        // package set on the intent restricts it to that one app.
                                        startActivity(mapIntent);

                                    }

                                    break;
                                }

                                count++;
                            }

                        }
                    }).start();
                }
            });


            // Started with the view. It stops only when an exception leaves its loop.
            mToolsRefreshThread = new ToolsRefreshThread();
            mToolsRefreshThread.start();

            // Botao que chama a activity de teste do dispositivo
            btnTesta = (Button) mViewFragement.findViewById(R.id.btn_tools_testa);
            btnTesta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(AppUtil.getTag(), "Passou no click testa");
                    Intent intent = new Intent(getContext(), ActivityTesteDispositivo.class);
                    intent.putExtra("InstallerOrderItem", ((ActivityControlaDispositivo) getActivity()).getInstallerOrderItem());
                    // Request code 2 is the one onActivityResult checks for a result of 99.
                    startActivityForResult(intent, 2);
                }
            });

            btnCalibraRpm = (Button) mViewFragement.findViewById(R.id.btn_tools_calibra_rpm);
            btnCalibraRpm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getContext(), ActivityCalibraRPM.class));
                }
            });

            btnFotos = (Button) mViewFragement.findViewById(R.id.btn_tools_fotos);
            btnFotos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(AppUtil.getTag(), "Passou no click fotos");
                    Globais globais = Globais.getInstance();
                    Intent intent = new Intent(getContext(), ActivityFotosOrderItem.class);
                    // With no order item on the host, the device code from Globais is passed under
                    // Imei; otherwise the order item itself is passed.
                    if (((ActivityControlaDispositivo) getActivity()).getInstallerOrderItem() == null) {
                        intent.putExtra("Imei", globais.getDevice_code());
                        Log.d(AppUtil.getTag(), "Code=" + Globais.getDevice_code());
                    } else {
                        Log.d(AppUtil.getTag(), "installer order item=" + ((ActivityControlaDispositivo) getActivity()).getInstallerOrderItem().getIdinstallerorderitem());
                        intent.putExtra("InstallerOrderItem", ((ActivityControlaDispositivo) getActivity()).getInstallerOrderItem());
                    }
                    // Request code 3 gets no special handling in onActivityResult beyond
                    // re-registering the handler.
                    startActivityForResult(intent, 3);
                }
            });


        } // Se viewfragment for nulo

        return mViewFragement;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Done on every return, whatever the request code, so Bluetooth messages go to this
        // activity's handler again.
        ConexaoBluetooth.setHandler(mHandler);

        if (requestCode == 2) {
            // Only a result of 99 from the device test is forwarded, as message 1 to the
            // activity's handler.
            if (resultCode == 99) {
                Message message = new Message();
                message.what = 1;
                mHandler.sendMessage(message);

            }
        }

    }


    private class ToolsRefreshThread extends Thread {

        /**
         * Tick counter. It is incremented at the top of each loop, so the first tick is 1, and it
         * drives the query rotation below.
         */
        private long count = 0;

        public ToolsRefreshThread() {
            Log.d(AppUtil.getTag(), "Iniciou a thread de refresh");
        }

        @Override
        public void run() {
            while (true) {
                count++;

                try {
                    Globais.getInstance();

                    // One-second tick; the status queries and screen updates below follow this
                    // rate.
                    sleep(1000);

                    // Widgets must be touched on the UI thread. Once the fragment is detached,
                    // getActivity() returns null, and the resulting exception ends the loop.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Globais g = Globais.getInstance();
                            mTxtToolsImei.setText(g.getDevice_code());
                            if (g.getDevice_version() != null) {
                                // Example: code 123 with version 2.1 shows "123 - Ver.2.1". With a
                                // null version only the code is shown.
                                mTxtToolsImei.setText(mTxtToolsImei.getText() + " - Ver." + g.getDevice_version());
                            }
                        }
                    });

                    // Faz o refresh das variaveis so quando a tab 0 esta ativa, e a tela a frente:
                    // under another screen (the device test) the replies would reach that screen.
                    if (((ActivityControlaDispositivo) getActivity()).getTabAtiva() == 0 && isResumed()) {
                        // Roda o HB
                        if (count > 1) {
                            // Called on every active tick from the second tick on.
                            mConexaoBluetooth.setCountHB(1);
                            // Exactly one of these four checks matches per tick. From count 2 the
                            // order is 9,53,50, then 9,53,60, then 9,53,97, then 9,54,8, so each
                            // query repeats every 4 seconds. Example: count 5 matches only (5+3)%4
                            // == 0.
                            if (count % 4 == 0) {
                                mConexaoBluetooth.enviaMensagemBT("AT+CRWP=9,53,97");
                                Log.d(AppUtil.getTag(), "Faz Refresh1");
                            }
                            if ((count + 1) % 4 == 0) {
                                mConexaoBluetooth.enviaMensagemBT("AT+CRWP=9,53,60");
                                Log.d(AppUtil.getTag(), "Faz Refresh2");
                            }
                            if ((count + 2) % 4 == 0) {
                                mConexaoBluetooth.enviaMensagemBT("AT+CRWP=9,53,50");
                                Log.d(AppUtil.getTag(), "Faz Refresh3");
                            }

                            if ((count + 3) % 4 == 0) {
                                mConexaoBluetooth.enviaMensagemBT("AT+CRWP=9,54,8");
                                Log.d(AppUtil.getTag(), "Faz Refresh4");
                            }
                        }
                    } // Se tab ativa é igual a zero

                    // Reads Globais after this tick's query, so a reply that has not arrived yet
                    // shows on a later tick.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Globais g = Globais.getInstance();


                            // A negative value leaves the button untouched, so it keeps its layout
                            // text until a real value arrives.
                            if (g.getIgnition() >= 0) {
                                if (g.getIgnition() == 1) {
                                    btnIgnicao.setText("Ignição Ligada");
                                    btnIgnicao.setBackgroundColor(0xff669900);
                                } else {
                                    btnIgnicao.setText("Ignição Desligada");
                                    btnIgnicao.setBackgroundColor(0xffcc0000);
                                }
                            }

                            if (g.getQtSat() >= 0) {
                                // Three or more satellites show as connected; 0 to 2 show as
                                // disconnected.
                                if (g.getQtSat() >= 3) {
                                    btnGPS.setText("GPS Conectado");
                                    btnGPS.setBackgroundColor(0xff669900);
                                } else {
                                    btnGPS.setText("GPS Desconectado");
                                    btnGPS.setBackgroundColor(0xffcc0000);
                                }
                            }

                            if (g.getBlocked() >= 0) {
                                // Only 0 shows green. Any other non-negative value shows as
                                // blocked.
                                if (g.getBlocked() == 0) {
                                    btnBloqueio.setText("Veículo Desbloqueado");
                                    btnBloqueio.setBackgroundColor(0xff669900);
                                } else {
                                    btnBloqueio.setText("Veículo Bloqueado");
                                    btnBloqueio.setBackgroundColor(0xffcc0000);
                                }
                            }

                            if (g.getServerConnected() >= 0) {
                                if (g.getServerConnected() == 1) {
                                    btnConectado.setText("Servidor Conectado");
                                    btnConectado.setBackgroundColor(0xff669900);
                                } else {
                                    btnConectado.setText("Servidor Desconectado");
                                    btnConectado.setBackgroundColor(0xffcc0000);
                                }
                            }
                        }
                    });


                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including a null activity after detach, ends the thread for
                    // good. The cached view means this instance never starts another one.
                    break;
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(AppUtil.getTag(), "onCreate fragmento!!!!!");
    }


}

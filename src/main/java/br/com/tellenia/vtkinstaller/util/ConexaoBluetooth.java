/*
 * Manages one Bluetooth RFCOMM link to a remote device. All link state sits in static fields
 * shared by every instance and reached through getInstance. conectaDispositivo resolves the
 * address and starts ConnectThread, which opens the socket; on success fazLoginSocket stores the
 * streams, sends the password and starts ConnectedThread to read replies. That reader answers an
 * authentication reply with a hashed value, moves the state to connected, starts HeartBeatBTThread
 * and forwards later data. Outcomes reach the UI as Message codes on the main handler and, when
 * set, the log handler, so setEndereco, setSenha and setHandler must come before
 * conectaDispositivo.
 */
package br.com.tellenia.vtkinstaller.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import br.com.tellenia.vtkinstaller.model.InstallerOrderItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Link state is static, so a second instance created with new still reads and changes the same
 * socket, streams, state and handlers; only mDevice and the heartbeat count belong to one
 * instance.
 */
public class ConexaoBluetooth {
    private static final String  NAME_SECURE = "BluetoothChatSecure";
    private static final UUID    MY_UUID     = UUID
                                               .fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final String  NAME_INSECURE = "BluetoothChatInsecure";
    /**
     * Service record UUID passed to createInsecureRfcommSocketToServiceRecord when ConnectThread
     * builds the socket.
     */
    private static final UUID MY_UUID_INSECURE = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Heartbeat tick counter, raised about once a second by HeartBeatBTThread. Nothing in this
     * class resets it between connections; only setCountHB does.
     */
    private long mCountHB = 0;

    public long getCountHB() {
        return mCountHB;
    }

    public void setCountHB(long countHB) {
        mCountHB = countHB;
    }

    public static boolean getConectado() {
        return conectado;
    }

    /**
     * Link states held in mEstado: NONE when idle or dropped, CONNECTING from the socket connect
     * until the device confirms the password, CONNECTED after that.
     */
    public static final int      STATE_NONE       = 0;
    public static final int      STATE_CONNECTING = 2;
    public static final int      STATE_CONNECTED  = 3;

    private static InstallerOrderItem mInstallerOrderItem     = null;
    private static Handler       mHandler         = null;
    private static Handler       mLogHandler      = null;
    private static ConexaoBluetooth instance          = null;
    /**
     * Read and written through the synchronized getEstado and setEstado by the connect, reader,
     * heartbeat and sending threads.
     */
    private static int           mEstado          = STATE_NONE;
    private static String        mHostName;
    private static String        mEndereco;
    private static String        mSenha;

    private static ConnectThread     mThreadConnect;
    private static ConnectedThread   mThreadConnected;
    private static HeartBeatBTThread mThreadHeartBeatBT;

    private static BluetoothSocket   mmSocket;
    private static InputStream      mmInStream;
    private static OutputStream     mmOutStream;
    private static BluetoothDevice mBluetoothDevice;

    /**
     * Set true only when the device confirms the password, and false on every failure, drop or
     * send attempt without a link.
     */
    private static boolean conectado = false;

    private static String dispositivoConectado = "";
    private static String mVersaoDispositivo;
    private static String mImeiDevice = "";

    /**
     * Taken once when the class loads; it is null on hardware without Bluetooth.
     */
    private static BluetoothAdapter mBluetoothAdapter =
            BluetoothAdapter.getDefaultAdapter();
    /**
     * Remote device resolved by conectaDispositivo and read by ConnectThread's constructor and the
     * reflection fallback.
     */
    BluetoothDevice mDevice;

    public static BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public static Handler getHandler() {
        return mHandler;
    }

    public static void setHandler(Handler mHandler) {
        ConexaoBluetooth.mHandler = mHandler;
    }

    public static String getVersaoDispositivo() {
        return mVersaoDispositivo;
    }

    public static void setVersaoDispositivo(String versaoDispositivo) {
        mVersaoDispositivo = versaoDispositivo;
    }

    public static String getImeiDevice() {
        return mImeiDevice;
    }

    public static void setImeiDevice(String imeiDevice) {
        mImeiDevice = imeiDevice;
    }

    /**
     * Lazily creates the shared instance and resets state, handler and flag; these are static
     * fields reached through the instance reference. Once an instance exists, it does nothing.
     */
    public static void initInstance()
    {
        if (instance == null)
        {
            instance = new ConexaoBluetooth();
            instance.mEstado        = STATE_NONE;
            instance.mHandler       = null;
            instance.conectado      = false;
            Log.d(AppUtil.getTag(), "Criou instancia Bluetooth");
        }
    }

    /**
     * Returns the MD5 of the string as 32 lowercase hex digits. The digest is read as a positive
     * BigInteger, whose hex form drops leading zeros, so the loop pads them back. Example: a
     * digest starting with byte 0x0a prints as 31 digits beginning "a", and one "0" is prepended.
     */
    public static String getMD5(String encTarget){
        MessageDigest mdEnc = null;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Exception while encrypting to md5");
            e.printStackTrace();
        }
        mdEnc.update(encTarget.getBytes(), 0, encTarget.length());
        String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
        while ( md5.length() < 32 ) {
            md5 = "0"+md5;
        }
        return md5;
    }

    public ConexaoBluetooth() {
    }

    /**
     * Without a reader thread (still connecting, or the reader already ended) the link is closed
     * directly.
     */
    public void desconectaBluetooth()
    {
        if (mThreadConnected != null)
            mThreadConnected.cancel();
        else
            disconectaSPP();
    }

    /**
     * Same lazy creation as initInstance, but it leaves the conectado flag as it is. Every caller
     * gets the one shared instance.
     */
    public static ConexaoBluetooth getInstance()
    {
        if (instance == null)
        {
            instance = new ConexaoBluetooth();
            instance.mEstado = STATE_NONE;
            instance.mHandler = null;
        }
        // Retorna a mesma instancia criada acima
        return instance;
    }

    public String getHostName() {
        return mHostName;
    }

    public void setHostName(String mHostName) {
        this.mHostName = mHostName;
    }

    public String getEndereco() {
        return mEndereco;
    }

    public void setEndereco(String mEndereco) {
        ConexaoBluetooth.mEndereco = mEndereco;
    }

    public String getSenha() {
        return mSenha;
    }

    public void setSenha(String mSenha) {
        ConexaoBluetooth.mSenha = mSenha;
    }

    public synchronized int getEstado() {
        return mEstado;
    }

    public synchronized void setEstado(int mEstado) {
        this.mEstado = mEstado;
    }

    /**
     * Closes input, output and socket in that order, ignoring close errors, and nulls each field
     * so that a later reader loop sees a null stream and stops. It always ends with state NONE,
     * even when nothing was open.
     */
    public void disconectaSPP()
    {
        if (mmInStream != null)
        {
            try { mmInStream.close (); } catch (Exception e) {}
            mmInStream = null;
        }
        if (mmOutStream != null)
        {
            try { mmOutStream.close (); } catch (Exception e) {}
            mmOutStream = null;
        }
        if (mmSocket != null)
        {
            try { mmSocket.close (); } catch (Exception e) {}
            mmSocket = null;
        }
        setEstado(STATE_NONE);
    }

    /**
     * Runs on the connect thread once the socket is connected. It needs a non-null socket. If the
     * streams cannot be obtained they are stored as null, and the toString calls in the log lines
     * below then throw.
     */
    public void fazLoginSocket()
    {
        Log.d(AppUtil.getTag(),"SOCKET ENVIAR = " +
                getMmSocket().toString());
        InputStream     tmpIn   = null;
        OutputStream    tmpOut  = null;

        try
        {
            tmpIn   = getMmSocket().getInputStream();
            tmpOut  = getMmSocket().getOutputStream();
        }
        catch (IOException e)
        {
            Log.e(AppUtil.getTag(), "temp sockets not created", e);
        }

        // The streams go into the static fields that enviaSocket writes to and ConnectedThread
        // reads from.
        setMmInStream(tmpIn);
        setMmOutStream(tmpOut);

        Log.d(AppUtil.getTag(), "Guardou o socket " + this.getMmSocket().toString()
                + "  e as Streams : " + this.getMmOutStream().toString()
                + "  in=" + this.mmInStream.toString());

        Log.d(AppUtil.getTag(), "VAI ENVIAR MENSAGEM SOCKET STREAM=" + this.getMmOutStream().toString());
        // The password goes out one second later from its own thread, so the connect thread
        // returns at once. The state is still CONNECTING, so enviaMensagemBT's NONE check lets it
        // through. The reader starts only after the password is written.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Sent without the logging overload so the password is not written to the log
                ConexaoBluetooth.this.enviaMensagemBT("BTSENHA: " + ConexaoBluetooth.this.getSenha() + "\n", 0, "");
                Log.d(AppUtil.getTag(), "Guardou o socket " + ConexaoBluetooth.this.getMmSocket().toString()
                        + "  e as Streams : " + ConexaoBluetooth.this.getMmOutStream().toString()
                        + "  in=" + mmInStream.toString());
                mThreadConnected = new ConnectedThread();
                mThreadConnected.start();
            }
        }).start();
    }


    public InputStream getMmInStream() {
        return mmInStream;
    }

    public void setMmInStream(InputStream mmInStream) {
        ConexaoBluetooth.mmInStream = mmInStream;
    }

    public BluetoothSocket getMmSocket() {
        return mmSocket;
    }

    public void setMmSocket(BluetoothSocket mmSocket) {
        ConexaoBluetooth.mmSocket = mmSocket;
    }

    public OutputStream getMmOutStream() {
        return mmOutStream;
    }

    public void setMmOutStream(OutputStream mmOutStream) {
        ConexaoBluetooth.mmOutStream = mmOutStream;
    }

    // Para debug
    public void imprimeBuf(byte[] buffer, int tam)
    {
        int i = 0;
        String x = "";
        // Prints each byte as a signed decimal, so a byte 0xC3 appears as -61.
        for (i = 0;i < tam;i++)
            x += buffer[i] + " ";
        Log.d(AppUtil.getTag(), "ImprimeBuf=" + x);
    }

    /**
     * Posts a status code to the main handler. Codes used here: 1 connection dropped, 2 data
     * received, 3 connecting, 4 password accepted, 5 connect failed or password rejected, 8 send
     * without a link. mHandler is used without a null check, so setHandler must be called first.
     */
    public void enviaMensagemHandlerBT(int pWhat, Object pObj)
    {
        Message message = new Message();
        message.what = pWhat;
        message.obj = pObj;
        mHandler.sendMessage(message);
    }

    /**
     * Posts to the log handler only when one is set, and catches send failures. Codes used: 2
     * description of a sent command, 3 password result, 4 received data, 5 connection dropped.
     */
    public void enviaMensagemHandlerLog(int pWhat, Object pObj)
    {
        Message message = new Message();
        message.what = pWhat;
        message.obj = pObj;
        if (mLogHandler != null)
        {
            Log.d(AppUtil.getTag(), "Enviando para log handler=" + message);
            try {
                mLogHandler.sendMessage(message);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void setLogHandler(Handler pHandler)
    {
        mLogHandler = pHandler;
    }

    public void setInstallerOrderItem(InstallerOrderItem installerOrderItem)
    {
        this.mInstallerOrderItem = installerOrderItem;
    }

    public static InstallerOrderItem getInstallerOrderItem()
    {
        return mInstallerOrderItem;
    }

    /**
     * Replaces each LF (10) and CR (13) in the first bytes with a space, so the string built from
     * the buffer keeps its length. A line ending in CR LF therefore ends with two spaces, which
     * the password reply parsing skips.
     */
    private  void limpaBuffer(byte[] buffer, int bytes)
    {
        int i;
        for (i = 0;i < bytes;i++)
            if ((buffer[i] == 10) || (buffer[i] == 13))
                buffer[i] = ' ';
    }

    /**
     * Writes the whole array to the shared output stream. With no stream, or on an IOException, it
     * only logs, so callers get no signal that nothing was sent.
     */
    public void enviaSocket(byte[] buffer)
    {
        try
        {
            if (mmOutStream != null)
                mmOutStream.write(buffer);
            else
                Log.e(AppUtil.getTag(), "Exception during enviaSocket!!");
        }
        catch (IOException e)
        {
            Log.e(AppUtil.getTag(), "Exception during enviaSocket", e);
        }
    }


    /**
     * Used below Android 2.3.3, where createInsecureRfcommSocketToServiceRecord is not public API;
     * it calls createInsecureRfcommSocket through reflection on RFCOMM channel 1. With no device
     * it returns null.
     */
    private synchronized BluetoothSocket getInsecureRfcommSocketByReflection() throws Exception {
        if (mDevice == null) {
            return null;
        }
        Method m = mDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] {
                int.class
        });
        return (BluetoothSocket) m.invoke(mDevice, 1);
    }

    private class ConnectThread extends Thread
    {
        public ConnectThread()
        {
            // If socket creation fails, mmSocket is stored as null, and run reports the failure as
            // for a refused connect.
            BluetoothSocket tmp = null;

            if (mDevice != null) {
                Log.d(AppUtil.getTag(), "conctando no device = " + mDevice.getAddress() + "  -  " + mDevice.getName());
            }

            try {
                // GINGERBREAD_MR1 is API 10, where the insecure service record call was added to
                // the public API.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                    tmp = getInsecureRfcommSocketByReflection();
                } else {
                    tmp = mDevice.createInsecureRfcommSocketToServiceRecord(
                            MY_UUID_INSECURE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(AppUtil.getTag(), "Socket create() failed", e);

            }
            // The socket is stored even when null, replacing any socket from an earlier attempt.
            setMmSocket(tmp);
            Log.d(AppUtil.getTag(), "Guardou o mmsocket" + ConexaoBluetooth.this.getMmSocket() + " Device=" + mDevice);
        }

        /**
         * Runs the blocking connect. On success it hands over to fazLoginSocket on this same
         * thread.
         */
        public void run()
        {
            Log.i(AppUtil.getTag(), "BEGIN mConnectThread Socket");

            ConexaoBluetooth.this.setEstado(STATE_CONNECTING);
            // Discovery is stopped first, because an ongoing discovery slows the RFCOMM connect.
            mBluetoothAdapter.cancelDiscovery();

            try
            {
                Log.d(AppUtil.getTag(), "FAZENDO CONEXAO =-=-=-=-=-=-==-=-=-=");
                getMmSocket().connect();
            } catch (IOException | NullPointerException e)
            {
                e.printStackTrace();
                Log.d(AppUtil.getTag(), "NAO CONECTOU --------" + ConexaoBluetooth.this.getEstado());
                // Failure is reported only if the state is still CONNECTING, so a cancel that has
                // already set NONE gets no second "Nao conectou" message.
                if (ConexaoBluetooth.this.getEstado() == STATE_CONNECTING)
                {
                    ConexaoBluetooth.this.setEstado(STATE_NONE);
                    ConexaoBluetooth.this.disconectaSPP();
                    enviaMensagemHandlerBT(5, "Nao conectou!!");
                    conectado = false;
                }
                return;
            }
            synchronized (this)
            {
                mThreadConnect = null;
            }

            Log.d(AppUtil.getTag(), "Conectou");
            fazLoginSocket();
        }
    }

    /**
     * Runs while the state is CONNECTED and sends a heartbeat about once a minute; it ends by
     * itself when any path sets the state to something else.
     */
    private class HeartBeatBTThread extends Thread {

        public HeartBeatBTThread() {
            Log.d(AppUtil.getTag(), "Iniciou a thread de heartbeat");
        }

        public void run() {
            while (ConexaoBluetooth.this.getEstado() == STATE_CONNECTED) {
                // The counter is raised before the sleep and checked after it. Example: at 60 the
                // log at 30-tick steps is skipped, and after one second "HeartBeat=60" is sent if
                // the link is still connected.
                mCountHB++;
                if ((mCountHB % 30) == 0)
                    Log.d(AppUtil.getTag(), "thread de heartbeat antes do sleep c=" + mCountHB);
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (mCountHB % 60 == 0) {
                    if (ConexaoBluetooth.this.getEstado() == STATE_CONNECTED) {
                        Log.d(AppUtil.getTag(), "Enviado HeartBeat");
                        enviaMensagemBT("HeartBeat=" + mCountHB);
                    }
                }
            }
        }
    }

    public class ConnectedThread extends Thread
    {
        /**
         * Holds the 10 characters taken from the device's authentication reply, then the derived
         * answer sent back.
         */
        private String randomico;

        public ConnectedThread() {
            Log.d(AppUtil.getTag(), "create ConnectedThread  " +
                    " soc=" + mmInStream.toString());
        }

        /**
         * Loops on blocking reads until a failure, a rejected password or a missing stream ends
         * it. Each read is treated as one whole message, so a reply split across two reads is
         * parsed as two messages.
         */
        public void run()
        {
            Log.i(AppUtil.getTag(), "BEGIN mConnectedThread");
            // A read returning -1 (stream closed) makes buffer[-1] throw. That exception takes the
            // catch below and is handled as a dropped connection. A read takes at most 1023 bytes,
            // so the terminating 0 always fits.
            byte[] buffer = new byte[1024];
            String str;
            int i1 = 0;
            int bytes;

            // Keep listening to the InputStream while connected
            while (true)
            {
                try
                {
                    // Read from the InputStream
                    i1++;
                    Log.d(AppUtil.getTag(), "Vai ler o socket BT1=" + i1);
                    if (mmInStream == null)
                    {
                        Log.d(AppUtil.getTag(),"Conexao Caiuxxxxxx !!!!"+i1);
                        ConexaoBluetooth.this.setEstado(STATE_NONE);
                        enviaMensagemHandlerBT(1,"Conexao Caiux");
                        conectado = false;
                        enviaMensagemHandlerLog(5,"Conexao Caiu !!!x");
                        break;
                    } else
                    {
                        Log.d(AppUtil.getTag(), "Vai ler o socket BT=" + mmInStream.toString());
                        // Blocks until data arrives. It reads at most 1023 bytes, leaving room for
                        // the terminator written next.
                        bytes = mmInStream.read(buffer, 0, buffer.length - 1);
                        buffer[bytes] = 0;
                        imprimeBuf(buffer,bytes);
                        limpaBuffer(buffer, bytes);
                        imprimeBuf(buffer,bytes);
                        str = new String(buffer, 0, bytes, "UTF-8");
                        Log.d(AppUtil.getTag(), "Recebeu alguma coisa1= " + i1 + " tam=" + bytes);
                        imprimeBuf(buffer,bytes);
                        Log.d(AppUtil.getTag(), "Recebeu = "+ str);
                        Log.d(AppUtil.getTag(), "Recebeu alguma coisa2= " + i1 + "  estado="
                                + ConexaoBluetooth.this.getEstado() + " ee=" + STATE_CONNECTING);

                        // Before authentication only the device's answer to the password is
                        // expected. Any other text closes the link, and the next pass finds a null
                        // stream and reports a drop with code 1.
                        if (ConexaoBluetooth.this.getEstado() == STATE_CONNECTING)

                        {
                            if (str.length() >= 15 && str.substring(0, 15).equals("BT+AUTENTICADO:")) {
                                ConexaoBluetooth.this.setEstado(STATE_CONNECTED);
                                String versao;
                                Log.d(AppUtil.getTag(), "autenticado-c1=" + str.length() +
                                        "str ret=" + str);
                                // Reply layout is "BT+AUTENTICADO:" version "*" optional text and
                                // "/", then 10 characters and two trailing characters. Example:
                                // "BT+AUTENTICADO:V1*IM/0123456789" plus CR LF (33 chars after
                                // cleaning) gives version "V1", imei "IM" and value "0123456789".
                                // A reply without "*" makes indexOf return -1, and the substring
                                // throws into the drop path.
                                versao = str.substring(15, str.indexOf("*"));

                                Log.d(AppUtil.getTag(), "v=" + versao);

                                // Takes the 10 characters before the last two, which were the line
                                // ending before limpaBuffer turned them into spaces.
                                randomico = str.substring(str.length() - 12, str.length() - 2);

                                Log.d(AppUtil.getTag(), "r=" + randomico);

                                Log.d(AppUtil.getTag(), "Address1=" + ConexaoBluetooth.this.getEndereco()
                                        + "  estado=" + ConexaoBluetooth.this.getEstado() +
                                        " Versao=" + versao + "randomico entrada=" + randomico);
                                setVersaoDispositivo(versao);
                                enviaMensagemHandlerBT(4, "Conexao OK");
                                conectado = true;
                                enviaMensagemHandlerLog(3, "Conexao OK");
                                // Without "/" no imei is sent and the stored value is cleared, so
                                // an imei from an earlier connection does not remain.
                                if (str.indexOf("/") >= 0) {
                                    String imei = str.substring(str.indexOf("*") + 1, str.indexOf("/"));
                                    Log.d(AppUtil.getTag(), "btimei=" + imei);
                                    setImeiDevice(imei);
                                } else
                                    setImeiDevice("");

                                Log.d(AppUtil.getTag(), "r0=" + randomico);
                                // The answer is the first 10 hex digits of the MD5 of the value
                                // wrapped in fixed text, sent back as "BTCSENHA: " and the digits.
                                randomico = "oIbAfXbXx " + randomico + " xBxCx";
                                Log.d(AppUtil.getTag(), "r00=" + randomico);
                                randomico = getMD5(randomico);

                                Log.d(AppUtil.getTag(), "r2=" + randomico);

                                randomico = randomico.substring(0, 10);

                                Log.d(AppUtil.getTag(), "r3=" + randomico);
                                enviaMensagemBT("BTCSENHA: " + randomico);

                                // Started only after the state is CONNECTED, because its loop ends
                                // as soon as the state is anything else.
                                mThreadHeartBeatBT = new HeartBeatBTThread();
                                mThreadHeartBeatBT.start();
                            } else if (str.length() >= 8 && str.substring(0, 8).equals("BT+ERRO1")) {
                                ConexaoBluetooth.this.setEstado(STATE_NONE);
                                Log.d(AppUtil.getTag(), "Address100=" + ConexaoBluetooth.this.getEndereco()
                                        + "  estado=" + ConexaoBluetooth.this.getEstado());
                                // The device rejected the password. The link is closed and the
                                // loop ends.
                                disconectaSPP();
                                enviaMensagemHandlerBT(5, "SENHA ERRADA");
                                conectado = false;
                                enviaMensagemHandlerLog(3, "SENHA ERRADA");
                                break;
                            } else {
                                Log.d(AppUtil.getTag(), "Recebeu string inexperada fazendo conexao =|" + str + "|");
                                ConexaoBluetooth.this.setEstado(STATE_NONE);
                                disconectaSPP();
                            }
                        } else if (ConexaoBluetooth.this.getEstado() == STATE_CONNECTED) {
                            boolean envia = true;
                            enviaMensagemHandlerBT(2, str);
                            // Both prefix checks need more than 9 characters, so a bare
                            // "OK/PARAM/" still goes to the log handler.
                            if (str.length() > 9)
                                if (str.substring(0, 9).equals("OK/PARAM/"))
                                    envia = false;
                            if (str.length() > 9)
                                if (str.substring(0, 9).equals("OK/PORTA/"))
                                    envia = false;
                            // For "OK/PARAM/69/" the 15 characters at positions 12 to 26 are
                            // stored as the device code; a shorter reply is ignored. This reply is
                            // also kept from the log handler, because it starts with "OK/PARAM/".
                            if (str.length() >= 27) {
                                if (str.substring(0, 12).equals("OK/PARAM/69/")) {
                                    Globais.getInstance();
                                    Globais.setDevice_code(str.substring(12, 27));
                                    Log.d(AppUtil.getTag(), "Pegou imeix=" +
                                            Globais.getDevice_code());
                                }
                            }

                            if (envia) {
                                // Strips a leading "+RET:" so the log handler gets only the
                                // payload; a message of exactly "+RET:" is passed on as it is.
                                if (str.length() > 5)
                                    if (str.substring(0, 5).equals("+RET:")) {
                                        str = str.substring(5, str.length());
                                    }

                                Log.d(AppUtil.getTag(), "Enviando mensagem para aba de detalhes = " + str);
                                enviaMensagemHandlerLog(4, str);
                            }
                        }
                    }
                } catch (Exception e)
                {
                    // Any exception, including a failed read after cancel closes the socket or the
                    // -1 read noted above, is reported as a dropped connection on both handlers.
                    Log.e(AppUtil.getTag(), "Conexao Caiu !!!!", e);
                    ConexaoBluetooth.this.setEstado(STATE_NONE);
                    try
                    {
                        disconectaSPP();
                    }
                    catch (Exception e2)
                    {
                        Log.e(AppUtil.getTag(), "caiu 2");
                    }
                    enviaMensagemHandlerBT(1,"Conexao Caiu");
                    conectado = false;
                    enviaMensagemHandlerLog(5,"Conexao Caiu !!!");
                    break;
                }
            }
            // Clears the static reference so that desconectaBluetooth closes the link directly
            // when no reader is running.
            synchronized (this)
            {
                mThreadConnected = null;
            }
        }

        /* Call this from the main activity to shutdown the connection */
        public void cancel()
        {
            // Closing the socket makes the blocked read in run fail, so run then reports a drop
            // and ends. The heartbeat loop ends because the state is now NONE.
            disconectaSPP();
            synchronized (this)
            {
                mThreadConnected   = null;
                mThreadConnect     = null;
                mThreadHeartBeatBT = null;
            }
        }
    }

    /**
     * Synchronized on the shared instance, so writes from the heartbeat, the reader and UI calls
     * do not interleave. tipoLog 2 also sends descricao to the log handler as code 2; other values
     * only write.
     */
    public synchronized void enviaMensagemBT(String message, int tipoLog, String descricao) {
        // Sending in state NONE writes nothing and posts code 8, so callers can check for a link
        // by sending.
        if (this.getEstado() == STATE_NONE)
        {
            enviaMensagemHandlerBT(8, "Sem Conexao");
            conectado = false;
        }
        else {
            // Check that there's actually something to send
            if (message.length() > 0) {
                // Encoded with the platform default charset; an empty message is skipped without
                // notice.
                byte[] send = message.getBytes();
                enviaSocket(send);
                if (tipoLog == 2) {
                    Log.d(AppUtil.getTag(), "chegou no envia mensBt= " + message + "  hand" + mLogHandler);
                    if (mLogHandler != null) {
                        enviaMensagemHandlerLog(2, descricao);
                    }
                }
            }
        }
    }

    /**
     * Logs the full message before sending, so it must not be used for secrets; fazLoginSocket
     * calls the three-argument form for the password.
     */
    public synchronized void enviaMensagemBT(String message) {
        Log.d(AppUtil.getTag(), "--> Enviando para BT=" + message);
        enviaMensagemBT(message, 0, "");
    }

    /**
     * Starts an attempt asynchronously; the result arrives later as handler code 4 on success or 5
     * on failure.
     */
    public void conectaDispositivo() {
        //Conecta Device
        try {
            this.mDevice = mBluetoothAdapter.getRemoteDevice(getEndereco());
        } catch (Exception e) {
            // getRemoteDevice rejects an address with lowercase hex letters, so a second try uses
            // the uppercase form; if that fails too, the exception reaches the caller.
            this.mDevice = mBluetoothAdapter.getRemoteDevice(getEndereco().toUpperCase());
        }

        Log.d(AppUtil.getTag(), "Entrou no conecta end===" + getEndereco());
        enviaMensagemHandlerBT(3,"Iniciando Conexao");
        conectado = false;
        mThreadConnect = new ConnectThread();
        mThreadConnect.start();
    }
}

/*
 * Stand-in for a vehicle tracker (a device, not available here), played on Robolectric's Bluetooth
 * shadows. It answers discovery, accepts the app's RFCOMM socket, logs in with its password and
 * challenge (commands are answered only once the app answered the challenge right) and answers
 * each command from its own state: parameters, ports (8 = block), signal, satellites and the test
 * commands. Any other address does not answer: connect() fails.
 * Runs where its shadows Adaptador and Socket are in @Config(shadows = ...).
 */
package br.com.tellenia.vtkinstaller.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import br.com.tellenia.vtkinstaller.model.ParametroRAS;
import br.com.tellenia.vtkinstaller.model.ParametrosRAS;
import br.com.tellenia.vtkinstaller.util.ConexaoBluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class DispositivoRastreador {
    private static final List<DispositivoRastreador> LIGADOS = new CopyOnWriteArrayList<>();

    public final String mac;
    public final String nome;
    public final String senha;
    public final String versao;
    /** Empty: a device that leaves its IMEI out of the login answer. */
    public volatile String imei;
    /** The device's parameters and ports by id, as the device holds them. */
    public final Map<Integer, String> parametros = new ConcurrentHashMap<>();
    public final Map<Integer, String> portas = new ConcurrentHashMap<>();
    /** Signal quality answered to AT+CSQ. */
    public volatile int sinal = 22;
    public final String iccid = "89550311000012345678";
    /** Every command received, in order. */
    public final List<String> recebidos = new CopyOnWriteArrayList<>();

    private final SecureRandom random = new SecureRandom();
    private volatile boolean ligado;
    private volatile InputStream entrada;
    private volatile OutputStream saida;
    private String desafio;
    private volatile boolean autenticado;

    public DispositivoRastreador(String mac, String nome, String senha) {
        this.mac = mac;
        this.nome = nome;
        this.senha = senha;
        this.versao = "800X_1.23";
        this.imei = "359710041234567";
        // every parameter of its version starts with a plain value; the ones the app reads get
        // the device's real state
        ParametrosRAS tabela = new ParametrosRAS(versao);
        for (ParametroRAS parametro : tabela.getListaParametros()) {
            parametros.put(parametro.getId(), parametro.getTipo().startsWith("char") ? "" : "0");
        }
        parametros.put(0x45, imei);
        parametros.put(0x31, versao + ".0507");
        parametros.put(0x61, "1");
        parametros.put(0x3c, "1");
        parametros.put(0x32, "7");
        parametros.put(0x54, "9");
        parametros.put(0x34, "35");
        parametros.put(0x04, "zap.vivo.com.br");
        parametros.put(0x36, "$GPRMC,123519,A,3002.076,S,05113.062,W,000.0,000.0,171226,,,A*6A");
        portas.put(1, "1");
        portas.put(8, "0");
        portas.put(9, "0");
        portas.put(20, "12400");
    }

    /** Switched on: Bluetooth on in this process, found by discovery, answering its socket. */
    public DispositivoRastreador liga() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(ConexaoBluetooth.getBluetoothAdapter()).setEnabled(true);
        ligado = true;
        LIGADOS.add(this);
        Thread thread = new Thread(this::atende, "rastreador-" + mac);
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void desliga() throws IOException {
        ligado = false;
        LIGADOS.remove(this);
        derrubaLink();
    }

    public static void desligaTodos() throws IOException {
        for (DispositivoRastreador dispositivo : LIGADOS) {
            dispositivo.desliga();
        }
    }

    /** The link drops, as when the vehicle's power is cut. */
    public void derrubaLink() throws IOException {
        OutputStream atual = saida;
        entrada = null;
        saida = null;
        if (atual != null) {
            atual.close();
        }
    }

    private static DispositivoRastreador comEndereco(String endereco) {
        for (DispositivoRastreador dispositivo : LIGADOS) {
            if (dispositivo.mac.equalsIgnoreCase(endereco)) {
                return dispositivo;
            }
        }
        return null;
    }

    private synchronized void aceita(InputStream novaEntrada, OutputStream novaSaida) {
        autenticado = false;
        desafio = null;
        entrada = novaEntrada;
        saida = novaSaida;
    }

    /** One long-lived thread: polls what the app wrote (it writes from short-lived threads). */
    private void atende() {
        byte[] buffer = new byte[1024];
        while (ligado) {
            try {
                InputStream atual = entrada;
                if (atual != null && atual.available() > 0) {
                    int lidos = atual.read(buffer, 0, Math.min(buffer.length, atual.available()));
                    String texto = new String(buffer, 0, lidos, StandardCharsets.UTF_8);
                    for (String comando : texto.split("(?=AT\\+)|(?=BTC?SENHA)|(?=HeartBeat)")) {
                        if (!comando.trim().isEmpty()) {
                            responde(comando.trim());
                        }
                    }
                } else {
                    Thread.sleep(5);
                }
            } catch (IOException | InterruptedException e) {
                entrada = null;
            }
        }
    }

    private synchronized void responde(String comando) throws IOException, InterruptedException {
        recebidos.add(comando);
        if (comando.startsWith("BTSENHA:")) {
            if (!comando.substring(8).trim().equals(senha)) {
                envia("BT+ERRO1");
                return;
            }
            desafio = String.format("%010d", random.nextInt(Integer.MAX_VALUE));
            envia("BT+AUTENTICADO:" + versao + "*" + (imei.isEmpty() ? "" : imei + "/") + desafio + "\r\n");
        } else if (comando.startsWith("BTCSENHA:")) {
            String esperado = ConexaoBluetooth.getMD5("oIbAfXbXx " + desafio + " xBxCx").substring(0, 10);
            autenticado = comando.substring(9).trim().equals(esperado);
        } else if (comando.startsWith("HeartBeat") || !autenticado) {
            // commands are answered only after the challenge was answered right
            return;
        } else if (comando.startsWith("AT+CRWP=9,")) {
            respondeCrwp(comando, comando.substring(10).split(",", 3));
        } else if (comando.equals("AT+CCID")) {
            envia("+RET:AT+CCID\r\n" + iccid + "\r\nOK\r\n");
        } else if (comando.equals("AT+CSQ")) {
            envia("+RET:AT+CSQ\r\n+CSQ: " + sinal + ",0\r\nOK\r\n");
        } else {
            confirma(comando);
        }
    }

    private void respondeCrwp(String comando, String[] campos) throws IOException, InterruptedException {
        switch (campos[0]) {
            case "53":
                le(parametros, "OK/PARAM/", campos[1]);
                break;
            case "52":
                grava(parametros, "OK/PARAM/", campos);
                break;
            case "54":
                le(portas, "OK/PORTA/", campos[1]);
                break;
            case "55":
                grava(portas, "OK/PORTA/", campos);
                break;
            case "71":
                portas.put(8, campos[2]);
                confirma(comando);
                break;
            case "89":
                // the ignition check: OK when the ignition (parameter 97) is as the app expects
                envia("+RET:" + (campos[2].trim().equals(parametros.get(97)) ? "OK" : "ERRO") + "/CMDTESTE");
                break;
            default:
                confirma(comando);
        }
    }

    /** The plain answer: the command echoed, then OK. */
    private void confirma(String comando) throws IOException, InterruptedException {
        envia("+RET:" + comando + "\r\nOK\r\n");
    }

    /** An id the device doesn't hold gets no answer. */
    private void le(Map<Integer, String> tabela, String prefixo, String id) throws IOException, InterruptedException {
        String valor = tabela.get(Integer.parseInt(id));
        if (valor != null) {
            envia(prefixo + id + "/" + valor);
        }
    }

    private void grava(Map<Integer, String> tabela, String prefixo, String[] campos) throws IOException, InterruptedException {
        tabela.put(Integer.parseInt(campos[1]), campos[2]);
        envia(prefixo + campos[1] + "/" + campos[2]);
    }

    /** One reply, one write; a short pause keeps two replies from reaching the app as one read. */
    private void envia(String resposta) throws IOException, InterruptedException {
        OutputStream atual = saida;
        if (atual != null) {
            atual.write(resposta.getBytes(StandardCharsets.UTF_8));
            atual.flush();
            Thread.sleep(20);
        }
    }

    /** Discovery finds every device switched on, then finishes. */
    @Implements(BluetoothAdapter.class)
    public static class Adaptador extends ShadowBluetoothAdapter {
        @RealObject
        private BluetoothAdapter adaptador;

        @Implementation
        @Override
        protected boolean startDiscovery() {
            boolean iniciou = super.startDiscovery();
            new Handler(Looper.getMainLooper()).post(() -> {
                for (DispositivoRastreador dispositivo : LIGADOS) {
                    BluetoothDevice device = adaptador.getRemoteDevice(dispositivo.mac);
                    shadowOf(device).setName(dispositivo.nome);
                    RuntimeEnvironment.getApplication().sendBroadcast(
                            new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                }
                adaptador.cancelDiscovery();
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            });
            return iniciou;
        }
    }

    /** The app's socket: connects only to a device switched on, which then answers on it. */
    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        @RealObject
        private BluetoothSocket socket;

        @Implementation
        @Override
        protected void connect() throws IOException {
            DispositivoRastreador dispositivo = comEndereco(socket.getRemoteDevice().getAddress());
            if (dispositivo == null) {
                throw new IOException("read failed, socket might closed or timeout, read ret: -1");
            }
            super.connect();
            dispositivo.aceita(getOutputStreamSink(), getInputStreamFeeder());
        }

        /** As on a device: closing the socket ends a read that is waiting on it. */
        @Implementation
        @Override
        protected void close() throws IOException {
            super.close();
            getInputStreamFeeder().close();
        }
    }
}

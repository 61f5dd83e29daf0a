package br.com.tellenia.vtkinstaller.util;

/**
 * Process-wide holder of the last reported device status. Instance fields are reached through
 * getInstance(), while device_code and device_version are static and need no instance. Until a
 * setter runs, the int fields read 0 and GPRMC reads null.
 */
public class Globais {
    // definir funcoes/atributos globais que podem ser acessados de qualquer outra classe
    private static Globais instance;

    // toda vez que der parse no GPRMC grava na global para ser acessado por qq uma
    private String GPRMC;

    // ultimo status da variavel de bloqueado
    private int blocked;

    // ultimo status da variavel de ignicao
    private int ignition;

    // ultimo status da variavel de Server Connected
    private int serverConnected;

    // quantidade de sats
    private int qtSat;

    /**
     * Static, so one value is shared by every caller whether or not the instance exists.
     */
    private static String device_code;
    private static String device_version;

    public String getGPRMC() {
        return GPRMC;
    }

    public void setGPRMC(String GPRMC) {
        this.GPRMC = GPRMC;
    }

    public int getBlocked() {
        return blocked;
    }

    public void setBlocked(int blocked) {
        this.blocked = blocked;
    }

    public int getIgnition() {
        return ignition;
    }

    public void setIgnition(int ignition) {
        this.ignition = ignition;
    }

    public int getServerConnected() {
        return serverConnected;
    }

    public void setServerConnected(int serverConnected) {
        this.serverConnected = serverConnected;
    }

    public int getQtSat() {
        return qtSat;
    }

    public void setQtSat(int qtSat) {
        this.qtSat = qtSat;
    }

    public static String getDevice_code() {
        return device_code;
    }

    public static String getDevice_version() {
        return device_version;
    }

    public static void setDevice_code(String device_code) {
        // aqui esta atualizando a global estatica device_code
        Globais.device_code = device_code;
    }

    public static void setDevice_version(String device_version) {
        // aqui esta atualizando a global estatica device_version
        Globais.device_version = device_version;
    }

    /**
     * The instance is created lazily on the first call. Later calls return the same object, so a
     * value set through it is seen by every caller.
     */
    public static Globais getInstance() {
        if (instance == null) {
            instance = new Globais();
        }

        return instance;
    }

}

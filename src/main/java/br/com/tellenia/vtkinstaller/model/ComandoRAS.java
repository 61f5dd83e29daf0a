/*
 * Describes one command entry: a prefix, suffix and separator, a help text, a flag for opening a
 * log window, and up to ten parameters with names, types and values. Parameter names are copied
 * into its own array, the types array is stored by reference, and values are set one index at a
 * time and later joined by getValoresParametrosString.
 */
package br.com.tellenia.vtkinstaller.model;

public class ComandoRAS {
    private boolean abreJanelaLog;
    private String help;
    private String nomeComando;
    private String prefixo;
    private int qtdeParametros;
    private String separador;
    private String sufixo;
    /**
     * All three arrays have room for ten entries, so an index of 10 or more in setValorParametro
     * or getValorParametro throws ArrayIndexOutOfBoundsException.
     */
    private String[] tiposParametros = new String[10];
    private String[] nomesParametros = new String[10];
    private String[] valoresParametros = new String[10];

    public String getSeparador() {
        return this.separador;
    }

    public void setSeparador(String s) {
        this.separador = s;
    }

    public void setValorParametro(int ind, String val) {
        this.valoresParametros[ind] = val;
    }

    public String getNomeComando() {
        return this.nomeComando;
    }

    public void setNomeComando(String nomeComando) {
        this.nomeComando = nomeComando;
    }

    public String getHelp() {
        return this.help;
    }

    public void setHelp(String help) {
        this.help = help;
    }

    public String getPrefixo() {
        return this.prefixo;
    }

    public void setPrefixo(String prefixo) {
        this.prefixo = prefixo;
    }

    public String getSufixo() {
        return this.sufixo;
    }

    public void setSufixo(String sufixo) {
        this.sufixo = sufixo;
    }

    public int getQtdeParametros() {
        return this.qtdeParametros;
    }

    public void setQtdeParametros(int qtdeParametros) {
        this.qtdeParametros = qtdeParametros;
    }

    public String[] getTiposParametros() {
        return this.tiposParametros;
    }

    public void setTiposParametros(String[] tiposParametros) {
        this.tiposParametros = tiposParametros;
    }

    public boolean getAbreJanelaLog() {
        return this.abreJanelaLog;
    }

    public void setAbreJanelaLog(boolean abreJanelaLog) {
        this.abreJanelaLog = abreJanelaLog;
    }


    public String[] getNomesParametros() {
        return this.nomesParametros;
    }

    /**
     * Copies only the first getQtdeParametros() names, so the count must be set first; with a
     * count of 0 the argument is never read and null is accepted, while a count larger than the
     * given array or 10 throws.
     */
    public void setNomesParametros(String[] nomesParametros) {
        for (int i = 0; i < getQtdeParametros(); i++) {
            this.nomesParametros[i] = nomesParametros[i];
        }
    }

    /**
     * Wraps every value in slashes: count 2 with values "A" and "B" gives "/A/B/", count 0 gives
     * "", and an unset slot appears as "null".
     */
    public String getValoresParametrosString() {
        String ret = "";
        int i;
        for (i = 0; i < getQtdeParametros(); i++) {
            ret = (ret + "/") + this.valoresParametros[i];
        }
        if (i > 0) {
            ret = ret + "/";
        }
        return ret;
    }

    public String getValorParametro(int ind) {
        return this.valoresParametros[ind];
    }
}

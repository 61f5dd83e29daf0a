/*
 * Describes one device parameter: a numeric id, a name, a type label, help text, the current value
 * as a string, its position in the list, whether it has been read, and whether it is read-only.
 * ParametrosRAS builds these entries and fills in their values.
 */
package br.com.tellenia.vtkinstaller.model;

public class ParametroRAS {

    private int mId;
    private String mDescricao;
    private String mTipo;
    private String mHelp;
    private String mValor;
    private int mSeqLista;
    private boolean lido;
    private boolean mReadOnly;        // indica se e apenas leitura

    public int getSeqLista() {
        return mSeqLista;
    }

    public void setSeqLista(int seqLista) {
        mSeqLista = seqLista;
    }

    public boolean getReadOnly() {
        return mReadOnly;
    }

    public void setReadOnly(boolean readOnly) {
        mReadOnly = readOnly;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getDescricao() {
        return mDescricao;
    }

    public void setDescricao(String descricao) {
        mDescricao = descricao;
    }

    public String getTipo() {
        return mTipo;
    }

    public void setTipo(String tipo) {
        mTipo = tipo;
    }

    public String getHelp() {
        return mHelp;
    }

    public void setHelp(String help) {
        mHelp = help;
    }

    public String getValor() {
        return mValor;
    }

    public void setValor(String valor) {
        mValor = valor;
    }

    /**
     * Only the read flag is accessed under this object's monitor. A value set by one thread
     * through setLido is therefore seen by another thread calling getLido; the other fields are
     * not synchronized.
     */
    public synchronized boolean getLido() {
        return lido;
    }

    public synchronized void setLido(boolean lido) {
        this.lido = lido;
    }
}

/*
 * Holds one port entry: an id, a description, an integer type, help text, a string value and a
 * read flag. Its fields and accessors follow the same pattern as ParametroRAS.
 */
package br.com.tellenia.vtkinstaller.model;

public class PortaRAS {

    private int mId;
    private String mDescricao;
    /**
     * The type is an int here, while ParametroRAS stores its type as a string label.
     */
    private int mTipo;
    private String mHelp;
    private String mValor;
    /**
     * Unlike the read flag in ParametroRAS, its accessors are not synchronized.
     */
    private boolean mLido;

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

    public int getTipo() {
        return mTipo;
    }

    public void setTipo(int tipo) {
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

    public boolean getLido() {
        return mLido;
    }

    public void setLido(boolean lido) {
        mLido = lido;
    }
}

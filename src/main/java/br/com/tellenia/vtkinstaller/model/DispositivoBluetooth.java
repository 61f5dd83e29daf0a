/*
 * Plain Serializable holder for one Bluetooth device, so it can travel as an Intent or Bundle
 * extra; its three string fields start null and are stored and returned exactly as given, with no
 * checks.
 */
package br.com.tellenia.vtkinstaller.model;

import java.io.Serializable;

/**
 * One tracker known by its Bluetooth host name, address and password.
 */
public class DispositivoBluetooth implements Serializable {
    private String hostName;
    private String endereco;
    private String senha;

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getEndereco() {
        return endereco;
    }

    public void setEndereco(String endereco) {
        this.endereco = endereco;
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }
}

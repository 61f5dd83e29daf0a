package br.com.tellenia.vtkinstaller.model;

import android.util.Log;

import br.com.tellenia.vtkinstaller.util.AppUtil;

import java.util.ArrayList;

/**
 * Port table for one device version, like ParametrosRAS. Tipo: 1 and 3 read, 2 read and written,
 * 4 written.
 */
public class PortasRAS {

    private ArrayList<PortaRAS> mListaPortas = new ArrayList<PortaRAS>();
    private String mVersao;

    /**
     * Only versions starting with "800X_1." get ports; any other version leaves the list empty.
     */
    public PortasRAS(String versaodispositivo) {
        Log.d(AppUtil.getTag(), "criando portas Versao = " + versaodispositivo);
        mVersao = versaodispositivo;
        if (versaodispositivo.startsWith("800X_1.")) {
            adicionaPorta("entradaIgnicao", 1, 1, "Entrada digital da ignição. 1: ignição ligada, 0: desligada");
            adicionaPorta("bloqueio", 2, 8, "Estado do bloqueio do veículo. 1: veículo bloqueado, 0: veículo desbloqueado");
            adicionaPorta("saidaSirene", 4, 9, "Saída da sirene. 1: liga, 0: desliga");
            adicionaPorta("tensaoAlimentacao", 3, 20, "Tensão da alimentação do veículo em mV");
        }
    }

    public String getVersao() {
        return mVersao;
    }

    public void adicionaPorta(String descricao, int tipo, int id, String help) {
        PortaRAS portaRAS = new PortaRAS();
        portaRAS.setId(id);
        portaRAS.setDescricao(descricao);
        portaRAS.setTipo(tipo);
        portaRAS.setHelp(help);
        portaRAS.setValor("");
        portaRAS.setLido(false);
        mListaPortas.add(portaRAS);
    }

    /**
     * Updates the value and marks read the first port with this id; an unknown id is ignored.
     */
    public void setValorPeloId(int id, String valor) {
        for (PortaRAS porta : mListaPortas) {
            if (porta.getId() == id) {
                porta.setValor(valor);
                porta.setLido(true);
                break;
            }
        }
    }

    public int getCount() {
        return mListaPortas.size();
    }

    public PortaRAS getPorta(int pos) {
        return mListaPortas.get(pos);
    }
}

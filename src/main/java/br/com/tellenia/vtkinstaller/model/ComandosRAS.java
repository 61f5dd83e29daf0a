/*
 * Builds and holds the list of commands offered for a device version. The constructor records the
 * version and fills the list through adicionaComando only when the version starts with "800X_1.";
 * any other version leaves the list empty. Callers read entries by position through getComando,
 * which returns a new ComandoRAS rebuilt from the stored fields, or through getListaComandos,
 * which hands out the live list. limpaComandos and setListaComandos let the list be emptied or
 * replaced after construction.
 */
package br.com.tellenia.vtkinstaller.model;

import android.util.Log;

import br.com.tellenia.vtkinstaller.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class ComandosRAS {
    private List<ComandoRAS> mListaComandos = new ArrayList<>();
    private String mVersao;

    /**
     * versaoDispositivo must not be null, since startsWith is called on it.
     */
    public ComandosRAS(String versaoDispositivo) {
        Log.d(AppUtil.getTag(), "criando parametros Versao = " + versaoDispositivo);
        setVersao(versaoDispositivo);
        if (versaoDispositivo.startsWith("800X_1.")) {
            // Each name array pairs index by index with the type array that follows it, and its
            // length matches the parameter count passed for its command.
            String[] nomeParm1 = {"Comando AT em maiusculo"};
            String[] tipoParm1 = {"char[60]"};
            String[] nomeParm22 = {"Tempo de timeout do bloqueador RF em 10s"};
            String[] tipoParm22 = {"char[60]"};
            String[] nomeParm3 = {"Mensagem a ser enviada"};
            String[] tipoParm3 = {"char[60]"};
            String[] nomeParm4 = {"Tempo watchdog 485 do transmissor RF em 10s"};
            String[] tipoParm4 = {"char[60]"};
            String[] nomeParmMot = {"Codigo do motorista 1-9999", "ID motorista 16 digitos"};
            String[] tipoParmMot = {"u16", "char[16]"};
            String[] nomeParmMot2 = {"ID motorista 16 digitos"};
            String[] tipoParmMot2 = {"char[16]"};
            String[] nomeParmMot3 = {"ID motorista 16 digitos"};
            String[] tipoParmMot3 = {"char[16]"};
            // Argument order is name, prefix, suffix, parameter count, parameter names, parameter
            // types, separator, log-window flag, help. Commands without parameters pass null
            // arrays, which is accepted because setNomesParametros reads nothing when the count is
            // 0.
            adicionaComando("Retorna o TTF", "AT+CRWP=9,39", "", 0, null, null, "", false, "");
            adicionaComando("Aciona Bloqueio", "AT+CRWP=9,71,10,1", "", 0, null, null, "", false, "");
            adicionaComando("Desliga Bloqueio", "AT+CRWP=9,71,10,0", "", 0, null, null, "", false, "");
            adicionaComando("Cancela Tempo bloqueio parametro", "AT+CRWP=9,72", "", 0, null, null, "", false, "");
            adicionaComando("Realiza envio para servidor", "AT+CRWP=9,7", "", 0, null, null, "", false, "");
            adicionaComando("Reinicia o Rastreador", "AT+CFUN=1,1", "", 0, null, null, "", false, "");
            adicionaComando("Desliga o Modem do Rastreador", "AT+CFUN=0", "", 0, null, null, "", false, "");
            adicionaComando("Liga o Modem do Rastreador", "AT+CFUN=1", "", 0, null, null, "", false, "");
            adicionaComando("Reset Geral Rastreador", "AT+CRWP=9,59,55AA060901", "", 0, null, null, "", false, "");
            // The prefix is empty here, so the single parameter supplies the whole command text.
            adicionaComando("AT Generico", "", "", 1, nomeParm1, tipoParm1, "", true, "");
            adicionaComando("Envia Mensagem Servidor", "AT+CRWP=9,62,", "", 1, nomeParm3, tipoParm3, "", true, "");
            adicionaComando("Mostra o Chip", "AT+ICCID", "", 0, null, null, "", true, "");
            adicionaComando("Atualiza Sinal", "AT+CSQ", "", 0, null, null, "", true, "");
            adicionaComando("Liga Bloqueio RF", "AT+CRWP=9,64,2", "", 0, null, null, "", false, "");
            adicionaComando("Desliga Bloqueio RF", "AT+CRWP=9,64,3", "", 0, null, null, "", false, "");
            adicionaComando("Reativa RF", "AT+CRWP=9,64,4", "", 0, null, null, "", false, "");
            adicionaComando("Envia Heartbeat RF", "AT+CRWP=9,64,1", "", 0, null, null, "", false, "");
            adicionaComando("Pareia RF", "AT+CRWP=9,64,6", "", 0, null, null, "", false, "");
            adicionaComando("Altera Tempo bloqueador RF", "AT+CRWP=9,64,5,", "", 1, nomeParm22, tipoParm22, "", true, "");
            adicionaComando("Seta Tempo watchdog 485 do transmissor RF", "AT+CRWP=9,64,8,", "", 1, nomeParm4, tipoParm4, "", true, "");
            adicionaComando("Solicita RegistroDPP", "AT+CRWP=9,59,55AA060802", "", 0, null, null, "", false, "");
            adicionaComando("Entra em sleep mode", "AT+CRWP=9,59,55AA060905", "", 0, null, null, "", false, "");
            adicionaComando("Liga Comunicação 485", "AT+CRWP=9,59,55AA090701180001", "", 0, null, null, "", false, "");
            adicionaComando("Desliga Comunicação 485", "AT+CRWP=9,59,55AA090701180000", "", 0, null, null, "", false, "");
            adicionaComando("Mifare beep ignicao", "AT+CRWP=9,59,55AA0B08011040434F01", "", 0, null, null, "", false, "");
            adicionaComando("Mifare sem beep ignicao", "AT+CRWP=9,59,55AA0B08011040434F00", "", 0, null, null, "", false, "");
            adicionaComando("Aciona Beep1 Mifare", "AT+CRWP=9,59,55AA0B08011040434231", "", 0, null, null, "", false, "");
            adicionaComando("Aciona Beep2 Mifare", "AT+CRWP=9,59,55AA0B08011040434232", "", 0, null, null, "", false, "");
            adicionaComando("Aciona Beep3 Mifare", "AT+CRWP=9,59,55AA0B08011040434233", "", 0, null, null, "", false, "");
            adicionaComando("Aciona Beep4 Mifare", "AT+CRWP=9,59,55AA0B08011040434234", "", 0, null, null, "", false, "");
            adicionaComando("Desaciona Beep Mifare", "AT+CRWP=9,59,55AA0B08011040434230", "", 0, null, null, "", false, "");
            // The driver commands are the only ones with "," as separator; this one takes two
            // parameters, a numeric code and a 16-character ID.
            adicionaComando("Registra novo motorista", "AT+CRWP=9,40,1", "", 2, nomeParmMot, tipoParmMot, ",", false, "");
            adicionaComando("Desregistra motorista", "AT+CRWP=9,40,2", "", 1, nomeParmMot2, tipoParmMot2, ",", false, "");
            adicionaComando("Consulta motorista", "AT+CRWP=9,40,3", "", 1, nomeParmMot3, tipoParmMot3, ",", false, "");
            adicionaComando("Lista tabela Motoristas", "AT+CRWP=9,40,5", "", 0, null, null, "", true, "");
            adicionaComando("Limpa tabela Motoristas", "AT+CRWP=9,40,4", "", 0, null, null, "", false, "");
        }
    }

    public List<ComandoRAS> getListaComandos() {
        return this.mListaComandos;
    }

    /**
     * Stores the caller's list itself, so later changes through either reference affect both.
     */
    public void setListaComandos(List<ComandoRAS> listaComandos) {
        this.mListaComandos = listaComandos;
    }

    public String getVersao() {
        return this.mVersao;
    }

    public void setVersao(String versao) {
        this.mVersao = versao;
    }

    /**
     * setQtdeParametros must run before setNomesParametros, because the names are copied only up
     * to the current count; on a fresh ComandoRAS the count is 0, so swapping the two calls would
     * copy no names.
     */
    public void adicionaComando(String nomeComando, String prefixo, String sufixo, int qtdeParametros, String[] nomesParametros, String[] tiposParametros, String separador, boolean abreJanelaLog, String help) {
        Log.d(AppUtil.getTag(), "Adicionou parm=" + nomeComando + " pre=" + prefixo);
        ComandoRAS comandoRAS = new ComandoRAS();
        comandoRAS.setSeparador(separador);
        comandoRAS.setPrefixo(prefixo);
        comandoRAS.setSufixo(sufixo);
        comandoRAS.setQtdeParametros(qtdeParametros);
        comandoRAS.setTiposParametros(tiposParametros);
        comandoRAS.setNomesParametros(nomesParametros);
        comandoRAS.setAbreJanelaLog(abreJanelaLog);
        comandoRAS.setNomeComando(nomeComando);
        comandoRAS.setHelp(help);
        this.mListaComandos.add(comandoRAS);
        // Reads back the last element to log the name that was just appended.
        Log.d(AppUtil.getTag(), "Adicionouxxx parm=" + this.mListaComandos.get(this.mListaComandos.size() - 1).getNomeComando());
    }

    public void limpaComandos() {
        this.mListaComandos.clear();
    }

    /**
     * Returns 0 for any version that does not start with "800X_1.".
     */
    public int getCount() {
        return this.mListaComandos.size();
    }

    /**
     * Builds a new object so that parameter values set on it do not touch the stored entry; its
     * values array starts with all null entries. The types array is still shared with the stored
     * entry, names are copied up to the count, and a pos outside the list throws
     * IndexOutOfBoundsException.
     */
    public ComandoRAS getComando(int pos) {
        ComandoRAS c = new ComandoRAS();
        c.setNomeComando(this.mListaComandos.get(pos).getNomeComando());
        c.setPrefixo(this.mListaComandos.get(pos).getPrefixo());
        c.setSufixo(this.mListaComandos.get(pos).getSufixo());
        c.setSeparador(this.mListaComandos.get(pos).getSeparador());
        c.setQtdeParametros(this.mListaComandos.get(pos).getQtdeParametros());
        c.setTiposParametros(this.mListaComandos.get(pos).getTiposParametros());
        c.setNomesParametros(this.mListaComandos.get(pos).getNomesParametros());
        c.setAbreJanelaLog(this.mListaComandos.get(pos).getAbreJanelaLog());
        c.setHelp(this.mListaComandos.get(pos).getHelp());
        return c;
    }
}

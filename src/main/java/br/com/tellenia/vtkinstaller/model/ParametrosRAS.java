/*
 * Builds and holds the ordered list of ParametroRAS entries for one device version string. For a
 * version starting with "800X_1." the constructor adds a fixed set of entries, each with an id, a
 * type label, help text and a read-only flag. All other versions get an empty list. setValorPeloId
 * then stores values as they arrive by id and marks each entry as read, and callers read the
 * entries by position or through the list itself.
 */
package br.com.tellenia.vtkinstaller.model;

import android.util.Log;

import br.com.tellenia.vtkinstaller.util.AppUtil;

import java.util.ArrayList;

public class ParametrosRAS  {


    /**
     * Entries stay in insertion order, and each entry's seqLista equals its index here, because
     * adicionaParametro only appends and limpaParametros empties the whole list.
     */
    private ArrayList<ParametroRAS> mListaParametros;
    private String mVersao;

    /**
     * versaodispositivo must not be null, because startsWith is called on it. The prefix test is
     * on the exact text: "800X_1.4" fills the list, while "800X_10.3" does not, since its sixth
     * character is "0" rather than ".", so that object starts with zero entries.
     */
    public ParametrosRAS(String versaodispositivo){
        mListaParametros = new ArrayList<ParametroRAS>();
        Log.d(AppUtil.getTag(),"criando parametros Versao = " + versaodispositivo );
        setVersao(versaodispositivo);
        if (versaodispositivo.startsWith("800X_1.")) {
                // The third argument is the id that setValorPeloId matches against, and the last
                // argument marks the entry as read-only; calls that omit it use the four-argument
                // overload and are writable.
                adicionaParametro("bluetoothLigado", "u8",0x41, "Caso seja 1 o bluetooth fica ligado. Caso 0 desliga. CUIDADO: caso o bluetooth seja desligado o equipamento não será mais acessível pelo Celular ou Tablet Buetooth.", false);
                adicionaParametro("veiculoLigado", "u8",0x61, "Indica se o veículo está com a ignição ligada ou não", true);
                adicionaParametro("tempoRastreadorLigado", "u32",0x49, "Tempo desde que o rastreador foi ligado em segundos", true);
                // No read-only flag is passed here, so the overload makes this entry writable.
                adicionaParametro("apn", "char[40]",0x04, "APN da operadora de celular do CHIP instalado no aparelho. Exemplo: zap.vivo.com.br");
                adicionaParametro("user", "char[30]",0x05, "Usuário de conexão na APN");
                adicionaParametro("password", "char[30]",0x06, "Senha de conexão na APN");
                adicionaParametro("gprsConectado", "bool",0x3c, "Indica se o equipamento está conectado no servidor", true);
                adicionaParametro("ultCSQ", "u8",0x60, "", true);
                adicionaParametro("enderecoServidor", "char[60]",0x07, "", false);
                adicionaParametro("portaServidor", "u16",0x5e, "", false);
                adicionaParametro("qtdeSatelites", "u8",0x32, "Quantidade de satélites GPS utilizados no posicionamento do veículo. Caso seja zero, o GPS não está posicionando. Aguarde mais um tempo e se o problema continuar mude o equipamento de local." , true);
                adicionaParametro("SatsInView", "u8",0x54, "Quantidade de satélites GPS no campo de visão do aparelho neste momento.", true);
                adicionaParametro("hdop", "u16",0x33, "Nível de sinal GPS para posicionamento", true);
                adicionaParametro("ttf", "u16",0x34, "Tempo que o equipamento levou para pegar a primeira posição do Satélite GPS. Caso seja zero, o equipamento ainda não conseguiu posicionar", true);

                adicionaParametro("gpgga", "char[80]",0x35, "", true);
                adicionaParametro("gprmc", "char[80]",0x36, "", true);
                adicionaParametro("gpgsv1", "char[80]",0x37, "", true);
                adicionaParametro("gpgsv2", "char[80]",0x38, "", true);
                adicionaParametro("gpgsv3", "char[80]",0x39, "", true);
                adicionaParametro("gpgsv4", "char[80]",0x3a, "", true);
                adicionaParametro("gpgsa", "char[80]",0x3b, "", true);
                adicionaParametro("tempoEnvioCoordenadaLigado", "u16",0x09, "Tempo em segundos do intervalo entre os envios de coordenadas quando o veículo está com a ignição ligada.");
                adicionaParametro("tempoEnvioCoordenadaDesligado", "u16",0x0a, "Tempo do intervalo em segundos entre os envios de coordenadas quando o veículo está com a ignição desligado");
                adicionaParametro("limiteVelocidade", "u16",0x0f, "");

                adicionaParametro("ultICCID", "char[30]",0x13, "Código do Chip celular instalado. Caso este campo esteja vazio, e o chip esteja instalado. Desligue e religue a energia do rastreador. Se o problema persistir, substitua o aparelho. ", true);
                adicionaParametro("tempoJamming", "u16",0x23, "");
                adicionaParametro("tempoJammingSoLigado", "u16",0x47, "");
                adicionaParametro("grauMinimoEnvioGPS", "u16",0x25, "");
                adicionaParametro("versao", "char[30]",0x31, "", true);

                adicionaParametro("voltBateriaBackup", "u32",0x42, "Voltagem da bateria de backup. Caso seja 0 a bateria de backup está com problema ou não instalada.", true);
                adicionaParametro("voltBateriaVeiculo", "u32",0x44, "Voltagem da bateria do veículo.", true);
                adicionaParametro("IMEI", "char[16]",0x45, "Número serial do equipamento", true);
                adicionaParametro("qtRegMemoria", "u16",0x46, "Quantidade de registros armazenados na memória do equipamento. Quando o equipamento conectar no servidor, estes registros serão enviados.", true);
                adicionaParametro("idMotBloqueiaVeiculoMifare", "u8",0x4c, "Caso zero desliga o bloqueio do veículo enquanto o motorista não se identificar com o Cartão. CUIDADO: somente coloque o valor 1 caso tenha a leitora de cartão instalada no veículo.", false);
                adicionaParametro("velocidadeNotificaMifare", "u8",0x87, "Informa o tipo do beep do mifare (de 1 a 4) que sera dado caso o limite de velocidade seja excedido. Zero: não faz beep", false);
                adicionaParametro("idMotoristaAtualMifare", "u16",0x4f, "Código do último motorista identificado na leitora de cartões.", true);
                adicionaParametro("veicBloqueado", "u8",0x4e, "Indica se o bloqueio do veículo pelo aparelho está acionado. Caso 1: veículo bloqueado, caso 0: veículo desbloqueado", true);

                adicionaParametro("Mac Bluetooth", "char[20]",0x64, "", true);
                adicionaParametro("g_dbg", "bool",0x65, "", false);
                adicionaParametro("enderecoDPPRFLocker", "u8",0x66, "", false);
                adicionaParametro("tempoFeedDPPRFLocker", "u16",0x67, "", false);
                adicionaParametro("versaoAtmega", "char[8]",0x69, "", true);
                adicionaParametro("tempoSleepmode", "u16",0x6a, "Tempo de espera em segundos que o equipamento fica para entrar em modo de economia. Para desativar colocar zero. Para motos recomendamos 300", false);
                adicionaParametro("g_qtdeTilts", "u16",0x78, "", true);
                adicionaParametro("ignicaoVirtual", "bool",0x79, "", false);
                adicionaParametro("tempoAlertaParadoLigado", "bool",0x75, "", false);
                adicionaParametro("tempoDesligaIgnicaoVirtual", "bool",0x7c, "", false);
                adicionaParametro("contSleepmode", "u16",0x81, "", true);
                adicionaParametro("contUltMovimento", "u16",0x82, "", true);
                adicionaParametro("contSemVelocidade", "u16",0x83, "", true);
                adicionaParametro("ultimaVelocidade", "u16",0x70, "", true);
        }
    }

    public String getVersao() {
        return mVersao;
    }

    public void setVersao(String versao) {
        mVersao = versao;
    }

    /**
     * Scans the list from the start and updates only the first entry whose id matches, setting its
     * value and marking it as read. An id with no match is ignored silently. If two entries share
     * an id, the later one is never updated by this method.
     */
    public void setValorPeloId(int id,String valor){
        for(int i=0;i<mListaParametros.size();i++) {
            if (mListaParametros.get(i).getId()==id) {
                mListaParametros.get(i).setValor(valor);
                mListaParametros.get(i).setLido(true);
                break;
            }
        }
    }


    /**
     * Appends a new entry with an empty value and the read flag cleared. seqLista is taken from
     * the list size before the add, so the first entry gets 0, the second 1, and so on.
     */
    public void adicionaParametro(String descricao,String tipo,int id,String help, boolean readonly) {

        Log.d(AppUtil.getTag(), "Adicionou parm=" + descricao+" end="+id +" tipo="+tipo);
        ParametroRAS parametroRAS = new ParametroRAS();
        parametroRAS.setId(id);
        parametroRAS.setDescricao(descricao);
        parametroRAS.setTipo(tipo);
        parametroRAS.setHelp(help);
        parametroRAS.setValor("");
        parametroRAS.setLido(false);
        parametroRAS.setReadOnly(readonly);
        parametroRAS.setSeqLista(mListaParametros.size());
        mListaParametros.add(parametroRAS);

        Log.d(AppUtil.getTag(), "Adicionouxxx parm=" + mListaParametros.get(mListaParametros.size()-1).getDescricao()+" end="+id +" tipo="+tipo+" val="+mListaParametros.get(mListaParametros.size()-1).getValor()+" seqlis="+parametroRAS.getSeqLista());
    }


    /**
     * Same as the five-argument form with readonly set to false.
     */
    public void adicionaParametro(String descricao,String tipo,int id,String help) {
        adicionaParametro(descricao,tipo,id,help,false);

    }

    /**
     * Empties the list but keeps the version. The next adicionaParametro call gets seqLista 0
     * again.
     */
    public void limpaParametros(){
        mListaParametros.clear();
    }

    public int getCount() {
        return mListaParametros.size();
    }

    /**
     * pos must be between 0 and getCount() - 1; otherwise ArrayList.get throws
     * IndexOutOfBoundsException.
     */
    public ParametroRAS getParametro(int pos) {
        return mListaParametros.get(pos);
    }

    /**
     * Returns the internal list itself, so adding, removing or reordering through it changes this
     * object and can break the link between seqLista and index.
     */
    public ArrayList<ParametroRAS> getListaParametros() {
        return mListaParametros;
    }
}

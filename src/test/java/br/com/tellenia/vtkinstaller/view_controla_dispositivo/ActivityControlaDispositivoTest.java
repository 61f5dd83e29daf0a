/*
 * Drives ActivityControlaDispositivo against the DispositivoRastreador in rastreador. Each test
 * starts from a connected screen and works the tools buttons, the command list, the parameter and
 * port tabs, or a reconnect after the link drops. Assertions read both the screen's views and rows
 * and the tracker's port map, parameter map and received-command list, so a pass shows values
 * crossed the link both ways. Values arrive after background reads, so checks run inside aguarda
 * until they hold. The private helpers find a list row by the text in its name view and return the
 * text of its value view.
 */
package br.com.tellenia.vtkinstaller.view_controla_dispositivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.tellenia.vtkinstaller.AppTest;
import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.view_controla_order.ActivityFotosOrderItem;
import br.com.tellenia.vtkinstaller.view_teste_dispositivo.ActivityTesteDispositivo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ActivityControlaDispositivoTest extends AppTest {
    /**
     * Screen under test. It is reassigned on recreation so later lookups reach the live instance.
     */
    private ActivityControlaDispositivo tela;

    @Before
    public void conecta() throws Exception {
        // Every test begins from the screen abreTelaDoDispositivo returns.
        tela = abreTelaDoDispositivo();
    }

    private String texto(int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /**
     * Resolves the ListView and defers to the inherited posicao. A negative result means no row's
     * idNome view holds nome.
     */
    private int posicao(int lista, int idNome, String nome) {
        return posicao((ListView) tela.findViewById(lista), idNome, nome);
    }

    /** The value shown in the row whose name is nome, null when no row has it. */
    private String valor(int lista, int idNome, int idValor, String nome) {
        ListView listView = tela.findViewById(lista);
        int i = posicao(lista, idNome, nome);
        // Builds the row through the adapter rather than the ListView's children, so rows not laid
        // out or scrolled away are still read.
        return i < 0 ? null : ((TextView) listView.getAdapter().getView(i, null, listView).findViewById(idValor)).getText().toString();
    }

    private String parametro(String nome) {
        return valor(R.id.lista_parametros, R.id.firstLine_parametros, R.id.secondLine_parametros, nome);
    }

    private String porta(String nome) {
        return valor(R.id.lista_portas, R.id.firstLine_portas, R.id.secondLine_portas, nome);
    }

    @Test
    public void ferramentasMostramOEstadoEBloqueiam() throws Exception {
        // The four status buttons fill in as reads return, so the test waits until all four show
        // the connected, unlocked state.
        aguarda(() -> texto(R.id.btn_tools_status_bloqueio).equals("Veículo Desbloqueado")
                && texto(R.id.btn_tools_status_ignicao).equals("Ignição Ligada")
                && texto(R.id.btn_tools_status_GPS).equals("GPS Conectado")
                && texto(R.id.btn_tools_status_servidor).equals("Servidor Conectado"));
        // The header carries the IMEI followed by the firmware version.
        assertTrue(texto(R.id.txt_tools_imei).startsWith("359710041234567 - Ver.800X_1.23"));

        tela.findViewById(R.id.btn_tools_status_bloqueio).performClick();
        aguarda(() -> texto(R.id.btn_tools_status_bloqueio).equals("Veículo Bloqueado"));
        // Pressing the lock button writes "1" to port 8 on the tracker. This is the id
        // PortasRASTest finds at index 1 for version 800X_1.23.
        assertEquals("1", rastreador.portas.get(8));

        tela.findViewById(R.id.btn_tools_mapa).performClick();
        aguarda(() -> {
            Intent mapa = shadowOf(tela).getNextStartedActivity();
            // The starting position decodes to -30.0346,-51.2177.
            return mapa != null && mapa.getDataString().startsWith("geo:-30.0346,-51.2177");
        });
        // An RMC sentence with N and E makes both numbers positive. 3002.076 is 30 degrees plus
        // 2.076/60 = 30.0346, and 05113.062 is 51 plus 13.062/60 = 51.2177.
        rastreador.parametros.put(0x36, "$GPRMC,123519,A,3002.076,N,05113.062,E,000.0,000.0,171226,,,A*6A");
        tela.findViewById(R.id.btn_tools_mapa).performClick();
        aguarda(() -> {
            Intent mapa = shadowOf(tela).getNextStartedActivity();
            return mapa != null && mapa.getDataString().startsWith("geo:30.0346,51.2177");
        });
    }

    @Test
    public void ferramentasAbremTesteFotosECalibracaoDoRpm() throws Exception {
        tela.findViewById(R.id.btn_tools_testa).performClick();
        // The test and photos buttons start their screens directly; only the component of each
        // started intent is checked.
        assertEquals(ActivityTesteDispositivo.class.getName(), shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
        tela.findViewById(R.id.btn_tools_fotos).performClick();
        assertEquals(ActivityFotosOrderItem.class.getName(), shadowOf(tela).getNextStartedActivity().getComponent().getClassName());

        tela.findViewById(R.id.btn_tools_calibra_rpm).performClick();
        Intent calibra = shadowOf(tela).getNextStartedActivity();
        // The calibration intent is built into its own activity. Pressing start must make the
        // tracker receive AT+CRWP=9,56.
        ActivityCalibraRPM calibracao = Robolectric.buildActivity(ActivityCalibraRPM.class, calibra).setup().get();
        calibracao.findViewById(R.id.btn_inicia_calibragem).performClick();
        aguarda(() -> rastreador.recebidos.contains("AT+CRWP=9,56"));
    }

    @Test
    public void comandosSaoEnviadosEApareceNoLog() throws Exception {
        ListView comandos = tela.findViewById(R.id.lista_comandos);
        // Rows are picked by their visible name, so renaming a command breaks this lookup.
        clicaLinha(comandos, posicao(R.id.lista_comandos, R.id.firstLine_comandos, "Reinicia o Rastreador"));
        clicaLinha(comandos, posicao(R.id.lista_comandos, R.id.firstLine_comandos, "Envia Mensagem Servidor"));
        // Answers the text prompt opened by the message command; the text is sent after the comma
        // in AT+CRWP=9,62.
        responde("teste");
        aguarda(() -> rastreador.recebidos.contains("AT+CRWP=9,62,teste") && texto(R.id.log_window).contains("AT+CRWP=9,62,teste"));
        // The restart command takes no input and is sent as AT+CFUN=1,1.
        assertTrue(rastreador.recebidos.contains("AT+CFUN=1,1"));
        String log = texto(R.id.log_window);
        // The log records the chosen command name under ##CmdEnv and the command text under
        // ##RecDados.
        assertTrue(log.contains("##CmdEnv: Reinicia o Rastreador"));
        assertTrue(log.contains("##RecDados: AT+CFUN=1,1"));

        tela.findViewById(R.id.button_limpa_log).performClick();
        // Clearing leaves only the header line.
        assertEquals("#Log Iniciado\n", texto(R.id.log_window));
    }

    @Test
    public void parametrosLidosGravadosEFiltrados() throws Exception {
        // With parameter 0x60 removed, its read fails and the ultCSQ row shows the error text.
        rastreador.parametros.remove(0x60);
        ((ViewPager) tela.findViewById(R.id.container)).setCurrentItem(2);
        // Page 2 of the pager is the parameter list; rows fill in as reads return.
        aguarda(() -> "7".equals(parametro("qtdeSatelites")));
        aguarda(() -> "###ERRO NA LEITURA DO PARAMETRO".equals(parametro("ultCSQ")));

        // After the tracker's value changes to 5, clicking the qtdeSatelites row reads it again
        // and the row shows the new value.
        rastreador.parametros.put(0x32, "5");
        clicaLinha(tela.findViewById(R.id.lista_parametros), posicao(R.id.lista_parametros, R.id.firstLine_parametros, "qtdeSatelites"));
        aguarda(() -> "5".equals(parametro("qtdeSatelites")));

        // Clicking apn opens a prompt. The answer is written to parameter 0x04 and shown in the
        // row.
        clicaLinha(tela.findViewById(R.id.lista_parametros), posicao(R.id.lista_parametros, R.id.firstLine_parametros, "apn"));
        responde("meu.apn");
        aguarda(() -> "meu.apn".equals(parametro("apn")));
        assertEquals("meu.apn", rastreador.parametros.get(0x04));

        ((EditText) tela.findViewById(R.id.edtParameterSearch)).setText("tempoJamming");
        // The search text filters the list down to two rows.
        aguarda(() -> ((ListView) tela.findViewById(R.id.lista_parametros)).getAdapter().getCount() == 2);
    }

    @Test
    public void portasLidasEGravadas() throws Exception {
        ((ViewPager) tela.findViewById(R.id.container)).setCurrentItem(3);
        // Page 3 lists ports: supply voltage reads 12400 and ignition 1.
        aguarda(() -> "12400".equals(porta("tensaoAlimentacao"))
                && "1".equals(porta("entradaIgnicao")));

        // Port 1 feeds the ignition row. Clicking the row rereads it and shows the new 0.
        rastreador.portas.put(1, "0");
        clicaLinha(tela.findViewById(R.id.lista_portas), posicao(R.id.lista_portas, R.id.firstLine_portas, "entradaIgnicao"));
        aguarda(() -> "0".equals(porta("entradaIgnicao")));

        // saidaSirene opens a prompt; answering 1 writes port 9.
        clicaLinha(tela.findViewById(R.id.lista_portas), posicao(R.id.lista_portas, R.id.firstLine_portas, "saidaSirene"));
        responde("1");
        aguarda(() -> "1".equals(rastreador.portas.get(9)));
    }

    @Test
    public void reconectaDepoisDaQueda() throws Exception {
        tela = telaDoDispositivo.recreate().get(); // turned, as a phone is
        // The link is dropped after recreation, so the new instance, not the destroyed one, must
        // notice the loss.
        rastreador.derrubaLink();
        // A lost link sets the title to (DESCONECTADO), shows the fab and disables the tools.
        aguarda(() -> "(DESCONECTADO)".equals(tela.getTitle().toString()));
        View reconecta = tela.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, reconecta.getVisibility());
        assertFalse(tela.findViewById(R.id.btn_tools_mapa).isEnabled());

        // Reconnecting restores the device name as title, enables the tools and hides the fab
        // again.
        reconecta.performClick();
        aguarda(() -> "VTK-800X".equals(tela.getTitle().toString()));
        assertTrue(tela.findViewById(R.id.btn_tools_mapa).isEnabled());
        assertEquals(View.INVISIBLE, reconecta.getVisibility());
    }
}

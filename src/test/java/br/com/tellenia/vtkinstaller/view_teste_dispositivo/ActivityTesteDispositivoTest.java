/*
 * Drives ActivityTesteDispositivo, opened from the tools of ActivityControlaDispositivo, through
 * its steps, which are chosen with the spinner or the next button. The tests run against the
 * tracker from AppTest and check the InstallerTest object and the commands the tracker logged in
 * recebidos. abreTeste must run first in each test, because it sets the teste field that clica,
 * responde and passoOk act on. Between clicks, tracker entries in parametros are changed to steer
 * what a step reads. The main looper is idled after each click and each dialog button, so posted
 * work runs before the next assertion.
 */
package br.com.tellenia.vtkinstaller.view_teste_dispositivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.tellenia.vtkinstaller.AppTest;
import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.InstallerTest;
import br.com.tellenia.vtkinstaller.view_controla_dispositivo.ActivityControlaDispositivo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ActivityTesteDispositivoTest extends AppTest {
    /**
     * Set by abreTeste; null until it runs.
     */
    private ActivityTesteDispositivo teste;

    /** Device screen, Tools, Test; with started, the Início step done (the test moves to Bloqueio). */
    private InstallerTest abreTeste(boolean iniciado) throws Exception {
        ActivityControlaDispositivo tela = abreTelaDoDispositivo();
        tela.findViewById(R.id.btn_tools_testa).performClick();
        // The test screen is built from the intent the device screen started when its tools test
        // button was clicked.
        teste = Robolectric.buildActivity(ActivityTesteDispositivo.class, shadowOf(tela).getNextStartedActivity()).setup().get();
        telaDoDispositivo.pause().stop(); // covered by the test screen
        shadowOf(Looper.getMainLooper()).idle();
        if (iniciado) {
            teste.findViewById(R.id.btnIniciaTeste).performClick();
            // Starting is done once the Bloqueio step's cancel button exists in the layout.
            aguarda(() -> teste.findViewById(R.id.btnTesteBloqueioCancela) != null);
        }
        // The tests read this InstallerTest object after later steps, so the activity's updates
        // must show up in it.
        return teste.getInstallerTest();
    }

    private void clica(int id) {
        teste.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the dialog with this title, then presses its button. */
    private void responde(String titulo, int botao) throws Exception {
        // The title is matched as well as the showing state, so an earlier dialog that is still
        // the latest one does not satisfy the wait.
        aguarda(() -> {
            AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
            return dialogo != null && dialogo.isShowing() && titulo.equals(shadowOf(dialogo).getTitle().toString());
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(botao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void passoOk(int id) throws Exception {
        // Each passing step is one click followed by the positive button of the "Teste OK" dialog.
        clica(id);
        responde("Teste OK", DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void inicioEBloqueioComOTesteDoRastreadorOk() throws Exception {
        InstallerTest resultado = abreTeste(true);
        // Starting moves the spinner to position 1 and must send AT+CFUN=0 to the tracker.
        assertEquals(1, ((Spinner) teste.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertTrue(rastreador.recebidos.contains("AT+CFUN=0"));

        clica(R.id.btnTesteGpsIniciaTeste);
        // Block status goes to 1 on start. It becomes 2 when every step passes (see the end of
        // this test) and 3 when a step fails (next test).
        assertEquals(1, resultado.getBlock_test_status());
        passoOk(R.id.btnTesteCelularSimcard);
        clica(R.id.btnTesteCelularSinal);
        // AT+CRWP=9,71,1,1 makes the tracker store the last field in port 8, so port 8 becomes 1.
        // The ...,0 command sent by the next step sets it back to 0.
        aguarda(() -> rastreador.recebidos.contains("AT+CRWP=9,71,1,1"));
        responde("Teste de Bloqueio", DialogInterface.BUTTON_POSITIVE);
        clica(R.id.btnTesteCelularConexao);
        aguarda(() -> rastreador.recebidos.contains("AT+CRWP=9,71,1,0"));
        passoOk(R.id.btnTesteBloqueioLigarVeiculo2);
        // The tracker answers the ignition check (CRWP 89) with OK only when the command's last
        // field equals parameter 97, so 97 is set to 0 before the off step.
        rastreador.parametros.put(97, "0"); // the installer switches the vehicle off
        passoOk(R.id.btnTesteBloqueioDesligarVeiculo);
        clica(R.id.btnTesteGpsFinalizado);
        assertEquals(2, ((Spinner) teste.findViewById(R.id.spinner)).getSelectedItemPosition());

        // the start sequence's last command; the step's result stays
        aguarda(() -> rastreador.recebidos.contains("AT+CFUN=1"));
        // The short sleep gives any late reply time to arrive; the status must still be 2
        // afterwards.
        Thread.sleep(200);
        assertEquals(2, resultado.getBlock_test_status());
        assertFalse(resultado.getBlock_test_start_date().isEmpty());
    }

    @Test
    public void bloqueioComOTesteDoRastreadorComErro() throws Exception {
        InstallerTest resultado = abreTeste(true);
        // Parameter 97 stays 0, so the check at the "ligar" step gets ERRO. The error dialog
        // follows and the block status becomes 3.
        rastreador.parametros.put(97, "0"); // the vehicle is left off at "ligar"
        clica(R.id.btnTesteGpsIniciaTeste);
        clica(R.id.btnTesteCelularSimcard);
        responde("Teste com ERRO", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, resultado.getBlock_test_status());
    }

    @Test
    public void celularSimcardSinalEConexao() throws Exception {
        InstallerTest resultado = abreTeste(true);
        // The next button moves from Bloqueio to the cellular step.
        teste.getFabProximo().performClick();
        aguarda(() -> teste.findViewById(R.id.btnTesteGpsCancela) != null);
        clica(R.id.btnTesteGpsIniciaTeste);
        passoOk(R.id.btnTesteCelularSimcard);
        passoOk(R.id.btnTesteCelularSinal);
        rastreador.parametros.put(0x3c, "0"); // not on the server yet
        clica(R.id.btnTesteCelularConexao);
        // For ten seconds, while 0x3c is 0, no "Teste OK" is expected. After 0x3c is set back to
        // 1, the test waits for that dialog.
        long fim = System.currentTimeMillis() + 10000;
        aguarda(() -> System.currentTimeMillis() > fim);
        // three good readings passed the signal test; none is asked for after it
        assertEquals(3, rastreador.recebidos.stream().filter("AT+CSQ"::equals).count());
        rastreador.parametros.put(0x3c, "1");
        responde("Teste OK", DialogInterface.BUTTON_POSITIVE);
        clica(R.id.btnTesteGpsFinalizado);
        assertEquals(2, resultado.getCellphone_test_status());
        // The signal 22 stored in the result is the tracker's sinal value, which it answers to
        // AT+CSQ.
        assertEquals(22, resultado.getCellphone_test_signal());
    }

    @Test
    public void gpsComMaisDeTresSatelites() throws Exception {
        InstallerTest resultado = abreTeste(true);
        ((Spinner) teste.findViewById(R.id.spinner)).setSelection(3);
        aguarda(() -> teste.findViewById(R.id.btnTesteGpsSinal) != null);
        clica(R.id.btnTesteGpsIniciaTeste);
        passoOk(R.id.btnTesteGpsSinal);
        // The values match the tracker's parameters 0x34 (35) and 0x54 (9). The 7 satellites used
        // checked below match 0x32.
        aguarda(() -> resultado.getGps_test_ttf() == 35 && resultado.getGps_test_sats_inview() == 9);
        clica(R.id.btnTesteGpsFinalizado);
        assertEquals(2, resultado.getGps_test_status());
        assertEquals(7, resultado.getGps_test_sats_used());
    }

    @Test
    public void gpsSemContagemDeSatelitesSegueAguardando() throws Exception {
        abreTeste(true);
        ((Spinner) teste.findViewById(R.id.spinner)).setSelection(3);
        aguarda(() -> teste.findViewById(R.id.btnTesteGpsSinal) != null);
        clica(R.id.btnTesteGpsIniciaTeste);
        // With 0x32 empty, the toast must show "Satélites usados=" with no number after it.
        rastreador.parametros.put(0x32, ""); // the device has no count yet
        clica(R.id.btnTesteGpsSinal);
        aguarda(() -> ShadowToast.showedToast("Satélites usados="));
    }

    @Test
    public void resultadosGravadosChegamAoServidor() throws Exception {
        iniciaServidor();
        abreTeste(true);
        ((Spinner) teste.findViewById(R.id.spinner)).setSelection(4);
        aguarda(() -> teste.findViewById(R.id.btnGravaResultados) != null);
        assertEquals("Teste não inciado", ((TextView) teste.findViewById(R.id.edtResultadoTesteBloqueio)).getText().toString());
        assertEquals("Teste não inciado", ((TextView) teste.findViewById(R.id.edtResultadoTesteGps)).getText().toString());
        clica(R.id.btnGravaResultados);
        aguarda(() -> !servidor.testes().isEmpty());
        // The saved results must reach the server with the installer's app instance and id 7.
        assertEquals("APA91teste", servidor.testes().get(0).getString("app_instance"));
        assertEquals("7", servidor.testes().get(0).getString("idinstaller"));
    }

    @Test
    public void quedaDoLinkDevolve99() throws Exception {
        // abreTeste(false) opens the screen without starting a step, so the link drop is the only
        // event.
        abreTeste(false);
        // derrubaLink closes the tracker's output stream, which ends the app's connection.
        // Pressing the negative button of "Erro na conexão" must finish the screen with result
        // code 99.
        rastreador.derrubaLink();
        responde("Erro na conexão", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(teste.isFinishing());
        assertEquals(99, shadowOf(teste).getResultCode());
    }
}

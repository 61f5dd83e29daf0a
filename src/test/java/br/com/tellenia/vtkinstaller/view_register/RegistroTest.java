/*
 * Walks registration and confirmation end to end. The first test covers ActivityRegister with its
 * country picker and registration on the server. The other tests cover ActivityConfirm with a
 * wrong and a right code, and resending the code. Server-side results are read back through
 * servidor and local state through Installer.carregaPreferencias, so each test compares what
 * reached the server with what the app stored. The stored status moves from N after registering to
 * C after the right code.
 */
package br.com.tellenia.vtkinstaller.view_register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import br.com.tellenia.vtkinstaller.AppTest;
import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.Installer;
import br.com.tellenia.vtkinstaller.view_main.ActivityMain;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegistroTest extends AppTest {

    private static void digita(ActivityRegister activity, int id, String texto) {
        ((EditText) activity.findViewById(id)).setText(texto);
    }

    @Test
    public void escolhePaisERegistraNoServidor() throws Exception {
        iniciaServidor();
        // The first attempt is made while the country field is empty and must produce the "Escolha
        // o país." toast.
        Locale.setDefault(new Locale("pt", "ZZ")); // a country the table doesn't hold
        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        // The register button is pressed only once an app_instance has been stored.
        aguarda(() -> Installer.carregaPreferencias(app()).getApp_instance() != null);
        register.findViewById(R.id.btnRegistra).performClick();
        aguarda(() -> ShadowToast.showedToast("Escolha o país."));

        register.findViewById(R.id.edtPais).performClick();
        // Idling runs the click's posted work, so the country search box and list exist.
        shadowOf(register.getMainLooper()).idle();
        ((EditText) register.findViewById(R.id.edtBuscaPais)).setText("Bras");
        ListView paises = register.findViewById(R.id.lstPais);
        // Typing "Bras" narrows the country list to a single entry, Brasil.
        aguarda(() -> paises.getAdapter().getCount() == 1);
        // The click goes to the row's countryllyt layout, the view that handles picking a country.
        paises.getAdapter().getView(0, null, paises).findViewById(R.id.countryllyt).performClick();
        shadowOf(register.getMainLooper()).idle();
        assertEquals("Brasil", ((EditText) register.findViewById(R.id.edtPais)).getText().toString());

        digita(register, R.id.edtName, "Ana Lima");
        digita(register, R.id.edtMobilePhone, "51999990000");
        digita(register, R.id.edtEmail, "ana@exemplo.com");
        register.findViewById(R.id.btnRegistra).performClick();
        aguarda(() -> ShadowToast.showedToast("Registro OK!!!"));

        Installer installer = Installer.carregaPreferencias(app());
        JSONObject noServidor = servidor.instalador(installer.getApp_instance());
        assertEquals("Ana Lima", noServidor.getString("name"));
        // Choosing Brasil must reach the server as country code BR and area code 55.
        assertEquals("BR", noServidor.getString("country_code"));
        assertEquals("55", noServidor.getString("country_area_code"));
        // The idinstaller the server assigned must also be stored locally.
        assertEquals(noServidor.getString("idinstaller"), installer.getIdinstaller());
        assertEquals("N", installer.getStatus());
        assertEquals(ActivityConfirm.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());

        // Back must finish the register screen.
        register.onBackPressed();
        assertTrue(register.isFinishing());
    }

    /** The register screen is open behind the confirm screen, as the app opens them. */
    private ActivityConfirm abreConfirmacao() throws Exception {
        // A confirmed installer is stored and then set back to status N, so a confirmation is
        // pending. It is registered on the server, and ActivityRegister is built before
        // ActivityConfirm.
        iniciaServidor();
        Installer installer = instaladorConfirmado();
        installer.setStatus("N");
        installer.gravaPreferencias(app());
        servidor.cadastra(installer.getApp_instance(), installer.getName(), installer.getMobile_phone());
        Robolectric.buildActivity(ActivityRegister.class).setup();
        return Robolectric.buildActivity(ActivityConfirm.class).setup().get();
    }

    @Test
    public void codigoErradoAvisaECertoAbreATelaPrincipal() throws Exception {
        ActivityConfirm confirm = abreConfirmacao();
        EditText codigo = confirm.findViewById(R.id.edtConfirma);
        String enviado = servidor.codigoEnviado("APA91teste");
        // The wrong code is chosen so that it always differs from the one sent: 1111 when the sent
        // code is 0000, otherwise 0000.
        codigo.setText(enviado.equals("0000") ? "1111" : "0000");
        confirm.findViewById(R.id.btnConfirma).performClick();
        aguarda(() -> ShadowToast.showedToast("Dados informados inválidos. Verifique"));
        // A wrong code must leave the stored status at N.
        assertEquals("N", Installer.carregaPreferencias(app()).getStatus());

        codigo.setText(enviado);
        confirm.findViewById(R.id.btnConfirma).performClick();
        aguarda(confirm::isFinishing);
        assertEquals("C", Installer.carregaPreferencias(app()).getStatus());
        Intent main = shadowOf(confirm).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
        // The main screen must be opened with the "Inicial" extra set to true.
        assertTrue(main.getBooleanExtra("Inicial", false));
    }

    @Test
    public void reenviaOCodigo() throws Exception {
        ActivityConfirm confirm = abreConfirmacao();
        // The SMS count is taken before the click, so the check is relative: exactly one more
        // message after the resend.
        int enviados = servidor.sms().size();
        confirm.findViewById(R.id.btnReenvia).performClick();
        aguarda(() -> servidor.sms().size() == enviados + 1);
        // The resend must close its dialog without finishing the confirm screen.
        aguarda(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(confirm.isFinishing());
    }
}

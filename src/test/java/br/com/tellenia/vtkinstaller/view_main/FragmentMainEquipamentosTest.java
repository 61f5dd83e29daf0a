/*
 * Drives the equipment tab of ActivityMain under Robolectric against the tracker switched on in
 * the @Before method. It checks how a tracker is added (by discovery, by typed MAC and password,
 * by barcode), renamed, deleted and connected to. Each check compares two views: lista reads the
 * adapter of the on-screen list, and gravados reads a new DispositivosBluetooth loaded from
 * storage. An assertion on gravados therefore checks what was stored, not what is in memory.
 * digitaMac and aguardaTelaDoDispositivo are used in sequence: a valid address confirmed in the
 * dialog is expected to start ActivityControlaDispositivo.
 */
package br.com.tellenia.vtkinstaller.view_main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import br.com.tellenia.vtkinstaller.AppTest;
import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.DispositivosBluetooth;
import br.com.tellenia.vtkinstaller.stubs.DispositivoRastreador;
import br.com.tellenia.vtkinstaller.util.ConexaoBluetooth;
import br.com.tellenia.vtkinstaller.view_controla_dispositivo.ActivityControlaDispositivo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FragmentMainEquipamentosTest extends AppTest {
    private ActivityMain main;

    @Before
    public void abreATelaPrincipal() {
        instaladorConfirmado();
        // The tracker is switched on before the activity is built, because liga() enables both
        // Bluetooth adapters and registers the device that discovery and connect look up. Its
        // password 123456 is the one the tests type.
        rastreador = new DispositivoRastreador(MAC, "VTK-800X", "123456").liga();
        // setup() runs create, start and resume, so the list and the buttons exist before any test
        // touches them.
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    private ListView lista() {
        return main.findViewById(R.id.dispListView);
    }

    private DispositivosBluetooth gravados() {
        // A new instance loads the registered devices again on each call, so it reflects every
        // write made since the last call.
        DispositivosBluetooth dispositivos = new DispositivosBluetooth(app());
        dispositivos.carregaDispositivosRegistrados();
        return dispositivos;
    }

    /** The MAC + password dialog, filled and confirmed. */
    private Dialog digitaMac(String mac, String senha) {
        // The dialog is taken as the latest one shown after the click. It is returned so that a
        // caller can check whether it stayed open after a rejected address.
        main.findViewById(R.id.fabConecta).performClick();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.edtMac)).setText(mac);
        ((EditText) dialogo.findViewById(R.id.edtSenha)).setText(senha);
        dialogo.findViewById(R.id.btnConecta).performClick();
        return dialogo;
    }

    private void aguardaTelaDoDispositivo() throws Exception {
        aguarda(() -> {
            // peekNextStartedActivity leaves the intent in the shadow's queue, so the condition
            // can be checked repeatedly without consuming it.
            Intent proxima = shadowOf(main).peekNextStartedActivity();
            return proxima != null && proxima.getComponent().getClassName().equals(ActivityControlaDispositivo.class.getName());
        });
    }

    @Test
    public void procuraEscolheEAdicionaMantidoAposReiniciar() throws Exception {
        main.findViewById(R.id.fabBluetooth).performClick();
        // The search screen is built from the exact intent main started for a result, so
        // receiveResult further down matches that request.
        Intent paraBusca = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityListaProcuraDispositivos busca = Robolectric.buildActivity(ActivityListaProcuraDispositivos.class, paraBusca).setup().get();
        ListView encontrados = busca.findViewById(R.id.lista_disp_procura);
        // Exactly one tracker is switched on, so the discovery list settles at one entry.
        aguarda(() -> encontrados.getAdapter().getCount() == 1);
        // populateItems creates the row views; without it, getChildAt(0) would have no view to
        // click.
        shadowOf(encontrados).populateItems();
        encontrados.performItemClick(encontrados.getChildAt(0), 0, 0);
        responde("123456");
        aguarda(busca::isFinishing);

        // The search activity's result code and intent are handed to main by hand, because the two
        // activities are built separately.
        shadowOf(main).receiveResult(paraBusca, shadowOf(busca).getResultCode(), shadowOf(busca).getResultIntent());
        assertEquals(1, lista().getAdapter().getCount());
        assertEquals("VTK-800X", gravados().getDispositivo(0).getHostName());
        assertEquals("123456", gravados().getDispositivo(0).getSenha());

        // A second ActivityMain starts with nothing in memory, so a count of one shows that the
        // device was kept across a restart.
        ActivityMain reiniciada = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals(1, ((ListView) reiniciada.findViewById(R.id.dispListView)).getAdapter().getCount());
    }

    @Test
    public void adicionaPorMacESenhaRecusandoMacInvalido() throws Exception {
        // ZZ is not a hex pair, so the dialog stays showing and the stored count stays 0.
        assertTrue(digitaMac("00:11:22:33:44:ZZ", "123456").isShowing());
        assertEquals(0, gravados().getCount());

        digitaMac(MAC, "123456");
        aguardaTelaDoDispositivo();
        assertEquals(MAC, gravados().getDispositivo(0).getEndereco());
    }

    @Test
    public void adicionaPeloCodigoDeBarras() throws Exception {
        main.findViewById(R.id.fabConecta).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnBarcode).performClick();
        Intent paraLeitor = shadowOf(main).getNextStartedActivityForResult().intent;
        // The barcode is built by concatenation and ends with a dash followed by the MAC. The
        // assertions below expect that MAC and the password 123456 to be what gets stored.
        String codigo = "359710041234567" + "LOTE000042" + "123456" + "-" + MAC;
        shadowOf(main).receiveResult(paraLeitor, Activity.RESULT_OK, new Intent().putExtra("Barcode", codigo));
        aguardaTelaDoDispositivo();
        assertEquals(MAC, gravados().getDispositivo(0).getEndereco());
        assertEquals("123456", gravados().getDispositivo(0).getSenha());
    }

    @Test
    public void renomeiaEExclui() throws Exception {
        digitaMac(MAC, "123456");
        aguardaTelaDoDispositivo();
        shadowOf(lista()).populateItems();
        // The long-click listener is called directly, and responde then answers the rename prompt
        // with the new name.
        lista().getOnItemLongClickListener().onItemLongClick(lista(), lista().getChildAt(0), 0, 0);
        responde("Caminhão 12");
        assertEquals("Caminhão 12", gravados().getDispositivo(0).getHostName());

        // The rows are populated again before reaching the icon2 button. The delete must be
        // confirmed in the alert dialog before both the storage and the adapter drop to 0.
        shadowOf(lista()).populateItems();
        lista().getChildAt(0).findViewById(R.id.icon2).performClick();
        confirma(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, gravados().getCount());
        assertEquals(0, lista().getAdapter().getCount());
    }

    @Test
    public void conectaAoGravadoESenhaErradaAvisa() throws Exception {
        // Two devices are stored before a new ActivityMain is built. The first has the tracker's
        // MAC but the password 999999, which the tracker rejects with BT+ERRO1 because it expects
        // 123456. The second has an address that no tracker is switched on for, so connect()
        // throws.
        DispositivosBluetooth dispositivos = new DispositivosBluetooth(app());
        dispositivos.adicionaDispositivo("VTK-800X", MAC, "999999");
        dispositivos.adicionaDispositivo("Outro", "00:11:22:33:44:66", "123456");
        dispositivos.gravaDispositivosRegistrados();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();

        // A null view still makes performItemClick call the item listener for position 0.
        lista().performItemClick(null, 0, 0);
        aguarda(() -> ShadowToast.showedToast("Erro na Senha"));
        assertNull(ConexaoBluetooth.getInstance().getMmSocket());

        lista().performItemClick(null, 1, 0);
        aguarda(() -> ShadowToast.showedToast("Erro na conexão"));
    }
}

/*
 * Walks service orders through ActivityMain, ActivityControlaOrders, ActivityDetalheOrderItem and
 * ActivityFotosOrderItem. Each screen is built from the intent the previous one started. Status
 * changes, item edits, barcode and tracker results, and photos are checked in three places: the
 * screen's views, local storage read through InstallerOrders and InstallerOrderPhoto, and what
 * servidor has received. Uploads run in the background, so server checks wait with aguarda. The
 * last test restarts the process while a status change is still unsent and expects it delivered
 * after the new start.
 */
package br.com.tellenia.vtkinstaller.view_controla_order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.tellenia.vtkinstaller.AppTest;
import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.InstallerOrder;
import br.com.tellenia.vtkinstaller.model.InstallerOrderItem;
import br.com.tellenia.vtkinstaller.model.InstallerOrderPhoto;
import br.com.tellenia.vtkinstaller.model.InstallerOrders;
import br.com.tellenia.vtkinstaller.stubs.DispositivoRastreador;
import br.com.tellenia.vtkinstaller.util.ActivityFotografa;
import br.com.tellenia.vtkinstaller.view_controla_dispositivo.ActivityControlaDispositivo;
import br.com.tellenia.vtkinstaller.view_main.ActivityListaProcuraDispositivos;
import br.com.tellenia.vtkinstaller.view_main.ActivityMain;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class OrdemTest extends AppTest {
    /**
     * Main screen of the current test. The helpers open orders from it, so it must be set before
     * abreOrdem is used.
     */
    private ActivityMain main;

    /** The order screen of the order with this customer, opened from the Orders tab. */
    private ActivityControlaOrders abreOrdem(String cliente) {
        ListView ordens = main.findViewById(R.id.ordersListView);
        clicaLinha(ordens, posicao(ordens, R.id.firstLine_order_customer, cliente));
        // Builds the started intent into a real activity so its buttons and lists can be driven.
        return Robolectric.buildActivity(ActivityControlaOrders.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The item screen of the item with this plate, opened from the order's Items tab. */
    private ActivityDetalheOrderItem abreItem(ActivityControlaOrders ordem, String placa) {
        ListView itens = ordem.findViewById(R.id.lstItensOrder);
        clicaLinha(itens, posicao(itens, R.id.item_order_placa, placa));
        return Robolectric.buildActivity(ActivityDetalheOrderItem.class, shadowOf(ordem).getNextStartedActivity()).setup().get();
    }

    /** The item with this plate, of the first order started: its screen. */
    private ActivityDetalheOrderItem abreItemDaOrdemIniciada(String placa) throws Exception {
        main = abreOrdens();
        ActivityControlaOrders ordem = abreOrdem("Transportes Andrade Ltda");
        // Starts order 1001 with its first button; the item tests rely on editing items of a
        // started order.
        ordem.findViewById(R.id.btnMudaStatus1).performClick();
        return abreItem(ordem, placa);
    }

    private static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    private static InstallerOrder guardada(String id) {
        // Reads the order as stored locally, independent of any open screen.
        return InstallerOrders.getOrderPeloId(app(), id, null);
    }

    /** Waits until the upload thread has sent this order with its status to the API stand-in. */
    private void aguardaNoServidor(String id, String status) throws Exception {
        aguarda(() -> status.equals(servidor.ordem(id).optString("status")));
    }

    @Test
    public void detalhesEStatusSeguemAsRegrasEChegamAoServidor() throws Exception {
        main = abreOrdens();
        ActivityControlaOrders publica = abreOrdem("Frota Pampa Logística");
        // The public order shows 15 detail rows and offers Reservar first.
        assertEquals("Pública", texto(publica, R.id.txtEstadoOrder));
        assertEquals(15, ((ListView) publica.findViewById(R.id.lstDetalhesOrder)).getAdapter().getCount());
        assertEquals("Reservar", texto(publica, R.id.btnMudaStatus1));
        publica.findViewById(R.id.btnMudaStatus1).performClick();
        // Reserving and then starting take two presses of the same button, whose label follows the
        // state.
        assertEquals("Iniciar", texto(publica, R.id.btnMudaStatus1));
        publica.findViewById(R.id.btnMudaStatus1).performClick();
        assertEquals("Iniciada", texto(publica, R.id.txtEstadoOrder));
        assertEquals("Finalizar", texto(publica, R.id.btnMudaStatus2));

        publica.findViewById(R.id.btnCoordenadas).performClick();
        // The coordinates button starts a geo intent with six decimal places.
        assertTrue(shadowOf(publica).getNextStartedActivity().getDataString().startsWith("geo:30.020000,51.209999"));

        ActivityControlaOrders outra = abreOrdem("Transportes Andrade Ltda");
        outra.findViewById(R.id.btnMudaStatus1).performClick();
        // While order 1003 is started, starting order 1001 is refused with an alert, and 1001
        // keeps status L in storage.
        assertEquals("Erro ao iniciar Ordem", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("L", guardada("1001").getStatus());

        // Pressing the first button on the started order brings it back to Disponível. Starting
        // again and then pressing Finalizar finishes it, and F must reach the server.
        publica.findViewById(R.id.btnMudaStatus1).performClick();
        assertEquals("Disponível", texto(publica, R.id.txtEstadoOrder));
        publica.findViewById(R.id.btnMudaStatus1).performClick();
        publica.findViewById(R.id.btnMudaStatus2).performClick();
        assertEquals("Finalizada", texto(publica, R.id.txtEstadoOrder));
        aguardaNoServidor("1003", "F");
    }

    @Test
    public void itensAtualizadosDoServidorEAbertos() throws Exception {
        main = abreOrdens();
        // The server copy changes after the list has loaded, so the new device code can appear
        // only through the refresh.
        servidor.ordem("1001").getJSONArray("itens").getJSONObject(0).put("device_code", "359710049999999");
        ActivityControlaOrders ordem = abreOrdem("Transportes Andrade Ltda");
        ListView itens = ordem.findViewById(R.id.lstItensOrder);
        assertEquals(2, itens.getAdapter().getCount());
        ordem.findViewById(R.id.button_refresh_itens_order).performClick();
        // Refresh reloads items in the background; the test waits for the code in a row's second
        // line.
        aguarda(() -> posicao(itens, R.id.secondLine_itensOrder, "359710049999999") >= 0);

        ActivityDetalheOrderItem item = abreItem(ordem, "IAB1C23");
        // Vehicle type and make show in the views with ids edtHoraInicioTesteIgnicao and
        // edtHoraFimTesteBloqueio.
        assertEquals("Caminhão", texto(item, R.id.edtHoraInicioTesteIgnicao));
        assertEquals("Volvo", texto(item, R.id.edtHoraFimTesteBloqueio));
    }

    @Test
    public void itemEditadoGravadoConectadoEComFotos() throws Exception {
        ActivityDetalheOrderItem item = abreItemDaOrdemIniciada("IAB1C23");
        // Saving is available on an item of a started order.
        assertTrue(item.findViewById(R.id.btnGravaItem).isEnabled());

        ((EditText) item.findViewById(R.id.edtResultadoTesteIgnicao)).setText("Azul");
        // A barcode result saves the item right away, color included, without pressing save. The
        // server then receives the color.
        item.findViewById(R.id.btnBarcode).performClick();
        shadowOf(item).receiveResult(shadowOf(item).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("Barcode", "359710041234567"));
        InstallerOrderItem gravado = guardada("1001").getItens().get(0);
        assertEquals("359710041234567", gravado.getDevice_code());
        assertEquals("Azul", gravado.getVehicle_color());
        aguarda(() -> "Azul".equals(servidor.ordem("1001").optJSONArray("itens").optJSONObject(0).optString("vehicle_color")));

        // The same device code on another item of the order is refused: an alert shows and item
        // 1's stored code stays empty.
        ActivityDetalheOrderItem outro = abreItem(abreOrdem("Transportes Andrade Ltda"), "IAB4D56");
        ((EditText) outro.findViewById(R.id.edtOrderDetDeviceCode)).setText("359710041234567");
        outro.findViewById(R.id.btnGravaItem).performClick();
        assertEquals("Erro ao gravar item", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("", guardada("1001").getItens().get(1).getDevice_code());
        // Connecting from this item opens the device search list.
        outro.findViewById(R.id.btnConectaItem).performClick();
        assertEquals(ActivityListaProcuraDispositivos.class.getName(), shadowOf(outro).getNextStartedActivity().getComponent().getClassName());

        // Clearing the device stores an empty code right away.
        item.findViewById(R.id.btnLimpaDev).performClick();
        assertEquals("", guardada("1001").getItens().get(0).getDevice_code());

        // A tracker with this MAC is switched on. The item gets the same MAC and 123456 in
        // edtResultadoTesteCelular, so connecting goes straight to the device screen.
        rastreador = new DispositivoRastreador(MAC, "VTK-800X", "123456").liga();
        ((EditText) item.findViewById(R.id.edtOrderDetDevBTMac)).setText(MAC);
        ((EditText) item.findViewById(R.id.edtResultadoTesteCelular)).setText("123456");
        item.findViewById(R.id.btnConectaItem).performClick();
        // The connection completes in the background, so the test waits until a screen has been
        // started before taking it.
        aguarda(() -> shadowOf(item).peekNextStartedActivity() != null);
        Intent controle = shadowOf(item).getNextStartedActivity();
        assertEquals(ActivityControlaDispositivo.class.getName(), controle.getComponent().getClassName());
        // The device screen receives the whole item, here id 5001, as a serializable extra.
        assertEquals("5001", ((InstallerOrderItem) controle.getSerializableExtra("InstallerOrderItem")).getIdinstallerorderitem());

        item.findViewById(R.id.btnFotos).performClick();
        assertEquals(ActivityFotosOrderItem.class.getName(), shadowOf(item).getNextStartedActivity().getComponent().getClassName());
        item.findViewById(R.id.btnItemDetalheHelp).performClick();
        // Item help passes index 4 in the indiceHelp extra.
        assertEquals(4, shadowOf(item).getNextStartedActivity().getIntExtra("indiceHelp", -1));
    }

    @Test
    public void trackerSemImeiNaBuscaMantemOCodigoDoItem() throws Exception {
        ActivityDetalheOrderItem item = abreItemDaOrdemIniciada("IAB1C23");
        item.findViewById(R.id.btnBarcode).performClick();
        shadowOf(item).receiveResult(shadowOf(item).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("Barcode", "359710041234567"));
        // The tracker reports an empty IMEI. After search and pairing, the item must keep the code
        // from the barcode and take the tracker's MAC.
        rastreador = new DispositivoRastreador(MAC, "VTK-800X", "123456");
        rastreador.imei = "";
        rastreador.liga();

        item.findViewById(R.id.btnConectaItem).performClick();
        // Without a MAC on the item, connecting starts the search for result. Its answer is
        // delivered by hand below.
        Intent paraBusca = shadowOf(item).getNextStartedActivityForResult().intent;
        ActivityListaProcuraDispositivos busca = Robolectric.buildActivity(ActivityListaProcuraDispositivos.class, paraBusca).setup().get();
        ListView encontrados = busca.findViewById(R.id.lista_disp_procura);
        aguarda(() -> encontrados.getAdapter().getCount() == 1);
        clicaLinha(encontrados, 0);
        // Answers the prompt shown after picking the device, with 123456.
        responde("123456");
        aguarda(busca::isFinishing);
        // Robolectric does not route a finished activity's result back, so the search's code and
        // intent are handed to the item explicitly.
        shadowOf(item).receiveResult(paraBusca, shadowOf(busca).getResultCode(), shadowOf(busca).getResultIntent());
        aguarda(() -> shadowOf(item).peekNextStartedActivity() != null);

        assertEquals("359710041234567", texto(item, R.id.edtOrderDetDeviceCode));
        assertEquals("359710041234567", guardada("1001").getItens().get(0).getDevice_code());
        assertEquals(MAC, guardada("1001").getItens().get(0).getBluetooth_mac());
    }

    @Test
    public void cincoFotosTiradasGuardadasEEnviadas() throws Exception {
        ActivityDetalheOrderItem item = abreItemDaOrdemIniciada("IAB1C23");
        item.findViewById(R.id.btnFotos).performClick();
        ActivityFotosOrderItem fotos = Robolectric.buildActivity(ActivityFotosOrderItem.class, shadowOf(item).getNextStartedActivity()).setup().get();

        // Slot position is the photo type, 0 to 4, under which InstallerOrderPhoto stores the
        // picture for item 5001.
        int[] slots = {R.id.imgFotoFrenteVeiculo, R.id.imgFotoFrenteDocumento, R.id.imgFotoVersoDocumento,
                R.id.imgFotoLocalInstalacao, R.id.imgFotoOutros};
        for (int tipo = 0; tipo < slots.length; tipo++) {
            fotos.findViewById(slots[tipo]).performClick();
            Intent paraFoto = shadowOf(fotos).getNextStartedActivityForResult().intent;
            ActivityFotografa camera = Robolectric.buildActivity(ActivityFotografa.class, paraFoto).setup().get();
            Bitmap tirada = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
            // Each photo gets its own red level, 0 to 160, so the five images differ.
            tirada.eraseColor(Color.rgb(40 * tipo, 80, 120));
            shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("data", tirada));
            // The photo screen receives no intent, so the picture must reach the slot through what
            // ActivityFotografa stored.
            shadowOf(fotos).receiveResult(paraFoto, shadowOf(camera).getResultCode(), null);

            ImageView slot = fotos.findViewById(slots[tipo]);
            // A width of 32 shows the slot holds the taken picture at its size.
            assertEquals(32, ((BitmapDrawable) slot.getDrawable()).getBitmap().getWidth());
            assertNotNull(InstallerOrderPhoto.carregaPreferencias(app(), "5001", tipo).getPhoto());
        }
        aguarda(() -> !servidor.fotos().isEmpty());
        // The first upload received is type 0, tied to item 5001.
        JSONObject enviada = servidor.fotos().get(0);
        assertEquals("5001", enviada.getString("idinstallerorderitem"));
        assertEquals(0, enviada.getInt("type"));
    }

    @Test
    public void ordemNaFilaAntesDeReiniciarAindaEEnviada() throws Exception {
        main = abreOrdens();
        // With the server stopped, starting the order cannot be sent and stays queued.
        servidor.para();
        ActivityControlaOrders ordem = abreOrdem("Transportes Andrade Ltda");
        ordem.findViewById(R.id.btnMudaStatus1).performClick();

        // A new process and server, with the installer registered again, leave only the queue to
        // carry status S. A fresh ActivityMain must send it.
        novoProcesso();
        iniciaServidor();
        servidor.cadastra("APA91teste", "Ana", "11999990000");
        Robolectric.buildActivity(ActivityMain.class).setup();
        aguardaNoServidor("1001", "S");
    }
}

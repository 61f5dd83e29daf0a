package br.com.tellenia.vtkinstaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.tellenia.vtkinstaller.model.DispositivosBluetooth;
import br.com.tellenia.vtkinstaller.model.Installer;
import br.com.tellenia.vtkinstaller.stubs.DispositivoRastreador;
import br.com.tellenia.vtkinstaller.stubs.ServidorApi;
import br.com.tellenia.vtkinstaller.util.ConexaoBluetooth;
import br.com.tellenia.vtkinstaller.util.WebServiceVelotrack;
import br.com.tellenia.vtkinstaller.view_controla_dispositivo.ActivityControlaDispositivo;
import br.com.tellenia.vtkinstaller.view_main.ActivityMain;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: Robolectric, and the process-wide singletons dropped after each test
 * as a new process would start without them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DispositivoRastreador.Adaptador.class, DispositivoRastreador.Socket.class})
public abstract class AppTest {

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static Installer instaladorConfirmado() {
        Installer installer = new Installer();
        installer.setApp_instance("APA91teste");
        installer.setName("Ana");
        installer.setMobile_phone("11999990000");
        installer.setCountry_code("BR");
        installer.setCountry_area_code("55");
        installer.setIdinstaller("7");
        installer.setStatus("C");
        installer.gravaPreferencias(app());
        return installer;
    }

    /**
     * Lets the main looper run, as the app's own, until the condition holds (30 s at most).
     */
    protected static void aguarda(BooleanSupplier condicao) throws InterruptedException {
        long fim = System.currentTimeMillis() + 30000;
        while (!condicao.getAsBoolean()) {
            if (System.currentTimeMillis() > fim) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected ServidorApi servidor;

    /** The API stand-in on a free port, with the app's setting pointing at it. */
    protected ServidorApi iniciaServidor() throws Exception {
        servidor = new ServidorApi(0);
        System.setProperty("vtkinstaller.host", servidor.getHost());
        return servidor;
    }

    protected static final String MAC = "00:11:22:33:44:55";
    protected DispositivoRastreador rastreador;
    protected ActivityController<ActivityControlaDispositivo> telaDoDispositivo;

    /** The device screen as the app opens it: a saved tracker tapped on the Equipment tab. */
    protected ActivityControlaDispositivo abreTelaDoDispositivo() throws Exception {
        instaladorConfirmado();
        rastreador = new DispositivoRastreador(MAC, "VTK-800X", "123456").liga();
        DispositivosBluetooth dispositivos = new DispositivosBluetooth(app());
        dispositivos.adicionaDispositivo("VTK-800X", MAC, "123456");
        dispositivos.gravaDispositivosRegistrados();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ((ListView) main.findViewById(R.id.dispListView)).performItemClick(null, 0, 0);
        aguarda(() -> shadowOf(main).peekNextStartedActivity() != null);
        telaDoDispositivo = Robolectric.buildActivity(ActivityControlaDispositivo.class,
                shadowOf(main).getNextStartedActivity()).setup();
        return telaDoDispositivo.get();
    }

    /** The main screen with the API stand-in's orders fetched (Orders tab, refresh). */
    protected ActivityMain abreOrdens() throws Exception {
        iniciaServidor();
        Installer installer = instaladorConfirmado();
        servidor.cadastra(installer.getApp_instance(), installer.getName(), installer.getMobile_phone());
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.fabRefreshOrders).performClick();
        aguarda(() -> ((ListView) main.findViewById(R.id.ordersListView)).getAdapter().getCount() == 2);
        return main;
    }

    /** Position of the row whose text view idTexto shows texto, -1 when none. */
    protected static int posicao(ListView lista, int idTexto, String texto) {
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            View linha = lista.getAdapter().getView(i, null, lista);
            if (((TextView) linha.findViewById(idTexto)).getText().toString().equals(texto)) {
                return i;
            }
        }
        return -1;
    }

    /** A row of a list tapped, whether or not it is on the screen. */
    protected static View clicaLinha(ListView lista, int posicao) {
        View linha = lista.getAdapter().getView(posicao, null, lista);
        lista.performItemClick(linha, posicao, lista.getAdapter().getItemId(posicao));
        shadowOf(Looper.getMainLooper()).idle();
        return linha;
    }

    /** The text typed in the latest dialog with a text field, then OK. */
    protected static void responde(String texto) {
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((FrameLayout) dialogo.findViewById(android.R.id.custom)).getChildAt(0)).setText(texto);
        confirma(dialogo);
    }

    /** OK in the dialog, and what it starts run. */
    protected static void confirma(AlertDialog dialogo) {
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void novoProcesso() throws Exception {
        if (telaDoDispositivo != null) {
            // its Tools tab polls the device until the screen is gone
            if (telaDoDispositivo.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                telaDoDispositivo.pause().stop();
            }
            telaDoDispositivo.destroy();
        }
        DispositivoRastreador.desligaTodos();
        ConexaoBluetooth.getInstance().disconectaSPP();
        // the app's readers end on the closed links; none may reach into the next test
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ConexaoBluetooth.ConnectedThread) {
                thread.join(5000);
            }
        }
        zera(ConexaoBluetooth.class, "instance");
        zera(WebServiceVelotrack.class, "instance");
        if (servidor != null) {
            servidor.para();
            System.clearProperty("vtkinstaller.host");
        }
    }

    private static void zera(Class<?> classe, String campo) throws Exception {
        Field field = classe.getDeclaredField(campo);
        field.setAccessible(true);
        field.set(null, null);
    }
}

package br.com.tellenia.vtkinstaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import br.com.tellenia.vtkinstaller.model.Installer;
import br.com.tellenia.vtkinstaller.stubs.DispositivoRastreador;
import br.com.tellenia.vtkinstaller.stubs.ServidorApi;
import br.com.tellenia.vtkinstaller.util.ConexaoBluetooth;
import br.com.tellenia.vtkinstaller.util.WebServiceVelotrack;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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
     * Lets the main looper run, as the app's own, until the condition holds (5 s at most).
     */
    protected static void aguarda(BooleanSupplier condicao) throws InterruptedException {
        long fim = System.currentTimeMillis() + 5000;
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

    @After
    public void novoProcesso() throws Exception {
        DispositivoRastreador.desligaTodos();
        Field leitor = ConexaoBluetooth.class.getDeclaredField("mThreadConnected");
        leitor.setAccessible(true);
        Thread thread = (Thread) leitor.get(null);
        if (thread != null) {
            thread.join(5000);
        }
        ConexaoBluetooth.getInstance().disconectaSPP();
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

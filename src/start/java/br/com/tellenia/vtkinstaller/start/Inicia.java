/*
 * Runs the app once on Robolectric from a plain main method. main hands the single @Test method to
 * JUnitCore so the Robolectric runner supplies the Android environment, shadows and screen
 * qualifiers. The test first sets up the API server and the tracker, then builds ActivityMain and
 * follows at most one redirect. It then settles the main looper before reading the views of the
 * screen it reached.
 */
package br.com.tellenia.vtkinstaller.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.tellenia.vtkinstaller.stubs.DispositivoRastreador;
import br.com.tellenia.vtkinstaller.stubs.ServidorApi;
import br.com.tellenia.vtkinstaller.view_main.ActivityMain;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): starts the API stand-in and points the app at it, switches the tracker
 * stand-in on (Bluetooth discovery and its socket), launches ActivityMain on
 * Robolectric, follows it to the screen it opens, prints that screen's texts and writes its picture
 * to target/inicio.png. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = {DispositivoRastreador.Adaptador.class, DispositivoRastreador.Socket.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Inicia {

    public static void main(String[] args) {
        Result resultado = JUnitCore.runClasses(Inicia.class);
        for (Failure falha : resultado.getFailures()) {
            System.err.println(falha.getTrace());
        }
        // Exit status 0 only when the run succeeded and 1 otherwise, so a script can check the
        // outcome.
        System.exit(resultado.wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void inicia() throws Exception {
        // Port 0 asks for a free port, and getHost then reports the address actually in use.
        ServidorApi servidor = new ServidorApi(0);
        // Set before ActivityMain is built, so the app already sees this host when its screens
        // start.
        System.setProperty("vtkinstaller.host", servidor.getHost());
        System.out.println("API (stand-in) em " + servidor.getHost());
        DispositivoRastreador rastreador = new DispositivoRastreador("00:11:22:33:44:55", "VTK-800X", "123456").liga();
        System.out.println("Rastreador (stand-in) " + rastreador.nome + " " + rastreador.mac + ", senha " + rastreador.senha);
        // setup() takes the activity through create, start and resume, so onCreate's redirect
        // decision has already run when get() returns.
        Activity tela = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Intent proxima = shadowOf(tela).getNextStartedActivity();
        // True for an installer who is not confirmed, where ActivityMain starts registration and
        // finishes; only that one hop is followed, and a screen opened by the second activity is
        // not.
        if (tela.isFinishing() && proxima != null) {
            // Unchecked cast of the class named in the Intent, which is why the method suppresses
            // the warning.
            Class<? extends Activity> classe = (Class<? extends Activity>) Class.forName(proxima.getComponent().getClassName());
            tela = Robolectric.buildActivity(classe, proxima).setup().get();
        }
        // Runs the posted work, such as fragment transactions and layout, so the views below are
        // filled in and measured.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = tela.getWindow().getDecorView();
        System.out.println("Tela: " + tela.getClass().getSimpleName() + " \"" + tela.getTitle() + "\"");
        imprimeTextos(decor);
        // The size comes from the decor view's layout under the w360dp-h640dp qualifiers; a zero
        // width or height would make createBitmap throw IllegalArgumentException.
        Bitmap imagem = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(imagem));
        // The relative path is resolved against the working directory, and the target folder must
        // already exist or FileOutputStream throws FileNotFoundException.
        File png = new File("target/inicio.png");
        try (FileOutputStream saida = new FileOutputStream(png)) {
            imagem.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        System.out.println("Imagem: " + png.getAbsolutePath());
    }

    // Depth-first walk in child order. A view that is not VISIBLE is skipped together with
    // everything under it.
    private static void imprimeTextos(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Text wins over hint; a field that is empty but has a hint prints the hint in
            // brackets, e.g. "[Nome]", and a view with neither prints nothing.
            String texto = textView.getText().length() > 0 ? textView.getText().toString()
                    : textView.getHint() != null ? "[" + textView.getHint() + "]" : "";
            if (!texto.isEmpty()) {
                System.out.println("  " + texto);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                imprimeTextos(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

/*
 * Checks the profile tab of ActivityMain: the registration code and password fields show the
 * stored installer's data, and a photo taken through ActivityFotografa is sent to the server with
 * the new name when saved. Saving for an installer the server does not hold must show an error
 * toast. The photo path is driven by hand across two activities: results are passed back with
 * receiveResult, and main's lifecycle is moved in the order a device uses.
 */
package br.com.tellenia.vtkinstaller.view_main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;

import br.com.tellenia.vtkinstaller.AppTest;
import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.Installer;
import br.com.tellenia.vtkinstaller.util.ActivityFotografa;
import br.com.tellenia.vtkinstaller.util.ConexaoBluetooth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class FragmentMainProfileTest extends AppTest {

    @Test
    public void mostraORegistroTiraFotoEGravaNoServidor() throws Exception {
        iniciaServidor();
        Installer installer = instaladorConfirmado();
        // The installer is registered on the server here. falhaAoGravarAvisa leaves this step out
        // and expects the save error toast.
        servidor.cadastra(installer.getApp_instance(), installer.getName(), installer.getMobile_phone());
        ActivityController<ActivityMain> tela = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = tela.get();
        // The code field shows the installer id 7. The password field shows getMD5 of the
        // app-instance string from index 28 on.
        assertEquals("7", ((EditText) main.findViewById(R.id.edtCodRegistro)).getText().toString());
        assertEquals(ConexaoBluetooth.getMD5("APA91teste").substring(28),
                ((EditText) main.findViewById(R.id.edtSenhaRegistro)).getText().toString());

        ((EditText) main.findViewById(R.id.edtName)).setText("Ana Maria");
        main.findViewById(R.id.imgPhoto).performClick();
        ShadowActivity shadowMain = shadowOf(main);
        Intent paraFoto = shadowMain.getNextStartedActivityForResult().intent;
        // Main is paused and stopped while the photo screen is in front, and is restarted before
        // the result arrives and resumed after it.
        tela.pause().stop();
        ActivityFotografa foto = Robolectric.buildActivity(ActivityFotografa.class, paraFoto).setup().get();
        // A 40 by 40 blue bitmap is returned under the "data" extra, the key a camera capture
        // result uses for its thumbnail.
        Bitmap tirada = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        tirada.eraseColor(Color.BLUE);
        // ActivityFotografa itself starts an activity for a result. That activity's answer is fed
        // back to it, and ActivityFotografa's own result is then passed on to main.
        shadowOf(foto).receiveResult(shadowOf(foto).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", tirada));
        tela.restart();
        shadowMain.receiveResult(paraFoto, shadowOf(foto).getResultCode(), shadowOf(foto).getResultIntent());
        tela.resume();

        main.findViewById(R.id.btnGravar).performClick();
        // The save has finished once the stored name changes. At that point the server must hold
        // the name and a non-empty profile_picture.
        aguarda(() -> "Ana Maria".equals(Installer.carregaPreferencias(app()).getName()));
        assertEquals("Ana Maria", servidor.instalador("APA91teste").getString("name"));
        assertFalse(servidor.instalador("APA91teste").getString("profile_picture").isEmpty());
    }

    @Test
    public void falhaAoGravarAvisa() throws Exception {
        iniciaServidor();
        instaladorConfirmado();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.btnGravar).performClick();
        aguarda(() -> ShadowToast.showedToast("Erro na gravação das preferências. Verifique a conexão internet e tente novamente."));
    }
}

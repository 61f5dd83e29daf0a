/*
 * Tests three AppUtil helpers under Robolectric. limpaComando turns runs of spaces into slashes.
 * chamaHelp's started intent opens ActivityHelp with a fragment chosen by index. intentFotografa's
 * ActivityFotografa launches the camera and stores a returned bitmap as Base64 in Photo
 * preferences.
 */
package br.com.tellenia.vtkinstaller.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;

import br.com.tellenia.vtkinstaller.AppTest;
import br.com.tellenia.vtkinstaller.model.Photo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class AppUtilTest extends AppTest {

    @Test
    public void limpaComandoTrocaBrancosPorBarra() {
        // Each run of spaces becomes one slash, and a trailing run does too, so "OK  " ends as
        // "OK/". Text with no spaces passes through unchanged.
        assertEquals("+RET:AT+CCID/89550123456789012345/OK/", AppUtil.limpaComando("+RET:AT+CCID  89550123456789012345  OK  "));
        assertEquals("OK/PARAM/50/7", AppUtil.limpaComando("OK/PARAM/50/7"));
    }

    /**
     * Opens help the way the app does. The intent chamaHelp starts from a plain activity is built
     * into ActivityHelp, and the fragment placed in the content view is returned for its type to
     * be checked.
     */
    private Fragment helpAberto(int indice) {
        Activity origem = Robolectric.setupActivity(Activity.class);
        AppUtil.chamaHelp(origem, indice);
        Intent intent = shadowOf(origem).getNextStartedActivity();
        ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class, intent).setup().get();
        return help.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void helpZeroMostraOHelpDasOrdensEOsOutrosOGenerico() {
        assertTrue(helpAberto(0) instanceof FragmentHelpListaOrdensInstalacao);
        // Index 6 is checked as an index other than 0; it gets the generic help.
        assertTrue(helpAberto(6) instanceof FragmentHelpGenerico);
    }

    @Test
    public void telaDeFotoGuardaAFotoDaCameraOuNadaSeCancelada() {
        Activity origem = Robolectric.setupActivity(Activity.class);
        Intent intent = AppUtil.intentFotografa(origem, null, false);
        ActivityFotografa foto = Robolectric.buildActivity(ActivityFotografa.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(foto);
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        // The photo screen must hand off to the platform camera action, not capture by itself.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap tirada = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        tirada.eraseColor(Color.RED);
        shadow.receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", tirada));

        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The stored value is Base64 of an image the platform decoder reads back. Width and height
        // must equal the 64 by 48 bitmap, so it is stored at its own size.
        byte[] jpeg = Base64.decode(Photo.carregaPreferencias(origem).getPhoto(), Base64.DEFAULT);
        Bitmap guardada = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(64, guardada.getWidth());
        assertEquals(48, guardada.getHeight());

        // A fresh activity from the same intent covers cancelling: it finishes with
        // RESULT_CANCELED and sets no result intent.
        ActivityFotografa cancelada = Robolectric.buildActivity(ActivityFotografa.class, intent).setup().get();
        shadowOf(cancelada).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelada).getResultCode());
        assertNull(shadowOf(cancelada).getResultIntent());
    }
}

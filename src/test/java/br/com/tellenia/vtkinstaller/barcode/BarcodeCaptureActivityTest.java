/*
 * Drives BarcodeCaptureActivity with a made-up photo. The helper starts the activity, answers the
 * camera request it makes with a bitmap, and returns the shadow so each test can read the result.
 * One test draws a CODE_128 barcode as black and white pixels and expects the same digits back
 * under "Barcode" with RESULT_OK. The other sends a blank white image and expects no result
 * intent.
 */
package br.com.tellenia.vtkinstaller.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import br.com.tellenia.vtkinstaller.AppTest;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class BarcodeCaptureActivityTest extends AppTest {

    /**
     * Starts the activity with AutoFocus on and UseFlash off. It then answers the first activity
     * started for result with RESULT_OK and the bitmap under "data", which is how a camera
     * thumbnail reply is shaped.
     */
    private static ShadowActivity fotografa(Bitmap foto) {
        Intent intent = new Intent().putExtra("AutoFocus", true).putExtra("UseFlash", false);
        ShadowActivity shadow = shadowOf(Robolectric.buildActivity(BarcodeCaptureActivity.class, intent).setup().get());
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", foto));
        return shadow;
    }

    @Test
    public void devolveOCodigoDaFoto() throws Exception {
        String codigo = "359710041234567";
        BitMatrix matriz = new MultiFormatWriter().encode(codigo, BarcodeFormat.CODE_128, 480, 120);
        // The bitmap takes its size from the matrix, not from the 480 by 120 passed to encode, so
        // every pixel has a matrix bit.
        Bitmap foto = Bitmap.createBitmap(matriz.getWidth(), matriz.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < matriz.getWidth(); x++) {
            for (int y = 0; y < matriz.getHeight(); y++) {
                // Set bits become black bars and clear bits a white background, giving the decoder
                // high contrast.
                foto.setPixel(x, y, matriz.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        ShadowActivity shadow = fotografa(foto);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(codigo, shadow.getResultIntent().getStringExtra("Barcode"));
    }

    @Test
    public void fotoSemCodigoNaoDevolveIntent() {
        Bitmap branca = Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888);
        branca.eraseColor(Color.WHITE);
        // A photo with no readable code leaves the result intent unset, so it reads as null.
        assertNull(fotografa(branca).getResultIntent());
    }
}

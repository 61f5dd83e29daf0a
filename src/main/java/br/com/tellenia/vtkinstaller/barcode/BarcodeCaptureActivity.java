package br.com.tellenia.vtkinstaller.barcode;

import android.content.Intent;
import android.graphics.Bitmap;

import br.com.tellenia.vtkinstaller.util.ActivityFotografa;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;

/**
 * Asks the camera app for a picture and reads the barcode in it. The code is returned in the
 * "Barcode" extra; when nothing was read there is no result Intent.
 */
public class BarcodeCaptureActivity extends ActivityFotografa {

    @Override
    protected void recebeFoto(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap imagem = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        try {
            String codigo = new MultiFormatReader().decode(imagem,
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
            setResult(RESULT_OK, new Intent().putExtra("Barcode", codigo));
        } catch (NotFoundException e) {
            setResult(RESULT_CANCELED);
        }
    }
}

/*
 * Takes one picture through the system camera app and hands it to recebeFoto, which subclasses
 * such as BarcodeCaptureActivity override to use the bitmap differently. onCreate shows the Base64
 * photo passed in EXTRA_FOTO and starts the capture; onActivityResult checks what came back and
 * finishes the screen whatever the outcome, so each launch yields exactly one result.
 */
package br.com.tellenia.vtkinstaller.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.widget.ImageView;

import br.com.tellenia.vtkinstaller.model.Photo;

import java.io.ByteArrayOutputStream;

/**
 * Photo screen: shows the current photo and asks the camera app for a new one. The new photo is
 * written with Photo.gravaPreferencias (JPEG, Base64) before RESULT_OK; a cancel changes nothing.
 */
public class ActivityFotografa extends AppCompatActivity {
    public static final String EXTRA_FOTO = "foto";
    public static final String EXTRA_PERFIL = "fotoPerfil";
    private static final int REQUEST_CAMERA = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        setContentView(imageView);
        String fotoAtual = getIntent().getStringExtra(EXTRA_FOTO);
        if (fotoAtual != null && !fotoAtual.isEmpty()) {
            byte[] b = Base64.decode(fotoAtual, Base64.DEFAULT);
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(b, 0, b.length));
        }
        // Only on first creation: after a rotation or restore the capture request is already
        // running, and starting it again would open a second camera screen.
        if (savedInstanceState == null) {
            // No output URI is given, so the camera app returns only a small thumbnail in the
            // "data" extra, which is what onActivityResult reads.
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A different request code, a cancel, a missing Intent or a "data" extra that is not a
        // Bitmap are all reported as RESULT_CANCELED.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && data != null
                && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            recebeFoto((Bitmap) data.getExtras().get("data"));
        } else {
            setResult(RESULT_CANCELED);
        }
        // Runs on both branches, so the result set by recebeFoto or by the else branch reaches the
        // caller immediately.
        finish();
    }

    /**
     * The profile picture is kept smaller than the order photos.
     */
    protected void recebeFoto(Bitmap bitmap) {
        int maximo = getIntent().getBooleanExtra(EXTRA_PERFIL, false) ? 320 : 1024;
        // The longer side is capped at maximo and never enlarged: for a 4000x3000 order photo the
        // scale is 1024/4000 = 0.256, giving 1024x768, while a 200x150 thumbnail keeps scale 1.
        float escala = Math.min(1f, (float) maximo / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap foto = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * escala),
                Math.round(bitmap.getHeight() * escala), true);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG quality 85 out of 100.
        foto.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
        Photo photo = new Photo();
        photo.setPhoto(Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT));
        // Saved before setResult so a caller that reads the preferences on RESULT_OK already finds
        // the new photo.
        photo.gravaPreferencias(this);
        setResult(RESULT_OK);
    }
}

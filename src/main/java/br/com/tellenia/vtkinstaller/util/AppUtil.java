package br.com.tellenia.vtkinstaller.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import br.com.tellenia.vtkinstaller.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by every screen: log tag, current date, device reply cleanup, enabling views,
 * error dialog, help and photo screens.
 */
public class AppUtil {

    public static String getTag() {
        return "vtkinstaller";
    }

    /**
     * "yyyy-MM-dd HH:mm:ss". A new format each call, since worker threads call it too.
     */
    public static String obtemDataAtual() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Device replies arrive with CR/LF turned into blanks; each run of blanks becomes "/".
     */
    public static String limpaComando(String comando) {
        return comando.replaceAll(" +", "/");
    }

    public static void habilitaComponentes(ViewGroup layout, boolean habilita) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            child.setEnabled(habilita);
            if (child instanceof ViewGroup) {
                habilitaComponentes((ViewGroup) child, habilita);
            }
        }
    }

    public static void mostraErro(String titulo, String mensagem, Context context) {
        new AlertDialog.Builder(context, R.style.MyAlertDialogStyleError)
                .setTitle(titulo)
                .setMessage(mensagem)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Index 0 is the order list's help; any other index is the generic help with that screen's
     * text (R.array.textos_help).
     */
    public static void chamaHelp(Context context, int indice) {
        Intent intent = new Intent(context, ActivityHelp.class);
        intent.putExtra(ActivityHelp.EXTRA_INDICE, indice);
        context.startActivity(intent);
    }

    /**
     * The photo screen returns RESULT_OK after writing the new photo with Photo.gravaPreferencias.
     */
    public static Intent intentFotografa(Context context, String fotoBase64, boolean fotoPerfil) {
        Intent intent = new Intent(context, ActivityFotografa.class);
        intent.putExtra(ActivityFotografa.EXTRA_FOTO, fotoBase64);
        intent.putExtra(ActivityFotografa.EXTRA_PERFIL, fotoPerfil);
        return intent;
    }
}

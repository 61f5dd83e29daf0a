/*
 * Gets a GCM registration id for the app, reusing one already stored in the Installer preferences.
 * registerIfNeeded answers at once from the stored value; otherwise it runs the blocking register
 * call on a new thread and posts the outcome back to the main looper. There the id is saved and
 * the handler called, so every handler callback and preference write happens on the main thread.
 */
package br.com.tellenia.vtkinstaller.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import br.com.tellenia.vtkinstaller.model.Installer;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Obtains the push registration id once and keeps it in Installer.app_instance.
 */
public class GCMClientManager {
    private final Activity activity;
    private final String projectNumber;

    /**
     * Callers must implement onSuccess; onFailure receives only the exception message and by
     * default just logs it.
     */
    public static abstract class RegistrationCompletedHandler {
        public abstract void onSuccess(String registrationId, boolean isNewRegistration);

        public void onFailure(String ex) {
            Log.e(AppUtil.getTag(), "Registro GCM falhou: " + ex);
        }
    }

    public GCMClientManager(Activity activity, String projectNumber) {
        this.activity = activity;
        this.projectNumber = projectNumber;
    }

    /**
     * An id already stored is kept and handed on; else a new one is asked for off the main thread
     * and stored before the handler hears of it.
     */
    public void registerIfNeeded(final RegistrationCompletedHandler handler) {
        String registrationId = Installer.carregaPreferencias(activity).getApp_instance();
        if (registrationId != null && !registrationId.isEmpty()) {
            handler.onSuccess(registrationId, false);
            return;
        }
        // Created on the calling thread but bound to the main looper, so the posts below run on
        // the UI thread even though the worker thread has no looper.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String novoId = GoogleCloudMessaging.getInstance(activity).register(projectNumber);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // The Installer is reloaded when the id arrives rather than read
                            // earlier, so other fields saved while the request was running are not
                            // overwritten.
                            Installer installer = Installer.carregaPreferencias(activity);
                            installer.setApp_instance(novoId);
                            installer.gravaPreferencias(activity);
                            handler.onSuccess(novoId, true);
                        }
                    });
                } catch (final IOException e) {
                    // Only IOException is caught. Nothing is stored on failure, so the next call
                    // to registerIfNeeded tries to register again.
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onFailure(e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }
}

/*
 * Checks GCMClientManager.registerIfNeeded against the id kept in Installer preferences. The first
 * call reports a new id and stores it. A second call reports the same id as not new and leaves the
 * stored value as it was. Each answer arrives through the handler, so the helper waits for it
 * before the test goes on.
 */
package br.com.tellenia.vtkinstaller.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import br.com.tellenia.vtkinstaller.AppTest;
import br.com.tellenia.vtkinstaller.model.Installer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GCMClientManagerTest extends AppTest {
    /**
     * Each callback adds {registrationId, isNewRegistration}, in call order.
     */
    private final List<Object[]> respostas = new ArrayList<>();

    private void registra(Activity activity) throws Exception {
        // Taken before the call so the wait ends when exactly one more answer arrives: 1 for the
        // first call, 2 for the second.
        final int esperadas = respostas.size() + 1;
        new GCMClientManager(activity, "123").registerIfNeeded(new GCMClientManager.RegistrationCompletedHandler() {
            @Override
            public void onSuccess(String registrationId, boolean isNewRegistration) {
                respostas.add(new Object[]{registrationId, isNewRegistration});
            }
        });
        aguarda(() -> respostas.size() == esperadas);
    }

    @Test
    public void guardaOIdNovoEDepoisOMantem() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        registra(activity);
        String id = Installer.carregaPreferencias(app()).getApp_instance();
        assertNotNull(id);
        assertEquals(id, respostas.get(0)[0]);
        assertEquals(true, respostas.get(0)[1]);

        registra(activity);
        assertEquals(id, respostas.get(1)[0]);
        assertEquals(false, respostas.get(1)[1]);
        assertEquals(id, Installer.carregaPreferencias(app()).getApp_instance());
    }
}

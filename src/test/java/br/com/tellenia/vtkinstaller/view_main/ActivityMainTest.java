/*
 * Checks how ActivityMain branches on the installer's state. Without a confirmed installer it
 * starts ActivityRegister and finishes, and the register screen has its button and country field.
 * After instaladorConfirmado it stays open and shows three tabs, Ordens, Equipamentos and Perfil,
 * each checked through one view it holds.
 */
package br.com.tellenia.vtkinstaller.view_main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;

import br.com.tellenia.vtkinstaller.AppTest;
import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.view_register.ActivityRegister;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ActivityMainTest extends AppTest {

    @Test
    public void semInstaladorConfirmadoAbreORegistro() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Intent proxima = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityRegister.class.getName(), proxima.getComponent().getClassName());
        // The main screen finishes as it hands off to registration.
        assertTrue(main.isFinishing());

        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class, proxima).setup().get();
        assertNotNull(register.findViewById(R.id.btnRegistra));
        assertNotNull(register.findViewById(R.id.edtPais));
    }

    @Test
    public void instaladorConfirmadoVeAsTresAbas() {
        // Must run before the activity is built, because the branch is taken during setup.
        instaladorConfirmado();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Ordens", tabs.getTabAt(0).getText());
        assertEquals("Equipamentos", tabs.getTabAt(1).getText());
        assertEquals("Perfil", tabs.getTabAt(2).getText());
        // Each tab is confirmed by one of its views being in the activity's tree.
        assertNotNull(main.findViewById(R.id.ordersListView));
        assertNotNull(main.findViewById(R.id.dispListView));
        assertNotNull(main.findViewById(R.id.edtCodRegistro));
    }
}

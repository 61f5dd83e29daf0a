/*
 * Checks the installation-orders tab of ActivityMain: the status icon of each order, the open and
 * closed checkbox filters, deleting a finished order by long click, the help button, and an order
 * withdrawn on the server. posicao gives the position of the row whose customer text matches, or
 * -1 when there is none. icone reads the resource id that a row's icon drawable was created from,
 * so the assertions compare resource ids rather than images.
 */
package br.com.tellenia.vtkinstaller.view_main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;

import br.com.tellenia.vtkinstaller.AppTest;
import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.InstallerOrders;
import br.com.tellenia.vtkinstaller.util.ActivityHelp;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

public class FragmentMainOrdensInstalacaoTest extends AppTest {

    /** Filter's own code: it answers later, from its thread, as on a device. */
    @Implements(Filter.class)
    public static class FiltroDoAndroid {
    }

    private static int icone(ListView lista, int posicao) {
        // A null convertView makes getView build a new row, so the icon read does not depend on
        // which rows are on screen.
        ImageView icone = lista.getAdapter().getView(posicao, null, lista).findViewById(R.id.icon);
        return shadowOf(icone.getDrawable()).getCreatedFromResId();
    }

    @Test
    @Config(shadows = FiltroDoAndroid.class)
    public void atualizaFiltraExcluiEAjuda() throws Exception {
        ActivityMain main = abreOrdens();
        ListView ordens = main.findViewById(R.id.ordersListView);
        // An order in progress shows ic_media_pause and a pending one shows star_off, each found
        // by its customer name.
        assertEquals(android.R.drawable.ic_media_pause, icone(ordens, posicao(ordens, R.id.firstLine_order_customer, "Transportes Andrade Ltda")));
        assertEquals(android.R.drawable.star_off, icone(ordens, posicao(ordens, R.id.firstLine_order_customer, "Frota Pampa Logística")));

        // Checking closed orders grows the list from the 2 open orders to 3. Unchecking open
        // orders leaves 1, the finished one, and checking them again returns to 3.
        main.findViewById(R.id.checkbox_ordens_fechadas).performClick();
        aguarda(() -> ordens.getAdapter().getCount() == 3);
        int finalizada = posicao(ordens, R.id.firstLine_order_customer, "Maria Souza");
        assertEquals(R.mipmap.checkmark, icone(ordens, finalizada));
        main.findViewById(R.id.checkbox_ordens_abertas).performClick();
        aguarda(() -> ordens.getAdapter().getCount() == 1);
        main.findViewById(R.id.checkbox_ordens_abertas).performClick();
        aguarda(() -> ordens.getAdapter().getCount() == 3);

        // The position is looked up again because the filter rebuilt the list.
        finalizada = posicao(ordens, R.id.firstLine_order_customer, "Maria Souza");
        ordens.getOnItemLongClickListener().onItemLongClick(ordens, ordens.getAdapter().getView(finalizada, null, ordens), finalizada, 0);
        // Idling runs the work posted by the long click, so the confirm dialog exists before its
        // button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // runOneTask runs only the next queued main-looper task, unlike idle(), which runs all of
        // them.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // the list lays out again before the filter's answer
        ordens.measure(View.MeasureSpec.makeMeasureSpec(ordens.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(ordens.getHeight(), View.MeasureSpec.EXACTLY));
        ordens.layout(ordens.getLeft(), ordens.getTop(), ordens.getRight(), ordens.getBottom());
        // Deleting the finished order takes the list from 3 to 2, and a freshly loaded
        // InstallerOrders must agree with that count.
        aguarda(() -> ordens.getAdapter().getCount() == 2);
        InstallerOrders guardadas = new InstallerOrders(app());
        guardadas.carregaOrdersPreferencias();
        assertEquals(2, guardadas.getCount());

        main.findViewById(R.id.fabHelpOrders).performClick();
        // The help screen must receive EXTRA_INDICE 0. The default of -1 would show up if the
        // extra were missing.
        assertEquals(0, shadowOf(main).getNextStartedActivity().getIntExtra(ActivityHelp.EXTRA_INDICE, -1));
    }

    @Test
    public void ordemRetiradaPeloServidorSaiDaLista() throws Exception {
        ActivityMain main = abreOrdens();
        ListView ordens = main.findViewById(R.id.ordersListView);
        // Order 1001 is given status N and a newer last_updated on the server. After the refresh,
        // the 2 open orders drop to 1, and the lookup by id finds nothing.
        servidor.ordem("1001").put("status", "N").put("last_updated", "2026-12-20 00:00:00");
        main.findViewById(R.id.fabRefreshOrders).performClick();
        aguarda(() -> ordens.getAdapter().getCount() == 1);
        assertEquals(-1, posicao(ordens, R.id.firstLine_order_customer, "Transportes Andrade Ltda"));
        assertNull(InstallerOrders.getOrderPeloId(app(), "1001", null));
    }
}

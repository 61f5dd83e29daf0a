package br.com.tellenia.vtkinstaller.view_main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import br.com.tellenia.vtkinstaller.AppTest;
import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.InstallerOrders;
import br.com.tellenia.vtkinstaller.util.ActivityHelp;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FragmentMainOrdensInstalacaoTest extends AppTest {

    private static int icone(ListView lista, int posicao) {
        ImageView icone = lista.getAdapter().getView(posicao, null, lista).findViewById(R.id.icon);
        return shadowOf(icone.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void atualizaFiltraExcluiEAjuda() throws Exception {
        ActivityMain main = abreOrdens();
        ListView ordens = main.findViewById(R.id.ordersListView);
        assertEquals(android.R.drawable.ic_media_pause, icone(ordens, posicao(ordens, R.id.firstLine_order_customer, "Transportes Andrade Ltda")));
        assertEquals(android.R.drawable.star_off, icone(ordens, posicao(ordens, R.id.firstLine_order_customer, "Frota Pampa Logística")));

        main.findViewById(R.id.checkbox_ordens_fechadas).performClick();
        aguarda(() -> ordens.getAdapter().getCount() == 3);
        int finalizada = posicao(ordens, R.id.firstLine_order_customer, "Maria Souza");
        assertEquals(R.mipmap.checkmark, icone(ordens, finalizada));
        main.findViewById(R.id.checkbox_ordens_abertas).performClick();
        aguarda(() -> ordens.getAdapter().getCount() == 1);
        main.findViewById(R.id.checkbox_ordens_abertas).performClick();
        aguarda(() -> ordens.getAdapter().getCount() == 3);

        finalizada = posicao(ordens, R.id.firstLine_order_customer, "Maria Souza");
        ordens.getOnItemLongClickListener().onItemLongClick(ordens, ordens.getAdapter().getView(finalizada, null, ordens), finalizada, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        aguarda(() -> ordens.getAdapter().getCount() == 2);
        InstallerOrders guardadas = new InstallerOrders(app());
        guardadas.carregaOrdersPreferencias();
        assertEquals(2, guardadas.getCount());

        main.findViewById(R.id.fabHelpOrders).performClick();
        assertEquals(0, shadowOf(main).getNextStartedActivity().getIntExtra(ActivityHelp.EXTRA_INDICE, -1));
    }
}

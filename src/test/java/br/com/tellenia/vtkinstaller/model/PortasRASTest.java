/*
 * Checks the ports PortasRAS builds from a firmware version string. For "800X_1.23" the port at
 * index 1 has id 8 and starts unread, and writing by id 8 marks it read and stores the value.
 * "700_2.0" yields no ports.
 */
package br.com.tellenia.vtkinstaller.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.tellenia.vtkinstaller.AppTest;

import org.junit.Test;

public class PortasRASTest extends AppTest {

    @Test
    public void valorPeloIdMarcaAPortaComoLida() {
        PortasRAS portas = new PortasRAS("800X_1.23");
        PortaRAS bloqueio = portas.getPorta(1);
        assertEquals(8, bloqueio.getId());
        assertFalse(bloqueio.getLido());
        // Id 99 matches no port, so port 8 must stay unread.
        portas.setValorPeloId(99, "5");
        assertFalse(bloqueio.getLido());
        portas.setValorPeloId(8, "1");
        assertTrue(bloqueio.getLido());
        assertEquals("1", bloqueio.getValor());
    }

    @Test
    public void outraVersaoNaoTemPortas() {
        assertEquals(0, new PortasRAS("700_2.0").getCount());
    }
}

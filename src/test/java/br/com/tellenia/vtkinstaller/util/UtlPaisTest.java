/*
 * Checks UtlPais lookups. The index found for an ISO code addresses three parallel tables: name,
 * ISO code and dialling prefix. An unknown or null code gives -1, whose name is empty. Each test
 * calls getInstance before any static lookup.
 */
package br.com.tellenia.vtkinstaller.util;

import static org.junit.Assert.assertEquals;

import br.com.tellenia.vtkinstaller.AppTest;

import org.junit.Test;

public class UtlPaisTest extends AppTest {

    @Test
    public void achaPaisPeloCodigoIso() {
        UtlPais.getInstance();
        int ind = UtlPais.getIndCodigoPais("BR");
        assertEquals("Brasil", UtlPais.getPais(ind));
        assertEquals("BR", UtlPais.getCountryCodes()[ind]);
        assertEquals("55", UtlPais.getCountryAreaCodes()[ind]);
    }

    @Test
    public void codigoDesconhecidoOuNuloDaMenosUmENomeVazio() {
        UtlPais.getInstance();
        assertEquals(-1, UtlPais.getIndCodigoPais("XX"));
        assertEquals(-1, UtlPais.getIndCodigoPais(null));
        assertEquals("", UtlPais.getPais(-1));
    }
}

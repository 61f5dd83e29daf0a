/*
 * Builds country tables once from the regions supported by libphonenumber, sorted by their
 * Brazilian Portuguese names. The result is kept in three parallel static arrays in which index i
 * describes the same country in each. The static look-ups read these arrays directly, so
 * getInstance must have run first; before that the arrays are null and the look-ups throw
 * NullPointerException.
 */
package br.com.tellenia.vtkinstaller.util;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Country table: name (Portuguese), ISO 3166 alpha-2 code and dialling code, one index each.
 * getInstance() prepares the tables; the look-ups are static.
 */
public class UtlPais {
    private static UtlPais instance;
    private static String[] paises;
    private static String[] countryCodes;
    private static String[] countryAreaCodes;

    private UtlPais() {
        final Locale portugues = new Locale("pt", "BR");
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        List<String[]> tabela = new ArrayList<>();
        for (String iso : phoneNumberUtil.getSupportedRegions()) {
            // A Locale made only from the region code gives that country's display name, rendered
            // here in Brazilian Portuguese.
            String nome = new Locale("", iso).getDisplayCountry(portugues);
            tabela.add(new String[]{nome, iso, String.valueOf(phoneNumberUtil.getCountryCodeForRegion(iso))});
        }
        // A Portuguese Collator puts accented names where readers expect them; a plain String
        // comparison would sort "Áustria" after "Zâmbia", because "Á" has a higher character code
        // than "Z".
        final Collator collator = Collator.getInstance(portugues);
        Collections.sort(tabela, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                return collator.compare(a[0], b[0]);
            }
        });
        paises = new String[tabela.size()];
        countryCodes = new String[tabela.size()];
        countryAreaCodes = new String[tabela.size()];
        for (int i = 0; i < tabela.size(); i++) {
            paises[i] = tabela.get(i)[0];
            countryCodes[i] = tabela.get(i)[1];
            countryAreaCodes[i] = tabela.get(i)[2];
        }
    }

    /**
     * Synchronized so that two threads making the first call at the same moment build the tables
     * only once.
     */
    public static synchronized UtlPais getInstance() {
        if (instance == null) {
            instance = new UtlPais();
        }
        return instance;
    }

    /**
     * Index of an ISO code in the tables, -1 when unknown or null.
     */
    public static int getIndCodigoPais(String iso) {
        if (iso == null) {
            return -1;
        }
        for (int i = 0; i < countryCodes.length; i++) {
            // Case-insensitive, so "br" and "BR" both find Brazil; the first match is returned.
            if (countryCodes[i].equalsIgnoreCase(iso)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the array itself, so any change made by a caller alters the shared table.
     */
    public static String[] getCountryCodes() {
        return countryCodes;
    }

    public static String[] getCountryAreaCodes() {
        return countryAreaCodes;
    }

    /**
     * "" for -1.
     */
    public static String getPais(int ind) {
        // Any negative index gives ""; an index at or past the table length throws
        // ArrayIndexOutOfBoundsException.
        return ind < 0 ? "" : paises[ind];
    }
}

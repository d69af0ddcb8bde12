/*
 * Loads the string tables once, then checks lookups: an English label, a French-Canadian label
 * taken from the base table, and a missing key that gives null.
 */
package com.fenterio.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;

import java.util.Locale;

import org.junit.Test;

public class StringTablesTest {

    @Test
    public void everySupportedLocaleGetsATableAndLabelsResolve() {
        // null means loading succeeded. The lookups below depend on this call running first.
        assertNull(StringTables.loadStringTables());

        assertEquals("Approved", LabelResolver.getAuthorizationResultLabel(new Locale("en", "US"),
                ECLTransactionAuthorizationResult.APPROVED));
        // A locale with no text of its own shows the base table's text.
        assertEquals("City of Ottawa", LabelResolver.getCardSchemeLabel(new Locale("fr", "CA"),
                ECLCardTenderScheme.CITY_OF_OTTOWA));
        assertNull(StringTables.getString(new Locale("de", "DE"), "NoSuchKey"));
    }
}

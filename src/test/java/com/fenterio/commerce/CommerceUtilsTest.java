package com.fenterio.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenterio.commerce.datatype.ECLSignatureOption;

import org.junit.Test;

public class CommerceUtilsTest {

    @Test
    public void signatureOptionSentToTheHostReadsBack() {
        // Requests carry the lower-case name; ConvergeResponseMapper reads responses with this lookup.
        for (ECLSignatureOption option : ECLSignatureOption.values()) {
            assertEquals(option, ECLSignatureOption.getSignatureOptionFromString(CommerceUtils.getSignatureOptionName(option)));
        }
    }

    @Test
    public void missingEmptyOrUnknownSignatureOptionGivesNull() {
        // The sample app passes null (no saved setting) and "" (the blank spinner entry).
        assertNull(ECLSignatureOption.getSignatureOptionFromString(null));
        assertNull(ECLSignatureOption.getSignatureOptionFromString(""));
        assertNull(ECLSignatureOption.getSignatureOptionFromString("ENABLED"));
    }
}

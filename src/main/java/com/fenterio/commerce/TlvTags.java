package com.fenterio.commerce;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * TLV tags the SDK treats specially.
 */
final class TlvTags {

    /**
     * Tags an application may give values for in ECLCommerce.initialize(Map). Those values are
     * added to every EMV authorization response sent to the card reader, so only tags whose value
     * is fixed for a merchant or terminal belong here: the terminal serial number (1008), the
     * authorization special case (1011) and the Suncor flag (1015) of the reader's non-EMV tags.
     */
    static final Set<String> CUSTOMIZABLE_TAGS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "1008",
            "1011",
            "1015")));

    private TlvTags() {
    }
}

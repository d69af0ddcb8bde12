package com.fenterio.terminal.ingenico.gratuity;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The selection made by the cardholder on the quick value selection screen.
 *
 * Note that for quick values that were entered by the software developer, the custom option should be selected as
 * to not-conflict with the direct quick value selections
 */
public enum IngenicoGratuityQuickValueSelection {

    /**
     * This should never happen!
     */
    UNKNOWN("-1"),

    /**
     * The cardholder selected option 1
     */
    OPTION_1("1"),

    /**
     * The cardholder selected option 2
     */
    OPTION_2("2"),

    /**
     * The cardholder selected option 3
     */
    OPTION_3("3"),

    /**
     * The cardholder selected a custom option prompt
     */
    CUSTOM("C");

    private String id;

    /**
     * Represents the selection of the quick value option through a code.  The codes will need to be hard-coded.
     *
     * @param underlyingId    the underlyingId for this quick value selection
     */
    IngenicoGratuityQuickValueSelection(String underlyingId) {
        this.id = underlyingId;
    }

    /**
     * Filled in the static block below because enum constructors may not refer to non-constant
     * static fields. Ids must stay unique, since a duplicate would replace the earlier constant in
     * this map.
     */
    private final static Map<String, IngenicoGratuityQuickValueSelection> byId = new HashMap<String, IngenicoGratuityQuickValueSelection>();

    static {
        for (IngenicoGratuityQuickValueSelection selection : EnumSet.allOf(IngenicoGratuityQuickValueSelection.class)) {
            byId.put(selection.getId(), selection);
        }
    }

    /**
     * Gets the unique identifier (i.e. underlying id) that is associated with this selection.
     *
     * @return    the unique identifier
     */
    public String getId() {
        return this.id;
    }

    /**
     * Get the quick value type corresponding to the underlying id provided.
     *
     * @param id    the quick selection id for which to search
     * @return        the quick selection associated with the provided id
     */
    public static IngenicoGratuityQuickValueSelection getQuickSelectionById(String id) {
        // The lookup is exact and case-sensitive. "C" gives CUSTOM, but "c", null or any unlisted
        // id gives UNKNOWN, as does "-1". Never returns null.
        if (IngenicoGratuityQuickValueSelection.byId.containsKey(id)) {
            return byId.get(id);
        } else {
            return UNKNOWN;
        }
    }

}

/*
 * Carries the quick value selection made in a gratuity quick value step; it is set once in the
 * constructor and returned unchanged by its getter.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.terminal.ingenico.gratuity.IngenicoGratuityQuickValueSelection;

public class IngenicoGratuityQuickValueSelectionResponse {
    private final IngenicoGratuityQuickValueSelection gratuityQuickValueSelection;

    public IngenicoGratuityQuickValueSelectionResponse(final IngenicoGratuityQuickValueSelection gratuityQuickValueSelection) {
        this.gratuityQuickValueSelection = gratuityQuickValueSelection;
    }

    public IngenicoGratuityQuickValueSelection getGratuityQuickValueSelection() {
        return this.gratuityQuickValueSelection;
    }
}

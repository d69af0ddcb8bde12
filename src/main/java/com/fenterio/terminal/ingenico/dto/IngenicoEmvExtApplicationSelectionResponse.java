/*
 * Carries the single EMV application chosen in an application selection step; it is fixed at
 * construction and stays null if null is passed.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.commerce.datatype.ECLEmvApplication;

public class IngenicoEmvExtApplicationSelectionResponse {
    private ECLEmvApplication emvApplication = null;

    public IngenicoEmvExtApplicationSelectionResponse(ECLEmvApplication emvApplication) {
        this.emvApplication = emvApplication;
    }

    public ECLEmvApplication getEmvApplication() {
        return this.emvApplication;
    }
}

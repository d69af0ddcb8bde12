/*
 * Extends IngenicoExtResponse with the account type chosen in a selection step; it is set once in
 * the constructor, and a null passed in stays null.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.terminal.ingenico.IngenicoAccountType;

public class IngenicoExtAccountTypeSelectionResponse extends IngenicoExtResponse {
    private IngenicoAccountType accountType = null;

    public IngenicoExtAccountTypeSelectionResponse(IngenicoAccountType accountType) {
        this.accountType = accountType;
    }

    public IngenicoAccountType getAccountType() {
        return this.accountType;
    }
}

package com.fenterio.terminal.roam.dto;

import com.fenterio.commerce.datatype.ECLEmvApplication;

/**
 * The application the cardholder or merchant chose from the card's list.
 */
public class RuaEmvApplicationSelectionResponse {

    private final ECLEmvApplication application;

    public RuaEmvApplicationSelectionResponse(ECLEmvApplication application) {
        this.application = application;
    }

    public ECLEmvApplication getApplication() {
        return application;
    }
}

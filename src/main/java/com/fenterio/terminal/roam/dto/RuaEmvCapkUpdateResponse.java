/*
 * Carries the date string returned by an EMV public key update, set once in the constructor.
 */
package com.fenterio.terminal.roam.dto;

public class RuaEmvCapkUpdateResponse {

    private final String updatedDate;

    public RuaEmvCapkUpdateResponse(String updatedDate) {
        this.updatedDate = updatedDate;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }
}

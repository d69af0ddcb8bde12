/*
 * Mutable holder for a key update: a date string and a list of public key data, both null until
 * set. setKeys stores the list reference it is given, without copying it.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.terminal.ingenico.IngenicoPublicKeyData;

import java.util.List;

public class IngenicoKeysUpdateRequest {
    private String emvKeyDate;
    private List<IngenicoPublicKeyData> keys;

    public String getEmvKeyDate() {
        return emvKeyDate;
    }

    public void setEmvKeyDate(String emvKeyDate) {
        this.emvKeyDate = emvKeyDate;
    }

    public List<IngenicoPublicKeyData> getKeys() {
        return keys;
    }

    public void setKeys(List<IngenicoPublicKeyData> keys) {
        this.keys = keys;
    }
}

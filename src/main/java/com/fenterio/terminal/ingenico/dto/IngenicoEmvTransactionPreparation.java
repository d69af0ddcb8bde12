/*
 * Holds the IngenicoTlvData prepared before an EMV transaction. It is null until setTlvData is
 * called, which replaces any earlier value.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.terminal.ingenico.util.IngenicoTlvData;

public class IngenicoEmvTransactionPreparation {
    private IngenicoTlvData tlvData = null;

    public void setTlvData(IngenicoTlvData tlvData) {
        this.tlvData = tlvData;
    }

    public IngenicoTlvData getTlvData() {
        return this.tlvData;
    }
}

/*
 * Holds a computed mac value and, optionally, a ksn; the one-argument constructor leaves the ksn
 * null.
 */
package com.fenterio.terminal.ingenico.dto;

public class IngenicoMacValueCalculationResponse {
    private final String macValue;
    private final String macKsn;

    public IngenicoMacValueCalculationResponse(String macValue) {
        this(macValue, null);
    }

    public IngenicoMacValueCalculationResponse(String macValue, String macKsn) {
        this.macValue = macValue;
        this.macKsn = macKsn;
    }

    public String getMacKsn() {
        return this.macKsn;
    }

    public String getMacValue() {
        return this.macValue;
    }
}

/*
 * Mutable result of a PIN entry holding the encryption method, the KSN string and the PIN data
 * string, each null until its setter runs.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.terminal.ingenico.IngenicoPinEntryEncryptionMethod;

public class IngenicoPinEntryResponse {
    private IngenicoPinEntryEncryptionMethod encryptionMethod = null;
    /**
     * Kept as a string exactly as given; no format or length is checked here, and the same holds
     * for the PIN data.
     */
    private String ksn = null;
    private String pinData = null;

    public IngenicoPinEntryEncryptionMethod getEncryptionMethod() {
        return encryptionMethod;
    }

    public void setEncryptionMethod(IngenicoPinEntryEncryptionMethod encryptionMethod) {
        this.encryptionMethod = encryptionMethod;
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getPinData() {
        return pinData;
    }

    public void setPinData(String pinData) {
        this.pinData = pinData;
    }
}

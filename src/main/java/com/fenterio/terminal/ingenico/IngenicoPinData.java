/*
 * Mutable holder for the result of a PIN entry: the encryption method, the ksn value and the PIN
 * data string. Every field starts null, and the setters store whatever they receive without
 * checks.
 */
package com.fenterio.terminal.ingenico;

public class IngenicoPinData {

    private IngenicoPinEntryEncryptionMethod encryptionMethod = null;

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

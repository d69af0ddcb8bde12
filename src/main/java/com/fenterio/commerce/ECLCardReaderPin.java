package com.fenterio.commerce;

public class ECLCardReaderPin {
    private String ksn;
    private String pin;
    private ECLEncryptionMethod encryptionMethod;

    /**
     * Argument order is method, KSN, then PIN. Two strings are adjacent, so swapping them still
     * compiles.
     */
    ECLCardReaderPin(ECLEncryptionMethod method, String ksn, String pin) {
        this.ksn = ksn;
        this.pin = pin;
        this.encryptionMethod = method;
    }

    /**
     * The encryption method used to encrypt the PIN
     * @return the encryption method used to encrypt the PIN
     */
    public ECLEncryptionMethod getEncryptionMethod() {
        return encryptionMethod;
    }

    /**
     * The key serial number used to decrypt the PIN
     * @return the key serial number used to decrypt the PIN
     */
    public String getKsn() {
        return ksn;
    }

    /**
     * The encrypted PIN
     * @return the encrypted PIN
     */
    public String getPin() {
        // Holds the PIN in encrypted form. Decrypting it needs the KSN and the encryption method.
        return pin;
    }
}

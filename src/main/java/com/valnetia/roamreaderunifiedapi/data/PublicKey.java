/*
 * Stores the seven CAPK fields as given and joins them into one uppercase hex string for the
 * reader. Only RID and index have getters; the other fields are read only by getFormattedString.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.util.Locale;

/**
 * An EMV certification authority public key (CAPK), all fields as hex.
 */
public class PublicKey {

    private final String rid;
    private final String caPublicKeyIndex;
    private final String hashAlgorithmIndicator;
    private final String publicKeyAlgorithmIndicator;
    private final String modulus;
    private final String exponent;
    private final String checksum;

    public PublicKey(String rid, String caPublicKeyIndex, String hashAlgorithmIndicator,
                     String publicKeyAlgorithmIndicator, String modulus, String exponent, String checksum) {
        this.rid = rid;
        this.caPublicKeyIndex = caPublicKeyIndex;
        this.hashAlgorithmIndicator = hashAlgorithmIndicator;
        this.publicKeyAlgorithmIndicator = publicKeyAlgorithmIndicator;
        this.modulus = modulus;
        this.exponent = exponent;
        this.checksum = checksum;
    }

    public String getRID() {
        return rid;
    }

    public String getCAPublicKeyIndex() {
        return caPublicKeyIndex;
    }

    /**
     * RID(5) index(1) hash-algorithm(1) key-algorithm(1) modulus-length(2) modulus
     * exponent-length(1) exponent checksum(20), as the reader's key list takes it.
     */
    public String getFormattedString() {
        // A missing exponent or checksum adds nothing. The exponent length field then reads 00 and
        // no checksum bytes follow.
        String exp = exponent == null ? "" : exponent;
        String sum = checksum == null ? "" : checksum;
        // Lengths are in bytes, hence hex length divided by two. A 256-character modulus gives
        // 0080, and an exponent of "03" gives 01. The uppercasing covers the whole result, so
        // lowercase input fields come out uppercase.
        return (rid + caPublicKeyIndex + hashAlgorithmIndicator + publicKeyAlgorithmIndicator
                + String.format(Locale.US, "%04X", modulus.length() / 2) + modulus
                + String.format(Locale.US, "%02X", exp.length() / 2) + exp + sum).toUpperCase(Locale.US);
    }
}

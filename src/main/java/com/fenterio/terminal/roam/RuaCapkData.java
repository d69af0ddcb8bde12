/*
 * Immutable holder for one CAPK record kept as hex strings. The constructor stores all eight
 * values as given, with no parsing, length or checksum check, and the getters return them
 * unchanged.
 */
package com.fenterio.terminal.roam;

/**
 * One EMV certification authority public key, fields as hex.
 */
public class RuaCapkData {

    /**
     * In EMV, the RID together with the key index identifies which CA key this is.
     */
    private final String rid;
    private final String hashId;
    private final String caPublicKeyIndex;
    private final String digitalSignatureId;
    private final String caPublicKey;
    private final String caPublicKeyLength;
    private final String exponent;
    private final String checkSum;

    /**
     * Null or malformed values are stored as they are and only show up when they are read.
     */
    public RuaCapkData(String rid, String hashId, String caPublicKeyIndex, String digitalSignatureId, String caPublicKey,
                       String caPublicKeyLength, String exponent, String checkSum) {
        this.rid = rid;
        this.hashId = hashId;
        this.caPublicKeyIndex = caPublicKeyIndex;
        this.digitalSignatureId = digitalSignatureId;
        this.caPublicKey = caPublicKey;
        this.caPublicKeyLength = caPublicKeyLength;
        this.exponent = exponent;
        this.checkSum = checkSum;
    }

    public String getRid() {
        return rid;
    }

    public String getHashId() {
        return hashId;
    }

    public String getCaPublicKeyIndex() {
        return caPublicKeyIndex;
    }

    public String getDigitalSignatureId() {
        return digitalSignatureId;
    }

    public String getCaPublicKey() {
        return caPublicKey;
    }

    public String getExponent() {
        return exponent;
    }

    public String getCheckSum() {
        return checkSum;
    }
}

package com.fenterio.commerce;

/**
 * This class contains either raw card data, a token or encrypted track data
 * (KSN + EncryptedTrackData) that can be used to identify a card during a
 * transaction. Only one should be set per instance of the class.
 */
public class ECLCardLookupData {

    private final String ksn;
    private final String encryptedTrackData;
    private final ECLTrackDataFormat trackDataFormat;
    private final String token;
    private final ECCSensitiveData cardData;

    /**
     * Each constructor sets its own fields and nulls the rest. Only one lookup form is populated
     * per instance unless the argument itself is null.
     */
    public ECLCardLookupData(String ksn, String encryptedTrackData, ECLTrackDataFormat trackDataFormat) {
        this.ksn = ksn;
        this.encryptedTrackData = encryptedTrackData;
        this.trackDataFormat = trackDataFormat;
        this.token = null;
        this.cardData = null;
    }

    /**
     * The KSN, track data, format and card data stay null for token lookups.
     */
    public ECLCardLookupData(String token) {
        this.ksn = null;
        this.encryptedTrackData = null;
        this.trackDataFormat = null;
        this.token = token;
        this.cardData = null;
    }

    /**
     * All fields are final, so the lookup form chosen here cannot change later.
     */
    public ECLCardLookupData(ECCSensitiveData cardData) {
        this.ksn = null;
        this.encryptedTrackData = null;
        this.trackDataFormat = null;
        this.token = null;
        this.cardData = cardData;
    }

    public String getKsn() {
        return ksn;
    }

    public String getEncryptedTrackData() {
        return encryptedTrackData;
    }

    public ECLTrackDataFormat getTrackDataFormat() {
        return trackDataFormat;
    }

    public String getToken() {
        return token;
    }

    public ECCSensitiveData getCardData() {
        return cardData;
    }
}

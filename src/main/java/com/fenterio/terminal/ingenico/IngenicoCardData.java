/*
 * Serializable holder for one card read: clear and encrypted track data, PAN, expiry, cardholder
 * names, service code, key serial number, format code, card source and an encryption format. Most
 * members are plain accessors. The fallback and trackDataSet flags can only be switched on. The
 * static splitData helper splits a string on a single character and keeps empty fields.
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.commerce.datatype.ECLCardEncryptionFormat;
import com.fenterio.commerce.datatype.ECLEmvApplicationProviderRid;

import java.io.Serializable;

public class IngenicoCardData implements Serializable {
    /**
     * Fixed so that serialized instances stay readable after field changes. Changing it makes
     * previously serialized objects fail to deserialize.
     */
    private static final long serialVersionUID = -7834638675904743964L;

    private String track1;
    private String track2;
    private String track1encrypted;
    private String track2encrypted;
    /**
     * Set only by setTrackAllEncrypted and never reset, even when that setter receives null.
     */
    private boolean trackDataSet;
    private String trackAllEncrypted;
    private String pan;
    private String expirationDate;
    private String cardholderName;
    private String cardholderFirstName;
    private String cardholderLastName;
    private String serviceCode;
    private String encryptionKsn;
    private String formatCode;
    private String emvKeyDate;
    /**
     * The defaults mean a fresh instance reports an unknown source, unencrypted data, no fallback,
     * generic TDES format and an unset application provider.
     */
    private IngenicoCardSource cardSource = IngenicoCardSource.UNKNOWN;
    
    private boolean encrypted = false;
    
    private boolean fallback = false;
    
    private ECLCardEncryptionFormat cardEncryptionFormat = ECLCardEncryptionFormat.INGENICO_GENERIC_TDES;
    
    private ECLEmvApplicationProviderRid applicationProvider = ECLEmvApplicationProviderRid.UNSET;
    
    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean isEncrypted) {
        this.encrypted = isEncrypted;
    }

    public boolean isFallback()
    {
        return this.fallback;
    }

    /**
     * This flag is one-way. There is no setter to clear it, so a reused instance stays marked as
     * fallback.
     */
    public void setFallback()
    {
        this.fallback = true;
    }

    public IngenicoCardSource getCardSource() {
        return cardSource;
    }

    public void setCardSource(IngenicoCardSource cardSource) {
        this.cardSource = cardSource;
    }

    public String getTrack1() {
        return track1;
    }

    public void setTrack1(String string) {
        track1 = string;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String string) {
        track2 = string;
    }
    
    public String getTrack1encrypted() {
        return track1encrypted;
    }

    public void setTrack1encrypted(String t1) {
        track1encrypted = t1;
    }
    
    public String getTrack2encrypted() {
        return track2encrypted;
    }

    public void setTrack2encrypted(String t2) {
        track2encrypted = t2;
    }
    
    public String getTrackAllEncrypted() {
        return trackAllEncrypted;
    }
    public boolean isTrackDataSet() {
        return trackDataSet;
    }

    /**
     * Marks track data as set even when data is null, so isTrackDataSet reports that the setter
     * was called, not that a value is present.
     */
    public void setTrackAllEncrypted( String data) {
        trackDataSet = true;
        trackAllEncrypted = data;
    }

    
    public String getPan() {
        return pan;
    }

    public void setPan(String string) {
        pan = string;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String value) {
        expirationDate = value;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String string) {
        cardholderName = string;
    }

    public String getCardholderFirstName() {
        return cardholderFirstName;
    }

    public void setCardholderFirstName(String string) {
        cardholderFirstName = string;
    }
    
    public String getCardholderLastName() {
        return cardholderLastName;
    }

    public void setCardholderLastName(String string) {
        cardholderLastName = string;
    }
    
    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String string) {
        serviceCode = string;
    }

    public String getEncryptionKsn() {
        return encryptionKsn;
    }

    public void setEncryptionKsn(String ksn) {
        encryptionKsn = ksn;
    }
    
    public void setFormatCode(String fc) {
        formatCode = fc;
    }
    
    public String getFormatCode() {
        return formatCode;
    }

    public String getEmvKeyDate()
    {
        return this.emvKeyDate;
    }

    public void setEmvKeyDate(String emvKeyDate)
    {
        this.emvKeyDate = emvKeyDate;
    }
    
    public ECLCardEncryptionFormat getCardEncryptionFormat() {
        return cardEncryptionFormat;
    }

    public void setCardEncryptionFormat(ECLCardEncryptionFormat fmt) {
        cardEncryptionFormat = fmt;
    }
    
    public ECLEmvApplicationProviderRid getApplicationProvider() {
        return applicationProvider;
    }

    public void setApplicationProvider(ECLEmvApplicationProviderRid applicationProvider) {
        this.applicationProvider = applicationProvider;
    }

    /**
     * Splits data on splitChar with no regex handling. It keeps empty fields, including trailing
     * ones, unlike String.split. For example, "a^^b" with '^' gives ["a","","b"], "a^" gives
     * ["a",""] and "" gives [""]. A null data throws NullPointerException.
     */
    static String[] splitData(String data, char splitChar) {
        // The first pass counts separators so the array can be sized exactly before any characters
        // are copied.
        int splitCharCount = 0;
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (c == splitChar) {
                splitCharCount++;
            }
        }
        // N separators always produce N+1 fields, so index, which rises once per separator, never
        // runs past the last slot.
        StringBuffer[] result = new StringBuffer[splitCharCount + 1];
        for (int i = 0; i < result.length; i++) {
            result[i] = new StringBuffer();
        }
        int index = 0;
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (c == splitChar) {
                // A separator moves on to the next field and is not copied, so adjacent separators
                // leave an empty field between them.
                index++;
            } else {
                result[index].append(c);
            }
        }
        // Turns each buffer into a String. Empty buffers become empty strings rather than null.
        String[] resultStrings = new String[result.length];
        for (int i = 0; i < result.length; i++) {
            resultStrings[i] = result[i].toString();
        }
        return resultStrings;
    }
}

/*
 * Mutable record of one card read, built up field by field through setters and read back through
 * getters. Clear values, encrypted track data with its key serial number, and the read's source
 * sit side by side without cross-checks. Only setCardholderName does real work, splitting a track
 * name into a last and a first name. The two format fields start at UNKNOWN and NONE rather than
 * null.
 */
package com.fenterio.terminal.roam.dto;

import com.fenterio.commerce.datatype.ECLCardEncryptionFormat;
import com.fenterio.terminal.roam.RuaCardReadSource;
import com.fenterio.terminal.roam.transaction.RuaTrackDataFormat;

/**
 * Card data read by the reader: the clear fields it gives out (masked PAN, names, expiry,
 * service code) and the encrypted tracks with their key serial number.
 */
public class RuaCardData {

    private RuaCardReadSource cardReadSource;
    private String pan;
    private String expirationDate;
    private String cardholderFirstName;
    private String cardholderLastName;
    private String serviceCode;
    private String formatCode;
    private String encryptionKsn;
    private String track1encrypted;
    private String track2encrypted;
    private String trackAllEncrypted;
    /**
     * Starts at UNKNOWN, so an unset format reads as a value rather than null; passing null to
     * setTrackDataFormat removes that guarantee.
     */
    private RuaTrackDataFormat trackDataFormat = RuaTrackDataFormat.UNKNOWN;
    /**
     * Starts at NONE rather than null.
     */
    private ECLCardEncryptionFormat cardEncryptionFormat = ECLCardEncryptionFormat.NONE;
    private boolean fallback;
    private boolean emvContactlessSupported;

    public RuaCardReadSource getCardReadSource() {
        return cardReadSource;
    }

    public void setCardReadSource(RuaCardReadSource cardReadSource) {
        this.cardReadSource = cardReadSource;
    }

    /** The masked card number. */
    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    /** YYMM, or null. */
    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * Set only by setCardholderName, so it stays null until a name with a non-empty first part is
     * split.
     */
    public String getCardholderFirstName() {
        return cardholderFirstName;
    }

    public String getCardholderLastName() {
        return cardholderLastName;
    }

    /**
     * Splits a track name "LAST/FIRST" (first name optional, may carry a title after a dot).
     */
    public void setCardholderName(String trackName) {
        // A null name leaves both name fields as they were.
        if (trackName == null) {
            return;
        }
        String name = trackName.trim();
        int slash = name.indexOf('/');
        // Without a slash, the whole trimmed name becomes the last name, e.g. " SMITH " gives
        // "SMITH". The first name is not reset and keeps any earlier value.
        if (slash < 0) {
            cardholderLastName = name;
            return;
        }
        // Both sides of the slash are trimmed, so "DOE / JOHN" gives last "DOE" and first "JOHN".
        // A leading slash leaves an empty last name, which is not turned into null.
        cardholderLastName = name.substring(0, slash).trim();
        String first = name.substring(slash + 1).trim();
        // Everything from the first dot on is dropped, so "JOHN.MR" becomes "JOHN" and ".MR"
        // becomes empty.
        int dot = first.indexOf('.');
        if (dot >= 0) {
            first = first.substring(0, dot).trim();
        }
        // An empty first part, as from "DOE/" or "DOE/.MR", is stored as null rather than as an
        // empty string.
        cardholderFirstName = first.isEmpty() ? null : first;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getFormatCode() {
        return formatCode;
    }

    public void setFormatCode(String formatCode) {
        this.formatCode = formatCode;
    }

    public String getEncryptionKsn() {
        return encryptionKsn;
    }

    public void setEncryptionKsn(String encryptionKsn) {
        this.encryptionKsn = encryptionKsn;
    }

    public String getTrack1encrypted() {
        return track1encrypted;
    }

    public void setTrack1encrypted(String track1encrypted) {
        this.track1encrypted = track1encrypted;
    }

    public String getTrack2encrypted() {
        return track2encrypted;
    }

    public void setTrack2encrypted(String track2encrypted) {
        this.track2encrypted = track2encrypted;
    }

    public String getTrackAllEncrypted() {
        return trackAllEncrypted;
    }

    public void setTrackAllEncrypted(String trackAllEncrypted) {
        this.trackAllEncrypted = trackAllEncrypted;
    }

    public RuaTrackDataFormat getTrackDataFormat() {
        return trackDataFormat;
    }

    public void setTrackDataFormat(RuaTrackDataFormat trackDataFormat) {
        this.trackDataFormat = trackDataFormat;
    }

    public ECLCardEncryptionFormat getCardEncryptionFormat() {
        return cardEncryptionFormat;
    }

    public boolean isFallback() {
        return fallback;
    }

    public void setFallback(boolean fallback) {
        this.fallback = fallback;
    }

    public boolean isEmvContactlessSupported() {
        return emvContactlessSupported;
    }

    public void setEmvContactlessSupported(boolean emvContactlessSupported) {
        this.emvContactlessSupported = emvContactlessSupported;
    }
}

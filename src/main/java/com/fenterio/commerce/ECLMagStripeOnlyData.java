package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLCardEncryptionFormat;
import com.fenterio.commerce.datatype.ECLPosEntryCapability;
import com.fenterio.commerce.datatype.ECLPosEntryMode;
import com.fenterio.commerce.datatype.ECLTriState;

/**
 * The data read from a card's magnetic stripe (or its contactless equivalent), without any PIN or
 * signature data. The encryption format starts as NONE, so it is never null unless set so.
 */
public class ECLMagStripeOnlyData extends ECLCardData {
    private final ECLTriState cardPresent;
    private ECLCardType cardType;
    private String firstName;
    private String lastName;
    private String expirationDate;
    private String encryptedTrack1Data;
    private String encryptedTrack2Data;
    private String maskedPan;
    private String serviceCode;
    private ECLCardEncryptionFormat cardEncryptionFormat = ECLCardEncryptionFormat.NONE;

    /**
     * @param source How the card data entered the system.
     * @param posEntryCapability The entry capability of the POS that read the card.
     * @param posEntryMode The way the card entered the system.
     * @param isCardPresent Whether the cardholder was physically present.
     */
    public ECLMagStripeOnlyData(
        ECLCardEntryType source,
        ECLPosEntryCapability posEntryCapability,
        ECLPosEntryMode posEntryMode,
        ECLTriState isCardPresent) {
        super(source, posEntryCapability, posEntryMode);
        this.cardPresent = isCardPresent;
    }

    public ECLTriState isCardPresent() {
        return cardPresent;
    }

    public ECLCardType getCardType() {
        return cardType;
    }

    public void setCardType(ECLCardType cardType) {
        this.cardType = cardType;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getEncryptedTrack1Data() {
        return encryptedTrack1Data;
    }

    public void setEncryptedTrack1Data(String encryptedTrack1Data) {
        this.encryptedTrack1Data = encryptedTrack1Data;
    }

    public String getEncryptedTrack2Data() {
        return encryptedTrack2Data;
    }

    public void setEncryptedTrack2Data(String encryptedTrack2Data) {
        this.encryptedTrack2Data = encryptedTrack2Data;
    }

    public String getMaskedPan() {
        return maskedPan;
    }

    public void setMaskedPan(String maskedPan) {
        this.maskedPan = maskedPan;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public ECLCardEncryptionFormat getCardEncryptionFormat() {
        return cardEncryptionFormat;
    }

    public void setCardEncryptionFormat(ECLCardEncryptionFormat cardEncryptionFormat) {
        this.cardEncryptionFormat = cardEncryptionFormat;
    }
}

package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLExtraChargeConfirmationOption;
import com.fenterio.commerce.datatype.ECLMPosAcceptanceDeviceMode;
import com.fenterio.commerce.datatype.ECLPosEntryCapability;
import com.fenterio.commerce.datatype.ECLPosEntryMode;

/**
 * Card data captured from a reader. The entry capability and entry mode are fixed when the object
 * is built, while every other field can be changed afterwards.
 */
public class ECLCardData {
    /**
     * These two fields are protected, so subclasses can assign them directly without going through
     * the setters.
     */
    protected ECLCardReaderPinEntryCapability pinEntryCapability;
    protected ECLMPosAcceptanceDeviceMode mposAcceptanceDevice;
    private String ksn;
    private String encryptedCombineTrack1Data;
    private ECLExtraChargeLookupData extraChargeLookupData;
    /**
     * The track format starts as UNSPECIFIED and the confirmation option as UNSET. The KSN, track
     * data, lookup data and source stay null unless set.
     */
    private ECLTrackDataFormat trackDataFormat = ECLTrackDataFormat.UNSPECIFIED;
    private ECLExtraChargeConfirmationOption extraChargeConfirmationOption = ECLExtraChargeConfirmationOption.UNSET;
    private ECLCardEntryType source;
    private final ECLPosEntryCapability posEntryCapability;
    private final ECLPosEntryMode posEntryMode;

    /**
     * Only the source can be changed later, through setSource. The capability and mode are final,
     * so building a new instance is the only way to change them.
     */
    public ECLCardData(ECLCardEntryType source, ECLPosEntryCapability posEntryCapability, ECLPosEntryMode posEntryMode) {
        this.source = source;
        this.posEntryCapability = posEntryCapability;
        this.posEntryMode = posEntryMode;
    }

    public ECLPosEntryCapability getPosEntryCapability() {
        return posEntryCapability;
    }

    public ECLPosEntryMode getPosEntryMode() {
        return posEntryMode;
    }

    /**
     * Get the source of the card data.
     *
     * @return the source of the card data
     */
    public ECLCardEntryType getSource() {
        return source;
    }

    public void setSource(ECLCardEntryType source) {
        this.source = source;
    }

    /**
     * Key Serial Number (KSN) used to decrypt the data.
     *
     * @return the key serial number used to decrypt the data
     */
    public String getKsn() {
        return ksn;
    }

    /**
     * The KSN must come from the same reader session as the encrypted track data, because it is
     * used to decrypt that data.
     */
    public void setKsn(String value) {
        ksn = value;
    }

    /**
     * Get the encrypted combined track data payload.
     *
     * @return the encrypted combined track data payload
     */
    public String getEncryptedCombineTrack1Data() {
        return encryptedCombineTrack1Data;
    }

    public void setEncryptedCombineTrack1Data(String encryptedCombineTrack1Data) {
        this.encryptedCombineTrack1Data = encryptedCombineTrack1Data;
    }

    /**
     * The format of the track data
     *
     * @return the track data format
     */
    public ECLTrackDataFormat getTrackDataFormat() {
        return trackDataFormat;
    }

    public void setTrackDataFormat(ECLTrackDataFormat trackDataFormat) {
        this.trackDataFormat = trackDataFormat;
    }

    /**
     * The extra charge confirmation option
     *
     * @param extraChargeConfirmationOption the extra charge confirmation option
     */
    public void setExtraChargeConfirmationOption(ECLExtraChargeConfirmationOption extraChargeConfirmationOption) {
        this.extraChargeConfirmationOption = extraChargeConfirmationOption;
    }

    public ECLExtraChargeConfirmationOption getExtraChargeConfirmationOption() {
        return extraChargeConfirmationOption;
    }

    /**
     * The extra charge lookup param
     *
     * @param extraChargeLookupData the extra charge lookup data
     */
    public void setExtraChargeLookupData(ECLExtraChargeLookupData extraChargeLookupData) {
        this.extraChargeLookupData = extraChargeLookupData;
    }

    public ECLExtraChargeLookupData getExtraChargeLookupData() {
        return extraChargeLookupData;
    }

    public ECLCardReaderPinEntryCapability getPinEntryCapability() {
        return pinEntryCapability;
    }

    public void setPinEntryCapability(ECLCardReaderPinEntryCapability pinEntryCapability) {
        this.pinEntryCapability = pinEntryCapability;
    }

    public ECLMPosAcceptanceDeviceMode getMPosAcceptanceDevice() {
        return mposAcceptanceDevice;
    }

    public void setMPosAcceptanceDevice(ECLMPosAcceptanceDeviceMode mposAcceptanceDevice) {
        this.mposAcceptanceDevice = mposAcceptanceDevice;
    }

    /**
     * Get whether card data supports applying a surcharge or not.
     *
     * @return whether the card data supports applying a surcharge or not
     */
    public boolean canApplySurcharge() {
        // Always returns true here. Subclasses may override this to refuse a surcharge for their
        // kind of card data.
        return true;
    }
}

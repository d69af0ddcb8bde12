/*
 * Holds the settings shared by authorization requests: whether PIN entry may happen on the card
 * reader, a surcharge bypass flag, the mPOS acceptance device mode, extra charge information and
 * the POS entry mode. All of these except the extra charge information are protected, so
 * subclasses can read them directly.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.commerce.datatype.ECLExtraChargeInfo;
import com.fenterio.commerce.datatype.ECLMPosAcceptanceDeviceMode;
import com.fenterio.commerce.datatype.ECLPosEntryMode;

public class IngenicoTransactionFlowAuthorizationRequestBase {
    /**
     * Defaults to false until setSupportPinEntryOnCardReader is called.
     */
    protected boolean supportPinEntryOnCardReader;
    /**
     * Null until bypassSurcharge() sets it to "Y"; nothing here sets it back.
     */
    protected String bypassSurcharge;
    protected ECLMPosAcceptanceDeviceMode mPosAcceptanceDeviceMode;
    /**
     * Private, unlike the other fields, so subclasses reach it only through its getter and setter.
     */
    private ECLExtraChargeInfo extraChargeInfo;
    protected ECLPosEntryMode posEntryMode = null;

    public void setSupportPinEntryOnCardReader (boolean supportEntry)
    {
        this.supportPinEntryOnCardReader = supportEntry;
    }

    public boolean supportPinEntryOnCardReader()
    {
        return this.supportPinEntryOnCardReader;
    }

    /**
     * One-way switch: repeated calls keep "Y", and getBypassSurcharge returns null if this was
     * never called.
     */
    public void bypassSurcharge() {
        this.bypassSurcharge = "Y";
    }

    public String getBypassSurcharge() {
        return bypassSurcharge;
    }


    public ECLPosEntryMode getPosEntryMode() {
        return posEntryMode;
    }

    public void setPosEntryMode(ECLPosEntryMode posEntryMode) {
        this.posEntryMode = posEntryMode;
    }

    public void setMPosAcceptanceDeviceMode(ECLMPosAcceptanceDeviceMode acceptanceDeviceMode) {
        this.mPosAcceptanceDeviceMode = acceptanceDeviceMode;
    }

    public ECLMPosAcceptanceDeviceMode getMPosAcceptanceDeviceMode() {
        return mPosAcceptanceDeviceMode;
    }


    public ECLExtraChargeInfo getExtraChargeInfo() {
        return extraChargeInfo;
    }

    public void setExtraChargeInfo(ECLExtraChargeInfo extraChargeInfo) {
        this.extraChargeInfo = extraChargeInfo;
    }
}

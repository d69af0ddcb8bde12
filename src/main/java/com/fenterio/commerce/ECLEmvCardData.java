/*
 * Card data for an EMV read, adding the application provider and raw TLV data to the base card
 * data, the TLV data kept both as a string and as a tag-to-value map. Entry type, account type,
 * MAC value and PIN block are set later through setters. The map is copied in on construction and
 * copied out by getTlvDataAsMap, so neither the caller's map nor a returned map can change the
 * stored one. The string and the map are stored side by side and are not checked against each
 * other.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLEmvApplicationProviderRid;
import com.fenterio.commerce.datatype.ECLEmvEntryType;
import com.fenterio.commerce.datatype.ECLPosEntryCapability;
import com.fenterio.commerce.datatype.ECLPosEntryMode;

import java.util.HashMap;
import java.util.Map;

public class ECLEmvCardData extends ECLCardData {
    private final ECLEmvApplicationProviderRid applicationProvider;

    private String tlvDataAsString;
    /**
     * Non-null map owned by this object, left empty when the constructor receives a null map.
     */
    private Map<String, String> tlvDataMap = new HashMap<String, String>();
    /**
     * Entry type and account type stay UNSET until their setters run, while the MAC value and PIN
     * block start as null.
     */
    private ECLEmvEntryType emvEntryType = ECLEmvEntryType.UNSET;
    private ECLAccountType accountType = ECLAccountType.UNSET;

    private String macValue;
    private String pinBlock;

    /**
     * TLV tag under which getIssuerApplicationData looks up its value in the stored map.
     */
    private static final String issuerApplicationDataTag = "9F10";

    public ECLEmvCardData(ECLEmvApplicationProviderRid applicationProvider,
                          ECLCardEntryType source,
                          ECLPosEntryCapability posEntryCapability,
                          ECLPosEntryMode posEntryMode,
                          String tlvDataAsString,
                          Map<String, String> tlvDataMap) {
        super(source, posEntryCapability, posEntryMode);
        this.applicationProvider = applicationProvider;

        this.tlvDataAsString = tlvDataAsString;
        if (tlvDataMap != null) {
            // putAll copies the entries, so later changes to the caller's map do not reach this
            // object.
            this.tlvDataMap.putAll(tlvDataMap);
        }
    }

    public ECLEmvApplicationProviderRid getApplicationProvider() {
        return applicationProvider;
    }

    public void setEmvEntryType(ECLEmvEntryType emvEntryType) {
        this.emvEntryType = emvEntryType;
    }

    public ECLEmvEntryType getEmvEntryType() {
        return emvEntryType;
    }

    public String getTlvDataAsString() {
        return tlvDataAsString;
    }

    public Map<String, String> getTlvDataAsMap() {
        // Returns a fresh copy on each call, so edits made to it are not seen by this object.
        return new HashMap<String, String>(tlvDataMap);
    }

    public String getMacValue() {
        return macValue;
    }

    public void setMacValue(String macValue) {
        this.macValue = macValue;
    }

    public String getPinBlock() {
        return pinBlock;
    }

    public void setPinBlock(String pinBlock) {
        this.pinBlock = pinBlock;
    }

    public ECLAccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(ECLAccountType accountType) {
        this.accountType = accountType;
    }

    public String getIssuerApplicationData() {
        // Returns null when the map holds no entry for the tag, including when the map was built
        // empty.
        return tlvDataMap.get(issuerApplicationDataTag);
    }
}

/*
 * Describes a card reader as a mutable bean: model, maker, software and firmware versions, usage
 * counters, and the sets of entry modes and options it supports. Package-private setters return
 * the same instance so code in this package can chain them while building one, while the other
 * setters are public and return nothing. The two derived checks read the stored sets:
 * isEmvCardReader looks at the entry modes and isCapableOfSignature at the options, so both
 * reflect whichever set was last stored.
 */
package com.fenterio.commerce;

import java.util.EnumSet;

public class ECLCardReaderAttributes {
    private String model;
    private String name;
    private String manufacturer;
    private String manufactureDate;
    private String serialNumber;
    private String paymentAppName;
    private String paymentAppVersion;
    private String securityModuleVersion;
    private String sdkVersion;
    private String osVersion;
    private String pciVersion;
    private String fenterioConfigVersion;
    /**
     * The usage counters are kept as text and stay null until a setter supplies one; nothing in
     * this class parses them.
     */
    private String countMsrSwipes = null;
    private String countBadTrack1Reads = null;
    private String countBadTrack2Reads = null;
    private String countBadTrack3Reads = null;
    private String countSignatures = null;
    private String countReboots = null;
    /**
     * Stays false until setCapableOfPairing is called.
     */
    private boolean capableOfPairing = false;
    /**
     * Both sets start empty rather than null, so on a fresh instance isEmvCardReader and
     * isCapableOfSignature return false instead of failing.
     */
    private EnumSet<ECLCardEntryType> entryModes = EnumSet.noneOf(ECLCardEntryType.class);
    private EnumSet<ECLCardReaderOption> options = EnumSet.noneOf(ECLCardReaderOption.class);

    /**
     * @return all modes of entering a credit card supported by the reader
     */
    public EnumSet<ECLCardEntryType> getEntryModes() {
        // Returns the stored set itself, so adding or removing modes through it changes what
        // isEmvCardReader reports.
        return entryModes;
    }

    /**
     * Package-private and returns this, so builders in this package can chain calls such as
     * setModel(...).setEntryModes(...); the set is stored as given, and a null set would make
     * isEmvCardReader throw NullPointerException.
     */
    ECLCardReaderAttributes setEntryModes(EnumSet<ECLCardEntryType> entryModes) {
        this.entryModes = entryModes;
        return this;
    }

    public EnumSet<ECLCardReaderOption> getOptions() {
        return options;
    }

    /**
     * Stored as given; whether it holds SIGNATURE decides isCapableOfSignature.
     */
    ECLCardReaderAttributes setOptions(EnumSet<ECLCardReaderOption> options) {
        this.options = options;
        return this;
    }

    /**
     * @return The model of card reader being used for this transaction
     */
    public String getModel() {
        return model;
    }

    ECLCardReaderAttributes setModel(String model) {
        this.model = model;
        return this;
    }

    /**
     * @return The name of the card reader for this transaction
     */
    public String getName() {
        return name;
    }

    ECLCardReaderAttributes setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * @return The manufacturer of the card reader being used for this transaction
     */
    public String getManufacturer() {
        return manufacturer;
    }

    ECLCardReaderAttributes setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
        return this;
    }

    /**
     * @return The unique serial number for the card reader for this transaction
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    ECLCardReaderAttributes setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    /**
     * @return The version of the SDK in use
     */
    public String getSdkVersion() {
        return sdkVersion;
    }

    ECLCardReaderAttributes setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
        return this;
    }

    /**
     * @return The operating system version present in the card reader
     */
    public String getOsVersion() {
        return osVersion;
    }

    ECLCardReaderAttributes setOsVersion(String osVersion) {
        this.osVersion = osVersion;
        return this;
    }

    public String getManufactureDate() {
        return manufactureDate;
    }

    /**
     * Unlike the chained setters above, this one and the setters below it are public and return
     * nothing, so they cannot be chained.
     */
    public void setManufactureDate(String manufactureDate) {
        this.manufactureDate = manufactureDate;
    }

    public String getPaymentAppName() {
        return paymentAppName;
    }

    public void setPaymentAppName(String paymentAppName) {
        this.paymentAppName = paymentAppName;
    }

    public String getPaymentAppVersion() {
        return paymentAppVersion;
    }

    public void setPaymentAppVersion(String paymentAppVersion) {
        this.paymentAppVersion = paymentAppVersion;
    }

    public String getSecurityModuleVersion() {
        return securityModuleVersion;
    }

    public void setSecurityModuleVersion(String securityModuleVersion) {
        this.securityModuleVersion = securityModuleVersion;
    }

    public String getPciVersion() {
        return pciVersion;
    }

    public void setPciVersion(String pciVersion) {
        this.pciVersion = pciVersion;
    }

    public String getFenterioConfigVersion() {
        return fenterioConfigVersion;
    }

    public void setFenterioConfigVersion(String fenterioConfigVersion) {
        this.fenterioConfigVersion = fenterioConfigVersion;
    }

    public String getCountMsrSwipes() {
        return countMsrSwipes;
    }

    public void setCountMsrSwipes(String countMsrSwipes) {
        this.countMsrSwipes = countMsrSwipes;
    }

    public String getCountBadTrack1Reads() {
        return countBadTrack1Reads;
    }

    public void setCountBadTrack1Reads(String countBadTrack1Reads) {
        this.countBadTrack1Reads = countBadTrack1Reads;
    }

    public String getCountBadTrack2Reads() {
        return countBadTrack2Reads;
    }

    public void setCountBadTrack2Reads(String countBadTrack2Reads) {
        this.countBadTrack2Reads = countBadTrack2Reads;
    }

    public String getCountBadTrack3Reads() {
        return countBadTrack3Reads;
    }

    public void setCountBadTrack3Reads(String countBadTrack3Reads) {
        this.countBadTrack3Reads = countBadTrack3Reads;
    }

    public String getCountSignatures() {
        return countSignatures;
    }

    public void setCountSignatures(String countSignatures) {
        this.countSignatures = countSignatures;
    }

    public String getCountReboots() {
        return countReboots;
    }

    public void setCountReboots(String countReboots) {
        this.countReboots = countReboots;
    }

    public boolean isEmvCardReader() {
        // True when either EMV entry type is present; for example, a set of only SWIPE and
        // MSD_PROXIMITY gives false, while adding EMV_PROXIMITY makes it true.
        return entryModes.contains(ECLCardEntryType.EMV_CONTACT)
                || entryModes.contains(ECLCardEntryType.EMV_PROXIMITY);
    }

    /**
     * Can this device be paired?
     */
    public boolean isCapableOfPairing() {
        return capableOfPairing;
    }

    /**
     * Chained like the other package-private setters; this flag is the only value
     * isCapableOfPairing reports.
     */
    ECLCardReaderAttributes setCapableOfPairing(boolean capableOfPairing) {
        this.capableOfPairing = capableOfPairing;
        return this;
    }

    /**
     * Can this device capture signatures?
     */
    public boolean isCapableOfSignature() {
        // Goes through getOptions rather than the field, so it reads the same set a caller sees.
        return getOptions().contains(ECLCardReaderOption.SIGNATURE);
    }
}

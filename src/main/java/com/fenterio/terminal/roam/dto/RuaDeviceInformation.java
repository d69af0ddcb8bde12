/*
 * Holds what is known about one connected reader as plain mutable properties: identity strings,
 * version strings, swipe counters kept as text, and flags for the card interfaces and features it
 * supports. Each string property is stored and returned unchanged, with no checks, so any of them
 * reads null until something sets it. Nothing here talks to the reader; another part of the
 * wrapper fills an instance and callers read it. The interface flags differ from the strings in
 * that two of them start true rather than at their default.
 */
package com.fenterio.terminal.roam.dto;

/**
 * What the connected reader reported about itself (capabilities and version blocks) and what the
 * wrapper knows of it.
 */
public class RuaDeviceInformation {

    private String deviceName;
    private String deviceModel;
    private String serialNumber;
    private String manufactureSerialNumber;
    private String manufactureId;
    private String manufactureDate;
    private String osVersion;
    private String ruaSdkVersion;
    private String paymentAppName;
    private String paymentAppVersion;
    private String securityModuleVersion;
    private String fenterioConfigVersion;
    /**
     * The swipe counters are kept as strings, so a caller that wants a number must parse them
     * itself and must handle null or text that is not numeric.
     */
    private String countMsrSwipes;
    private String countBadMsrSwipeReads;
    /**
     * Contact magstripe support starts true, and contact EMV support below it does too, so a fresh
     * instance reports both before anything about the reader is known.
     */
    private boolean magStripeContact = true;
    /**
     * Contactless magstripe, contactless EMV, manual entry, signature capture and pairing all
     * start false and read false until set.
     */
    private boolean magStripeContactless;
    private boolean emvContact = true;
    private boolean emvContactless;
    private boolean manualEntry;
    private boolean signatureCaptureSupported;
    private boolean capableOfPairing;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getManufactureSerialNumber() {
        return manufactureSerialNumber;
    }

    public void setManufactureSerialNumber(String manufactureSerialNumber) {
        this.manufactureSerialNumber = manufactureSerialNumber;
    }

    public String getManufactureId() {
        return manufactureId;
    }

    public void setManufactureId(String manufactureId) {
        this.manufactureId = manufactureId;
    }

    public String getManufactureDate() {
        return manufactureDate;
    }

    public void setManufactureDate(String manufactureDate) {
        this.manufactureDate = manufactureDate;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getRuaSdkVersion() {
        return ruaSdkVersion;
    }

    public void setRuaSdkVersion(String ruaSdkVersion) {
        this.ruaSdkVersion = ruaSdkVersion;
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

    public String getFenterioConfigVersion() {
        return fenterioConfigVersion;
    }

    public void setFenterioConfigVersion(String fenterioConfigVersion) {
        this.fenterioConfigVersion = fenterioConfigVersion;
    }

    /**
     * Returns the stored text as it was set; null means no count was ever recorded on this
     * instance.
     */
    public String getCountMsrSwipes() {
        return countMsrSwipes;
    }

    public void setCountMsrSwipes(String countMsrSwipes) {
        this.countMsrSwipes = countMsrSwipes;
    }

    public String getCountBadMsrSwipeReads() {
        return countBadMsrSwipeReads;
    }

    /**
     * The interface capability getters use a supports prefix instead of is or get, and each one
     * reads its own flag as stored, with no link between the flags.
     */
    public boolean supportsMagStripeContact() {
        return magStripeContact;
    }

    public boolean supportsMagStripeContactless() {
        return magStripeContactless;
    }

    public void setMagStripeContactless(boolean magStripeContactless) {
        this.magStripeContactless = magStripeContactless;
    }

    public boolean supportsEmvContact() {
        return emvContact;
    }

    public boolean supportsEmvContactless() {
        return emvContactless;
    }

    public void setEmvContactless(boolean emvContactless) {
        this.emvContactless = emvContactless;
    }

    public boolean supportsManualEntry() {
        return manualEntry;
    }

    public boolean isSignatureCaptureSupported() {
        return signatureCaptureSupported;
    }

    public void setSignatureCaptureSupported(boolean signatureCaptureSupported) {
        this.signatureCaptureSupported = signatureCaptureSupported;
    }

    public boolean isCapableOfPairing() {
        return capableOfPairing;
    }

    public void setCapableOfPairing(boolean capableOfPairing) {
        this.capableOfPairing = capableOfPairing;
    }
}

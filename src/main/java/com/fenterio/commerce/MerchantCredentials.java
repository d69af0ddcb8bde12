package com.fenterio.commerce;

import nornelin.content.Platform;

/**
 * This class represents a collection of fields containing sensitive data that
 * must be sent along with the given requests.
 *
 */
class MerchantCredentials {

    private String reservedValue;

    /**
     * Platform version.
     */
    private String platformVersion;

    /**
     * Mobile device identifier.
     */
    private String mobileId;

    /**
     * Platform running on.
     */
    private Platform platform;

    /**
     * Merchant identifier.
     */
    private ECCSensitiveData merchantId;

    /**
     * User account identifier.
     */
    private ECCSensitiveData userId;

    /**
     * Merchant PIN used with the user account.
     */
    private ECCSensitiveData pin;

    /**
     * The vendor ID.
     */
    private ECCSensitiveData vendorId;

    /**
     * The vendor application name.
     */
    private ECCSensitiveData vendorAppName;

    /**
     * The vendor application version.
     */
    private ECCSensitiveData vendorAppVersion;

    /**
     * Constructs a new block of sensitive data.
     *
     * @param merchant Merchant identifier.
     * @param user User identifier.
     * @param thePin PIN for the user.
     * @param theVendorId Vendor ID.
     * @param theAppName Vendor application name.
     * @param theAppVersion Vendor application version.
     */
    public MerchantCredentials(
            ECCSensitiveData merchant,
            ECCSensitiveData user,
            ECCSensitiveData thePin,
            ECCSensitiveData theVendorId,
            ECCSensitiveData theAppName,
            ECCSensitiveData theAppVersion) {
        // Stores the references as given, and null values are not rejected. platform,
        // platformVersion and mobileId start null until their setters are called.
        merchantId = merchant;
        userId = user;
        pin = thePin;
        vendorId = theVendorId;
        vendorAppName = theAppName;
        vendorAppVersion = theAppVersion;
    }

    /**
     * Gets the vendor ID.
     *
     * @return Vendor ID.
     */
    public ECCSensitiveData getVendorId() {
        return vendorId;
    }

    /**
     * Gets the vendor application name.
     *
     * @return Vendor application name.
     */
    public ECCSensitiveData getVendorAppName() {
        return vendorAppName;
    }

    /**
     * Gets the vendor application version.
     *
     * @return Vendor application version.
     */
    public ECCSensitiveData getVendorAppVersion() {
        return vendorAppVersion;
    }

    /**
     * Gets the merchant identifier.
     *
     * @return Merchant identifier used for the account.
     */
    public ECCSensitiveData getMerchantId() {
        return merchantId;
    }

    /**
     * Gets the user identifier.
     *
     * @return User identifier used for the account.
     */
    public ECCSensitiveData getUserId() {
        return userId;
    }

    /**
     * Gets the pin.
     *
     * @return PIN for the user identifier.
     */
    public ECCSensitiveData getPin() {
        return pin;
    }

    /**
     * Gets the value for the platform id, in Converge terms.
     *
     * @return The value to use for the platform ID.
     */
    public String getPlatformId() {
        // A null platform, and any platform other than ANDROID or WINDOWS, maps to NOMOB.
        if (platform == null) {
            return "NOMOB";
        }
        switch(platform) {
            case ANDROID:
                return "ANDROID2";
            case WINDOWS:
                return "WIN8";
            default:
                return "NOMOB";
        }
    }

    /**
     * Gets the version of the platform.
     *
     * @return Platform version.
     */
    public String getPlatformVersion() {
        return platformVersion;
    }

    /**
     * Sets the version of the platform.
     *
     * @param platformVersion Platform version.
     */
    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    /**
     * Gets the platform.
     *
     * @return Platform.
     */
    public Platform getPlatform() {
        // May return null, but ConvergeBaseRequest calls name() on it, so it must be set before a
        // request is built.
        return platform;
    }

    /**
     * Sets the platform.
     *
     * @param platform Platform.
     */
    public void setPlatform(Platform platform) {
        this.platform = platform;
    }
    /**
     * Gets the mobile id.
     *
     * @return Mobile id.
     */
    public String getMobileId() {
        return mobileId;
    }

    /**
     * Sets the mobile id.
     *
     * @param mobileId Mobile id.
     */
    public void setMobileId(String mobileId) {
        this.mobileId = mobileId;
    }

}

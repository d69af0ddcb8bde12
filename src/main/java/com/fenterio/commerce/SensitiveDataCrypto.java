package com.fenterio.commerce;

/**
 * Tells whether sensitive values can be kept in protected form, which needs the native security
 * library that SecurityProvider loads.
 */
class SensitiveDataCrypto {

    private SensitiveDataCrypto() {
    }

    public static boolean isSupported() {
        return SecurityProvider.isLoaded();
    }
}

package com.fenterio.commerce;

/**
 * Natives of the security library. SecurityProvider.init loads the library before any of these
 * is called. Decrypting with the key used to encrypt gives the original bytes back.
 */
public class SecurityJNI {

    public SecurityJNI() {
    }

    public native byte[] encryptForTransient(byte[] data, byte[] key);

    public native byte[] decryptForTransient(byte[] data, byte[] key);
}

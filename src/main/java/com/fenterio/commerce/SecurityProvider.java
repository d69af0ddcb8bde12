package com.fenterio.commerce;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Encrypts and decrypts data through the native security library.
 */
class SecurityProvider
{
    /**
     * Salts are 32 random bytes.
     */
    private static final int SALT_LENGTH = 32;

    /**
     * State is static and shared by every instance. init must run first, because the instance
     * methods call helper.
     */
    protected static ISecIFHelper helper = null;
    private static String loadedLibraryName = null;
    protected static boolean loaded = false;

    public SecurityProvider() {
    }

    /**
     * Returns whether a native library is loaded. Once true, loaded stays true even if a later
     * init fails.
     */
    public static boolean init(ISecIFHelper secIFHelper, String jniName) {
        helper = secIFHelper;
        loadNativeLibrary(jniName);
        helper.logInfo(String.format("SecurityIF.init OK %d", loaded ? 1 : 0));
        return loaded;
    }

    private static void loadNativeLibrary(String jniName) {
        // A repeat init with the same name, compared without case, only logs an error;
        // System.loadLibrary is still called again.
        if(loadedLibraryName != null && (loadedLibraryName.compareToIgnoreCase(jniName) == 0) )
        {
            helper.logError("SecurityIFImpl multiple calls to init");
        }
        loadedLibraryName = jniName;

        try
        {
            System.loadLibrary(loadedLibraryName);
            loaded = true;
            helper.logInfo(String.format("%s loaded", loadedLibraryName));
        }
        catch (
            UnsatisfiedLinkError e) {
            // A load failure is logged, not thrown, and loaded keeps its earlier value.
            String msg = String.format("UnsatisfiedLinkError %s", e.toString());
            helper.logError(msg);
        }
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * creates a cryptographically strong salt value on the device.
     * @return byte array of the cryptographic salt
     */
    public byte[] generateSalt() throws SecurityException {
        // The timing is used only for the log line.
        long start = System.currentTimeMillis();
        byte[] rv = randomBytes(SALT_LENGTH);
        helper.logInfo(String.format("generateSalt %d ticks", System.currentTimeMillis() - start));
        return rv;
    }

    private byte[] randomBytes(int length) {
        byte[] randomBytes = new byte[length];
        new SecureRandom().nextBytes(randomBytes);
        return randomBytes;
    }

    /**
     * Combines the uniquely generated salt with the unique device id to get a more secure
     * encryption key.
     *
     * @param baseKey the unique generated salt
     * @return the full encryption key used for encrypting and decrypting data
     * @throws UnsupportedEncodingException from getUniqueDeviceID()
     */
    private byte[] combineWithDeviceId(byte[] baseKey) throws UnsupportedEncodingException {
        // The key is the salt bytes followed by the UTF-8 device ID. For example, a 32-byte salt
        // and a 16-character ASCII ID give 48 bytes. The same salt with a different device ID
        // yields a different key.
        String deviceID = helper.getUniqueDeviceID();
        byte[] deviceIDBytes = deviceID.getBytes(StandardCharsets.UTF_8);
        ByteBuffer compositeKey = ByteBuffer.allocate(baseKey.length + deviceIDBytes.length);
        compositeKey.put(baseKey).put(deviceIDBytes);
        return compositeKey.array();
    }

    /**
     * encrypt a string using the specified base key combined with the unique device ID.
     * @param data data to be encrypted
     * @param baseKey the base key to combine with uniqueDevice id.  This will be the unique generated salt
     * @return byte[] representing the ciphertext
     * @throws SecurityException string encoding errors
     */
    public byte[] encryptString(StringBuilder data, byte[] baseKey) throws SecurityException {
        try {
            byte[] combinedKey = combineWithDeviceId(baseKey);
            // Encoding straight from the StringBuilder keeps the plaintext in arrays that can be
            // zero-filled, never in a String.
            CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder();
            ByteBuffer bb = encoder.encode(CharBuffer.wrap(data));
            // The limit can be below the backing array's capacity, so only the encoded bytes are
            // copied. The backing array is cleared separately below.
            byte[] bytes = new byte[bb.limit()];
            bb.get(bytes);

            SecurityJNI securityJNI = newSecurityJNI();
            byte[] rv = securityJNI.encryptForTransient(bytes, combinedKey);

            //clean up memory where sensitive data resided
            Arrays.fill(bytes, (byte)0);
            // This clears the encoder's own output buffer, which still holds the plaintext.
            Arrays.fill(bb.array(), (byte)0);
            Arrays.fill(combinedKey, (byte)0);
            return rv;
        }
        catch(CharacterCodingException | UnsupportedEncodingException ex) {
            // Every encoding failure becomes a SecurityException with the same fixed message.
            throw new SecurityException("UnsupportedEncodingException");
        }
    }

    /**
     * encrypt raw bytes using the unique generated salt (baseKey) combined with the unique device ID.
     * @param objectData the serialized persistent object
     * @param baseKey the unique generated salt
     * @return byte[] of the transient encrypted persistent object
     * @throws SecurityException thrown by calling function
     */
    public byte[] encrypt(byte[] objectData, byte[] baseKey) throws SecurityException {
        try {
            byte[] combinedKey = combineWithDeviceId(baseKey);

            SecurityJNI securityJNI = newSecurityJNI();
            // objectData is not cleared here; the caller keeps it and owns it.
            byte[] rv = securityJNI.encryptForTransient(objectData, combinedKey);

            //clean up memory where sensitive data resided
            Arrays.fill(combinedKey, (byte)0);
            return rv;
        }
        catch(UnsupportedEncodingException ex) {
            throw new SecurityException("UnsupportedEncodingException");
        }
    }

    /**
     * decrypt byte[] and return an object by string.
     * @param data byte[] to be decrypted
     * @param baseKey the unique generated salt
     * @return StringBuilder representing the decrypted String
     * @throws SecurityException string encoding errors
     */
    public StringBuilder decryptString(byte[] data, byte[] baseKey) throws SecurityException {
        try {
            byte[] combinedKey = combineWithDeviceId(baseKey);
            SecurityJNI securityJNI = newSecurityJNI();
            byte[] plainBytes = securityJNI.decryptForTransient(data, combinedKey);
            // newDecoder reports malformed input, so plaintext that is not valid UTF-8 raises
            // CharacterCodingException and becomes a SecurityException.
            CharsetDecoder cd = Charset.forName("UTF-8").newDecoder();
            ByteBuffer bb = ByteBuffer.wrap(plainBytes);
            CharBuffer cb = cd.decode(bb);
            // The text is returned as a StringBuilder so the caller can clear it after use.
            StringBuilder rv = new StringBuilder(cb);

            Arrays.fill(plainBytes, (byte)0);
            // bb wraps plainBytes, so this clears the same array again.
            Arrays.fill(bb.array(), (byte)0);
            Arrays.fill(combinedKey, (byte)0);
            return rv;
        }
        catch(CharacterCodingException | UnsupportedEncodingException ex) {
            throw new SecurityException("UnsupportedEncodingException");
        }
    }

    /**
     * decrypt byte[] using the unique generated salt (baseKey) combined with the unique device ID.
     * @param encryptedObject byte[] to be decrypted
     * @param baseKey the unique generated salt
     * @return byte[] of the decrypted object
     * @throws SecurityException thrown by calling function
     */
    public byte[] decrypt(byte[] encryptedObject, byte[] baseKey) throws SecurityException{
        try {
            byte[] combinedKey = combineWithDeviceId(baseKey);

            SecurityJNI securityJNI = newSecurityJNI();
            // The decrypted bytes are returned as they are, and the caller holds the plaintext.
            byte[] rv = securityJNI.decryptForTransient(encryptedObject, combinedKey);

            //clean up memory where sensitive data resided
            Arrays.fill(combinedKey, (byte)0);
            return rv;
        }
        catch(UnsupportedEncodingException ex) {
            throw new SecurityException("UnsupportedEncodingException");
        }
    }

    /**
     * Creates the SecurityJNI used for encryption and decryption.
     *
     * @return a new instance of a SecurityJNI
     */
    protected SecurityJNI newSecurityJNI() {
        // Each call creates a new instance. Subclasses can override this to supply a different
        // SecurityJNI.
        return new SecurityJNI();
    }
}

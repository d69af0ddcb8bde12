package com.fenterio.commerce;

import java.util.Arrays;

/**
 * Holds a value only in encrypted form, along with the salt it was encrypted under and its plain
 * length. Every edit decrypts, changes and re-encrypts under a fresh salt, and the plain copies
 * are overwritten once used.
 */
class ProtectedData {

	private byte[] encryptedData;
	private byte[] keyRandomData;
	private SecurityProvider securityProvider;
	private int length;
	
	/**
	 * Constructor
	 * @param data
	 */
	public ProtectedData(String data) {
		setText(data);
	}
	
	/**
	 * Constructor
	 * @param data
	 */
	public ProtectedData(byte[] data) {
		setBytes(data);
	}
	
	/**
	 * Constructor
	 * @param data
	 * @param seed
	 */
	public ProtectedData(byte[] data, byte[] seed) {
		setEncrypted(data, seed);
	}
	
	/**
	 * Constructor
	 */
	public ProtectedData() {
		setText("");
	}
	
    /**
     * The ciphertext and salt are kept as given. The length is not stored with them, so the value
     * is decrypted once here to count it, and that copy is wiped.
     */
    private void setEncrypted(byte[] encrypted, byte[] seed) {
		securityProvider = new SecurityProvider();
		encryptedData = encrypted;
		keyRandomData = seed;
		final StringBuilder value = decryptText();
		length = value.length();
		wipe(value);
	}

	/**
     * Initializes this object with the given text.
     * @param plainText 
     */
    private void setText(final String plainText) {
    	securityProvider = new SecurityProvider();
    	final StringBuilder sb;
    	if (plainText == null) {
    		sb = new StringBuilder();
    	} else {
    		sb = new StringBuilder(plainText);
    	}
    	encryptText(sb);
    }
	
    private void setBytes(final byte[] plainText) {
    	securityProvider = new SecurityProvider();
    	encryptBytes(plainText);
    }
    
    /**
     * Encrypts the given byte array and zeroes it afterwards.
     * @param plainTextByteArray
     */
    private void encryptBytes(final byte[] plainTextByteArray) {
        // Null or empty input leaves every field as it was. From the byte[] constructor that means
        // null data, a null salt and length 0.
        if (plainTextByteArray != null && plainTextByteArray.length != 0) {
        	keyRandomData = securityProvider.generateSalt();
        	encryptedData = securityProvider.encrypt(plainTextByteArray, keyRandomData);
        	length = plainTextByteArray.length;
        	// The caller's array is zeroed once it has been encrypted.
        	zeroBytes(plainTextByteArray);
        }
    }

    /**
     * Encrypts the given text and wipes it afterwards.
     * @param plainText
     */
    private void encryptText(final StringBuilder plainText) {
    	// A new salt is drawn on every call, so the same text gives different encryptedData each
    	// time.
    	keyRandomData = securityProvider.generateSalt();
    	encryptedData = securityProvider.encryptString(plainText, keyRandomData);
    	length = plainText.length();
    	// This overwrites the caller's builder as well.
    	wipe(plainText);
    }

    /**
     * Decrypts the stored data.
     * @return The decrypted value.
     */
    public StringBuilder decryptText() {
        return securityProvider.decryptString(encryptedData, keyRandomData);
    }

    /**
     * Decrypts the stored data and returns it as a string.
     * @return The decrypted string.
     */
    public String toPlainString() {
    	final StringBuilder sb = decryptText();
    	// Only the builder can be wiped; the returned String stays in memory as it is.
    	final String rv = sb.toString();
    	wipe(sb);
    	return rv;
    }

    /**
     * Decrypts the stored data and returns it as bytes.
     * @return The decrypted bytes.
     */
    public byte[] decryptBytes() {
    	return securityProvider.decrypt(encryptedData, keyRandomData);
    }

    
    /**
     * Wipes the string builder
     * @param sb
     */
    private void wipe(final StringBuilder sb) {
    	// Overwrites the characters in place, so the length is unchanged.
    	for (int ii = 0; ii < sb.length(); ++ii) {
    		sb.setCharAt(ii, 'X');
    	}
    }

    private void zeroBytes(final byte[] bytes) {
    	for (int ii = 0; ii < bytes.length; ++ii) {
    		bytes[ii] = 0;
    	}
	}
    
    /**
     * @return The length of the decrypted value. The length of the decrypted
     * value is stored when the value is first encrypted. That means the length
     * of the decrypted value can be calculated without decrypting the value.
     */
    public int getLength() {
        return length;
    }

    /**
     * Replaces the value of this object with an empty string.
     */
    public void clear() {
        encryptText(new StringBuilder());
    }

    /**
     * Appends the specified <code>char</code> to the end of this sequence.
     * @param value
     */
    public void append(final char value) {
    	// Re-encrypting draws a new salt, and the stored length grows by one.
    	StringBuilder plainText = decryptText();
    	plainText.append(value);
        encryptText(plainText);
    }

    /**
     * Returns the stored array itself, so changes to it alter this object.
     */
    public byte[] getEncryptedData() {
		return encryptedData;
	}

    public byte[] getKeyRandomData() {
		return keyRandomData;
	}

    /**
     * Starting at location, replaces the next given number of characters with ascii.
     * @param ascii
     * @param location
     * @param length
     */
    public void replace(final char ascii, final int location, final int length) {
        final StringBuilder plainText = decryptText();
        // tail < 0 catches int overflow of location + length. An out-of-range request leaves the
        // value unchanged and reports nothing.
        final int tail = location + length;
        if (location < 0 || tail < 0 || tail > plainText.length()) {
        	wipe(plainText);
        	return;
        }
        // The whole range becomes a single char. For example, "abcdef" with location 1, length 3
        // and '*' gives "a*ef". Length 0 only inserts.
        plainText.delete(location, tail);
        plainText.insert(location, ascii);
        encryptText(plainText);
    }

    /**
     * Deletes length characters starting at location.
     * @param location
     * @param length
     */
    public void delete(final int location, final int length) {
    	final int tail = location + length;
        final StringBuilder plainText = decryptText();
        if (location < 0 || tail < 0 || tail > plainText.length()) {
        	wipe(plainText);
        	return;
        }
        plainText.delete(location, tail);
        encryptText(plainText);
    }
    
    /**
     * Returns the char value of the decrypted string at index location.
     * @param location An integer specifying the character location.
     * @return An integer value which holds the ascii value of the character.
     */
    public int charAt(final int location) {
    	// The bounds check uses the stored length, so an out-of-range index returns 0 without
    	// decrypting.
    	if (location < 0 || location >= getLength()) {
    		return 0;
    	}
        final StringBuilder plainText = decryptText();
        final int rv = plainText.charAt(location);
        wipe(plainText);
        return rv;
    }

    /**
     * Compares two ProtectedData objects to see if they hold the same
     * encrypted bytes.
     * @param obj
     * @return true if the object are equivalent, false otherwise.
     */
    @Override
	public boolean equals(final Object obj) {
	    if (obj == null) {
			return false;
		}
	    if (obj == this) {
	      return true;
		}
	    if (!(obj instanceof ProtectedData)) {
	      return false;
		}
	    final ProtectedData other = (ProtectedData)obj;
	    // Compares ciphertext, not plain text. The same text encrypted under two different salts
	    // is not equal.
	    final byte[] bytes = other.encryptedData;
	    if (bytes != null && encryptedData != null && bytes.length != encryptedData.length) {
	    	return false;
	    }
	    return Arrays.equals(bytes, encryptedData);
	}

    @Override
	public int hashCode() {
	    return Arrays.hashCode(encryptedData);
	}
    
    /**
     * Applies a masking scheme to the decrypted value. Starting at the beginning
     * of the text, some number, up to firstVisible, of the characters are kept and 
     * everything else in the masked string is changed to X. Starting at the end, 
     * some number, up to lastVisible, of the characters are kept and everything else 
     * in the masked string is changed to an X. An effort is made to keep at least 
     * minVisible characters to the masked string, but the constraints of the mask may
     * not necessarily make that possible. The decrypted string is not altered.
     * @param firstVisible The number of characters you want to remain visible starting at the beginning of the string.
     * @param minVisible The number of characters you want to remain visible no matter what.
     * @param lastVisible The number of characters you want to remain visible starting at the end of the string.
     * @return The decrypted and sumbsequently masked string.
     */
   public String mask(int firstVisible, int minVisible, int lastVisible) {
        final StringBuilder sb = decryptText();
        final int len = sb.length();

        if (minVisible > len) {
        	minVisible = len;
        }
        if (firstVisible > len) {
        	firstVisible = len - 1;
        }
        if (lastVisible > len) {
        	lastVisible = len - 1;
        }
        // Both kept ends shrink by one until at least minVisible characters lie between them. For
        // example, "abcdefgh" with first 6, min 4 and last 4 goes from 6/4 to 3/1, giving
        // "abcXXXXh". The loop ends because minVisible is at most len.
        for (;;) {
        	final int total = firstVisible + lastVisible;
        	if (len - total >= minVisible) {
        		break;
        	}
        	if (firstVisible > 0) {
        		--firstVisible;
        	}
        	if (lastVisible > 0) {
        		--lastVisible;
        	}
        }
        for (int ii = firstVisible; ii < sb.length() - lastVisible; ++ii) {
        	sb.setCharAt(ii, 'X');
        }
        final String rv = sb.toString();
        wipe(sb);
        return rv;
    }

}

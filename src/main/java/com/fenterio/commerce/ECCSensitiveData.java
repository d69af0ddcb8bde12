/*
 * Wraps a value in a ProtectedData, but only when SensitiveDataCrypto reports support; otherwise
 * the wrapped field stays null and every accessor returns 0 or null. Reader gives read-only access
 * to length and characters, while Editor changes the content through private helpers, so outside
 * code reaches the protected value only through these views or through the plain getters. Equality
 * and hashing delegate to the wrapped ProtectedData.
 */
package com.fenterio.commerce;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class ECCSensitiveData {
    /**
     * Null when crypto is unsupported, and every method checks for that before using it.
     */
    private ProtectedData sensitiveData;

    public ECCSensitiveData(String newData) {
        if(SensitiveDataCrypto.isSupported()) {
            this.sensitiveData = new ProtectedData(newData);
        }
    }

    public ECCSensitiveData(byte[] newData) {
        if(SensitiveDataCrypto.isSupported()) {
            this.sensitiveData = new ProtectedData(newData);
        }
    }

    public ECCSensitiveData() {
        if(SensitiveDataCrypto.isSupported()) {
            this.sensitiveData = new ProtectedData();
        }
    }

    /**
     * Rebuilds a value from the pair that getCipherText and getKeyRandomData return.
     */
    public ECCSensitiveData(byte[] encryptedData, byte[] keyRandomData) {
        if(SensitiveDataCrypto.isSupported()) {
            this.sensitiveData = new ProtectedData(encryptedData, keyRandomData);
        }
    }

    public int getLength() {
        return this.sensitiveData != null ? this.sensitiveData.getLength() : 0;
    }

    public byte[] getCipherText() {
        return this.sensitiveData != null ? this.sensitiveData.getEncryptedData() : null;
    }

    public byte[] getKeyRandomData() {
        return this.sensitiveData != null ? this.sensitiveData.getKeyRandomData() : null;
    }

    /**
     * The JsonIgnore annotations keep the Reader and Editor views out of Jackson serialization.
     */
    @JsonIgnore
    public Reader getReader() {
        return new Reader(this);
    }

    @JsonIgnore
    public Editor getEditor() { return new Editor(this); }

    /**
     * Returns the decrypted text, or null when no protected data exists.
     */
    public String getData() {
        if (this.sensitiveData != null) {
            return this.sensitiveData.toPlainString();
        }
        return null;
    }

    public byte[] getDataInRawForm() {
        if(this.sensitiveData != null) {
            return this.sensitiveData.decryptBytes();
        }
        return null;
    }

    private void clearData() {
        if(this.sensitiveData != null) {
            this.sensitiveData.clear();
        }
    }

    private void appendChar(char asciiNumber) {
        if(this.sensitiveData != null) {
            this.sensitiveData.append(asciiNumber);
        }
    }

    private void replaceChars(char asciiNumber, int location, int length) {
        if(this.sensitiveData != null) {
            this.sensitiveData.replace(asciiNumber, location, length);
        }
    }

    private void removeRange(int location, int length) {
        if(this.sensitiveData != null) {
            this.sensitiveData.delete(location, length);
        }
    }

    /**
     * Delegates to ProtectedData.mask with the clear-prefix, minimum-masked and clear-suffix
     * counts; returns null without protected data.
     */
    public String getMaskedString(int begClear, int minMasked, int endClear) {
        if(this.sensitiveData != null) {
            return this.sensitiveData.mask(begClear, minMasked, endClear);
        }
        return null;
    }

    /**
     * Returns the character as an int, or 0 when no protected data exists.
     */
    public int charAt(int index) {
        if(this.sensitiveData != null) {
            return this.sensitiveData.charAt(index);
        }
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (other == null) {
            return false;
        } else if (other instanceof ECCSensitiveData) {
            ECCSensitiveData otherSensitiveObject = (ECCSensitiveData) other;
            // Two instances without protected data are equal, while one with and one without are
            // never equal.
            if ((this.sensitiveData == null) && (otherSensitiveObject.sensitiveData == null)) {
                return true;
            } else if((this.sensitiveData != null)  && (otherSensitiveObject.sensitiveData != null)) {
                return otherSensitiveObject.sensitiveData.equals(this.sensitiveData);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.sensitiveData != null ? this.sensitiveData.hashCode() : 0;
    }

    /**
     * A read-only view that shares the instance it wraps, so later edits are visible through it.
     */
    public static class Reader {
        ECCSensitiveData sensitiveData;

        private Reader(ECCSensitiveData newData) {
            this.sensitiveData = newData;
        }

        public int getLength() {
            return this.sensitiveData.getLength();
        }

        public int characterAt(int index) {
            return sensitiveData.charAt(index);
        }
    }

    public static class Editor {
        private ECCSensitiveData sensitiveData;

        private Editor(ECCSensitiveData newData) {
            this.sensitiveData = newData;
        }

        /**
         * Starts from a new empty value, which getData returns once editing is done.
         */
        public Editor() {
            this.sensitiveData = new ECCSensitiveData();
        }

        public void clear() {
            sensitiveData.clearData();
        }

        public int getLength() {
            return sensitiveData.getLength();
        }

        public ECCSensitiveData getData() { return this.sensitiveData; }


        public void append(char asciiNumber) {
            sensitiveData.appendChar(asciiNumber);
        }

        public void replace(char asciiNumber, int location, int length) {
            sensitiveData.replaceChars(asciiNumber, location, length);
        }

        public void remove(int location, int length) {
            sensitiveData.removeRange(location, length);
        }

        /**
         * Narrows the int from charAt to a char, so a missing value reads as the zero character.
         */
        public char at(int pos) {
            return (char) sensitiveData.charAt(pos);
        }
    }
}

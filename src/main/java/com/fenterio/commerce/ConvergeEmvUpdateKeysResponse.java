/*
 * Response that carries an EMV key date string and a list of public keys, filled one at a time
 * through addPublicKey.
 */
package com.fenterio.commerce;

import java.util.ArrayList;
import java.util.List;

class ConvergeEmvUpdateKeysResponse extends ConvergeResponse {
    // ==============================================================================================================
    // PROPERTIES
    // ==============================================================================================================

    public String ssl_emv_key_date;

    /**
     * Starts empty, so getPublicKeys returns an empty list, never null, unless this public field
     * is reassigned.
     */
    public List<ECLPublicKeyData> publicKeys = new ArrayList<ECLPublicKeyData>();

    // ==============================================================================================================
    // CONSTRUCTION
    // ==============================================================================================================

    /**
     * Create a new ConvergeEmvUpdateKeysResponse
     */
    public ConvergeEmvUpdateKeysResponse() {
    }

    // ==============================================================================================================
    // METHODS
    // ==============================================================================================================

    /**
     * 
     * @return Key list
     */
    public List<ECLPublicKeyData> getPublicKeys() {
        // Returns the live list, not a copy, so changes a caller makes show up in this response.
        return this.publicKeys;
    }

    public String getKeyDate() {
        // Reads the same public field that setKeyDate writes, so direct writes to ssl_emv_key_date
        // are also returned here.
        return this.ssl_emv_key_date;
    }

    public void setKeyDate(String keyDate) {
        this.ssl_emv_key_date = keyDate;
    }

    /**
     * Add a new key
     * 
     * @param keyData Key to add
     */
    public void addPublicKey(ECLPublicKeyData keyData) {
        // Keeps the order of addition, and ArrayList accepts both duplicate and null entries.
        this.publicKeys.add(keyData);
    }
}

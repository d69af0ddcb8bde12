/*
 * Holds the session keys of an account response, indexed by key type, so at most one key is kept
 * for each type.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLSessionKeyType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ConvergeAccountRetrieveSessionKeysResponse extends ConvergeResponse {
    private Map<ECLSessionKeyType, ECLSessionKey> sessionKeysByType = new HashMap<>();


    public ConvergeAccountRetrieveSessionKeysResponse() {
    }


    public List<ECLSessionKey> getSessionKeys() {
        // Returns a new list, so callers can change it without touching the map; its order follows
        // HashMap iteration, not the order the keys were added.
        return new ArrayList<>(sessionKeysByType.values());
    }


    public ECLSessionKey getSessionKeyByType(ECLSessionKeyType sessionKeyType) {
        // Gives null when no key of that type was stored.
        return sessionKeysByType.get(sessionKeyType);
    }


    /**
     * A null list leaves the map unchanged. Entries already stored are not cleared, and a later
     * key with the same type replaces the earlier one.
     */
    protected void setSessionKeys(List<ECLSessionKey> sessionKeyList) {
        if (sessionKeyList != null) {
            for (ECLSessionKey sessionKey : sessionKeyList) {
                sessionKeysByType.put(sessionKey.getSessionKeyType(), sessionKey);
            }
        }
    }

}

/*
 * Collects the outcome of an EMV authorization: the fixed authorization result, a map of tag
 * values, a set of processing flags and a surcharge status. Tag names are upper-cased on every
 * put, get and presence check, so callers can use either case. Flags only accumulate, and the flag
 * getter hands out a copy, so the stored set changes only through the add methods.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.commerce.datatype.ECLSurchargeStatus;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;
import com.fenterio.commerce.datatype.ECLTransactionProcessingResponseFlag;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IngenicoEmvAuthorizationResponse {
    private ECLSurchargeStatus surchargeStatus;
    /**
     * Keys are always upper-case, and values are never empty or null because putEmvTagValue
     * removes the entry instead of storing such a value.
     */
    private final Map<String, String> emvTagValues = new HashMap<String, String>();
    private final EnumSet<ECLTransactionProcessingResponseFlag> authorizationResponseFlags = EnumSet.noneOf(ECLTransactionProcessingResponseFlag.class);
    private final ECLTransactionAuthorizationResult transactionAuthorizationResult;

    public IngenicoEmvAuthorizationResponse(final ECLTransactionAuthorizationResult transactionAuthorizationResult) {
        this.transactionAuthorizationResult = transactionAuthorizationResult;
    }

    public ECLTransactionAuthorizationResult getTransactionAuthorizationResult() {
        return this.transactionAuthorizationResult;
    }

    public void putEmvTagValue(String tag, String value) {
        // Example: putEmvTagValue("ab", "01") stores the value under "AB", and a later
        // putEmvTagValue("Ab", "") removes it. A null tag with a non-empty value throws
        // NullPointerException from toUpperCase.
        if (value != null && !value.isEmpty()) {
            this.emvTagValues.put(tag.toUpperCase(), value);
        }
        else {
            this.emvTagValues.remove(tag != null ? tag.toUpperCase() : null);
        }
    }

    public Set<String> getEmvTags() {
        return this.emvTagValues.keySet();
    }

    public String getEmvTagValue(String tag) {
        return this.emvTagValues.get(tag.toUpperCase());
    }

    public boolean hasEmvTag(String tag) {
        return this.emvTagValues.containsKey(tag.toUpperCase());
    }

    public void addAuthorizationResponseFlag(ECLTransactionProcessingResponseFlag authorizationResponseFlag) {
        if (authorizationResponseFlag != null) {
            this.authorizationResponseFlags.add(authorizationResponseFlag);
        }
    }

    public void addAuthorizationResponseFlag(EnumSet<ECLTransactionProcessingResponseFlag> authorizationResponseFlags) {
        if (authorizationResponseFlags != null) {
            this.authorizationResponseFlags.addAll(authorizationResponseFlags);
        }
    }

    public EnumSet<ECLTransactionProcessingResponseFlag> getAuthorizationResponseFlags() {
        // The EnumSet overload of copyOf is used here, so an empty set copies fine before any flag
        // is added.
        return EnumSet.copyOf(authorizationResponseFlags);
    }

    public ECLSurchargeStatus getSurchargeStatus() {
        return surchargeStatus;
    }

    public void setSurchargeStatus(ECLSurchargeStatus surchargeStatus) {
        this.surchargeStatus = surchargeStatus;
    }
}

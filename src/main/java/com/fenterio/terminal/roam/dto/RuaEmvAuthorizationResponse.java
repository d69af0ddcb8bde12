package com.fenterio.terminal.roam.dto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's answer to an EMV authorization request: approved or not, and the tags it returned
 * for the card (8A, 91, 71, 72, ...).
 */
public class RuaEmvAuthorizationResponse {

    private final boolean approved;
    private final Map<String, String> emvTags = new LinkedHashMap<String, String>();

    public RuaEmvAuthorizationResponse(boolean approved) {
        this.approved = approved;
    }

    public boolean isApproved() {
        return approved;
    }

    public void putEmvTagValue(String tag, String value) {
        emvTags.put(tag.toUpperCase(), value);
    }

    public String getEmvTagValue(String tag) {
        return emvTags.get(tag.toUpperCase());
    }
}

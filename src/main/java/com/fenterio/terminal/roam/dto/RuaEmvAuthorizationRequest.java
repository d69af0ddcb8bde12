/*
 * Carries the card's online request, which the transaction flow builds when the reader returns an
 * online data object list. It pairs the TLV data with the interface the card used and with whether
 * the reader supports contactless. It also holds an entry type that is QUICKCHIP for quick chip
 * requests and UNKNOWN otherwise, and all of these are fixed at construction.
 */
package com.fenterio.terminal.roam.dto;

import com.fenterio.commerce.datatype.ECLEmvEntryType;
import com.fenterio.terminal.roam.RuaCardReadSource;
import com.fenterio.terminal.roam.util.RuaTlvData;

/**
 * The card's request to go online (its authorization request cryptogram and data).
 */
public class RuaEmvAuthorizationRequest {

    private final RuaTlvData tlvData;
    private final RuaCardReadSource cardSource;
    private final boolean emvContactlessSupported;
    private final ECLEmvEntryType emvEntryType;

    public RuaEmvAuthorizationRequest(RuaTlvData tlvData, RuaCardReadSource cardSource, boolean emvContactlessSupported,
                                      ECLEmvEntryType emvEntryType) {
        this.tlvData = tlvData;
        this.cardSource = cardSource;
        this.emvContactlessSupported = emvContactlessSupported;
        this.emvEntryType = emvEntryType;
    }

    public RuaTlvData getTlvData() {
        return tlvData;
    }

    public RuaCardReadSource getCardSource() {
        return cardSource;
    }

    public boolean isEmvContactlessSupported() {
        return emvContactlessSupported;
    }

    public ECLEmvEntryType getEmvEntryType() {
        return emvEntryType;
    }
}

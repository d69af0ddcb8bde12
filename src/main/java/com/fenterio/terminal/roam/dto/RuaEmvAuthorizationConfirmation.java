package com.fenterio.terminal.roam.dto;

import com.fenterio.terminal.roam.RuaCardReadSource;
import com.fenterio.terminal.roam.util.RuaTlvData;

/**
 * The card's final word on a transaction, after the host answered (or without the host).
 */
public class RuaEmvAuthorizationConfirmation {

    private static final String CRYPTOGRAM_INFORMATION_DATA = "9F27";

    private final RuaTlvData tlvData;
    private final RuaCardReadSource cardSource;

    public RuaEmvAuthorizationConfirmation(RuaTlvData tlvData, RuaCardReadSource cardSource) {
        this.tlvData = tlvData;
        this.cardSource = cardSource;
    }

    public RuaTlvData getTlvData() {
        return tlvData;
    }

    public RuaCardReadSource getCardSource() {
        return cardSource;
    }

    /**
     * The cryptogram type of tag 9F27 (its top two bits: 40 approved, 00 declined, 80 online), or
     * null without the tag.
     */
    public String getCryptogramInformationData() {
        String cid = tlvData == null ? null : tlvData.getEmvTagValue(CRYPTOGRAM_INFORMATION_DATA);
        if (cid == null || cid.length() < 2) {
            return null;
        }
        return String.format("%02X", Integer.parseInt(cid.substring(0, 2), 16) & 0xC0);
    }
}

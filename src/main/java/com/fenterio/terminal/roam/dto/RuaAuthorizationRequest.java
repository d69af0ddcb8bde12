/*
 * Immutable value passed to onAuthorizationRequest. It holds the read card data, the reader's
 * serial number and the POS transaction number, each stored once and returned unchanged.
 */
package com.fenterio.terminal.roam.dto;

/**
 * A card read that needs the host's authorization.
 */
public class RuaAuthorizationRequest {

    private final RuaCardData cardData;
    private final String deviceSerialNumber;
    private final String posTransactionNumber;

    /**
     * Arguments are stored without null checks.
     */
    public RuaAuthorizationRequest(RuaCardData cardData, String deviceSerialNumber, String posTransactionNumber) {
        this.cardData = cardData;
        this.deviceSerialNumber = deviceSerialNumber;
        this.posTransactionNumber = posTransactionNumber;
    }

    public RuaCardData getCardData() {
        return cardData;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public String getPosTransactionNumber() {
        return posTransactionNumber;
    }
}

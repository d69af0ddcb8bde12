package com.fenterio.terminal.roam.dto;

import com.fenterio.terminal.roam.RuaPaymentType;

/**
 * A card read in a transaction (not by EMV) that needs the host's authorization.
 */
public class RuaTransactionFlowAuthorizationRequest {

    private final RuaCardData cardData;
    private final RuaPaymentType paymentType;

    public RuaTransactionFlowAuthorizationRequest(RuaCardData cardData, RuaPaymentType paymentType) {
        this.cardData = cardData;
        this.paymentType = paymentType;
    }

    public RuaCardData getCardData() {
        return cardData;
    }

    public RuaPaymentType getPaymentType() {
        return paymentType;
    }
}

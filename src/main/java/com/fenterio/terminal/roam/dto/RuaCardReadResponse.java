/*
 * Carries the card data from a card read outside a transaction, fixed once at construction.
 */
package com.fenterio.terminal.roam.dto;

public class RuaCardReadResponse {

    private final RuaCardData cardData;

    public RuaCardReadResponse(RuaCardData cardData) {
        this.cardData = cardData;
    }

    public RuaCardData getCardData() {
        return cardData;
    }
}

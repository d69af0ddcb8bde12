/*
 * Wraps the card data returned by a card read. The card data is null until setCardData is called.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.terminal.ingenico.IngenicoCardData;

public class IngenicoCardReadResponse {

	private IngenicoCardData cardData = null;
	
	public IngenicoCardData getCardData() {
		return cardData;
	}
	
	public void setCardData(IngenicoCardData ingenicoCardData) {
		this.cardData = ingenicoCardData;
	}
	
}

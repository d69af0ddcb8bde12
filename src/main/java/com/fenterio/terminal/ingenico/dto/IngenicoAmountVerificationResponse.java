package com.fenterio.terminal.ingenico.dto;

/**
 * Immutable: the accepted flag is fixed at construction and cannot change afterwards.
 */
public class IngenicoAmountVerificationResponse {

	private final boolean acceptedAmount;

	public IngenicoAmountVerificationResponse(boolean didAcceptAmount) {
		this.acceptedAmount = didAcceptAmount;
	}

	/**
	 * Get the boolean value indicating whether the amount has been accepted.
	 * 
	 * @return the Boolean value indicating whether the amount has been accepted.
	 */
	public boolean didAcceptAmount () {
		return acceptedAmount;
	}
	
}

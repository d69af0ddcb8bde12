/*
 * Carries the inputs for confirming a final amount: the transaction type, the amount and a flag
 * asking for the card reader to be reset. Type and amount stay null until set, and the flag
 * defaults to false.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.terminal.ingenico.IngenicoTransactionType;

public class IngenicoAmountVerificationRequest {

	private IngenicoTransactionType transactionType = null;
	private ECLMoney finalAmount = null;
	
	private boolean resetCardReader;

	public void setTransactionType(IngenicoTransactionType transactionType) {
		this.transactionType = transactionType;
	}

	public IngenicoTransactionType getTransactionType() {
		return transactionType;
	}

	public void setFinalAmount(ECLMoney finalAmount) {
		this.finalAmount = finalAmount;
	}

	public ECLMoney getFinalAmount() {
		return finalAmount;
	}

	public boolean isResetCardReader() {
		return resetCardReader;
	}

	public void setResetCardReader(boolean resetCardReader) {
		this.resetCardReader = resetCardReader;
	}
}

/*
 * Refund with its own amount, typed STANDALONE_REFUND, that never asks for tax, gratuity or
 * discount and stores an optional free-text note with a plain getter and setter.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLMoney;

public class StandaloneRefundTransaction extends AmountBearingTransaction implements ECLStandaloneRefundTransactionInterface {
	private String note;
	
	public StandaloneRefundTransaction(ECLMoney amount) {
		super(ECLTransactionType.STANDALONE_REFUND, amount);
	}

	@Override
	public boolean isTaxRequired() {
		return false;
	}

	@Override
	public boolean isGratuityRequired() {return false;}

	@Override
	public boolean isDiscountRequired() {return false;}

	@Override
	public void setNote(String note) {
		this.note = note;
	}

	@Override
	public String getNote() {
		return note;
	}

}

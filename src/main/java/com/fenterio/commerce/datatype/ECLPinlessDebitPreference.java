package com.fenterio.commerce.datatype;

/**
 * This class models the pinless debit configuration details for 
 * the terminal that initiated the transaction.
 *
 */
public class ECLPinlessDebitPreference {
	
	private boolean pinlessDebitEnabled;
	
	private ECLMoney pinlessDebitThresholdAmount;

	public ECLPinlessDebitPreference(boolean isPinlessDebitEnabled, ECLMoney pinlessDebitThresholdAmount) {
		this.pinlessDebitEnabled = isPinlessDebitEnabled;
		// The threshold is kept only when pinless debit is enabled. Otherwise the getter returns
		// null, whatever was passed.
		if (isPinlessDebitEnabled){
			this.pinlessDebitThresholdAmount = pinlessDebitThresholdAmount;
		}
	}

	public boolean isPinlessDebitEnabled() {
		return pinlessDebitEnabled;
	}

	public ECLMoney getPinlessDebitThresholdAmount() {
		return pinlessDebitThresholdAmount;
	}

}

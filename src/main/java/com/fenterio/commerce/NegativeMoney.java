/*
 * A money amount with a separate sign flag: the base class holds the magnitude, and getAmount
 * negates it when the flag is set.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLMoney;

class NegativeMoney extends ECLMoney {
	
	private boolean negative;

	public NegativeMoney(ECLCurrencyCode currencyCode, long amountInMinorUnits, boolean isNegative) throws IllegalArgumentException {
		super(currencyCode, amountInMinorUnits);
		this.negative = isNegative;
	}
	
	
	public boolean isNegative() {
		return this.negative;
	}



	@Override
	public long getAmount() {
		long signedLongAmount = super.getAmount();
		if (this.negative) {
			// For example, 250 minor units with negative set to true return -250; with false they
			// return 250.
			signedLongAmount = signedLongAmount * -1;
		}
		return signedLongAmount;
	}
	
}

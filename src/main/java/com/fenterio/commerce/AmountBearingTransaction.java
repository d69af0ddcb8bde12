package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLMoney;

/**
 * A ECLTransactionInterface that contains an amount. Because all subclasses will have an amount, this intermediate subclass
 * allows for some common processing to be placed in this class.
 */
abstract class AmountBearingTransaction extends Transaction {
	private final ECLMoney amount;

    AmountBearingTransaction(ECLTransactionType type, ECLMoney amount) {
        super(type);
		// The constructor does not check the amount, so it may be null.
		this.amount = amount;
    }

    /**
     * Gets the amount.
     * @return Money
     */
    public ECLMoney getAmount(){
        return amount;
    }

    @Override
    public ECLCurrencyCode getCurrencyCode() {
        // With no amount there is no currency, so null is returned.
        return this.amount != null? this.amount.getCurrencyCode() :  null;
    }
}

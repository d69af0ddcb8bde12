/*
 * Represents a tip adjustment to an earlier transaction. It holds that transaction's identifier,
 * the tip amount and an issuer-verify flag, all fixed at construction. Tax, gratuity and discount
 * are never required.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLMoney;

class TipAdjustTransaction extends Transaction implements ECLTipAdjustTransactionInterface {

	private final String originalTransactionIdentifier;
	private final ECLMoney tipAmount;
	private final boolean issuerVerify;

	TipAdjustTransaction(String originalTransactionId, ECLMoney tipAmount, boolean issuerVerify) throws ECLCommerceException {
		super(ECLTransactionType.TIP_ADJUST);

		// The identifier is checked before the tip, so a call with both missing fails with the
		// invalid-transaction-id error; an empty string fails the same way as null.
		if (originalTransactionId == null || originalTransactionId.isEmpty()) {
			throw new ECLCommerceException(ECLCommerceError.Codes.ECLTransactionInvalidTransactionId);
		}

		this.originalTransactionIdentifier = originalTransactionId;

		if (tipAmount == null) {
			throw new ECLCommerceException(ECLCommerceError.Codes.ECLTransactionTipAmountNotSet);
		}

		this.tipAmount = tipAmount;
		this.issuerVerify = issuerVerify;
	}

	@Override
	public String getOriginalTransactionIdentifier() {
		return originalTransactionIdentifier;
	}

	@Override
	public ECLMoney getTipAmount() {
		return tipAmount;
	}

	@Override
	public boolean isTaxRequired() {
		return false;
	}

	@Override
	public boolean isGratuityRequired() {
		return false;
	}

	@Override
	public boolean isDiscountRequired() {
		return false;
	}

	@Override
	public boolean isIssuerVerify() {
		return issuerVerify;
	}

	@Override
	public ECLCurrencyCode getCurrencyCode() {
		// The currency is read from the tip amount, which the constructor has already required to
		// be non-null.
		return this.tipAmount != null ? this.tipAmount.getCurrencyCode() : null;
	}
}

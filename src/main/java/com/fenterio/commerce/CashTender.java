/*
 * Cash counterpart of a card tender. It answers every card checkpoint with a fixed value: no card
 * data, signature, verification, voice referral, selection, session keys or AVS is required. It
 * returns null for the matching requirement objects, errors and phone number. Its own state is the
 * tendered amount, and validation is left to the base tender.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLMoney;

class CashTender extends Tender implements ECLCashTenderInterface {
	private ECLMoney amountTendered;
	private boolean amountTenderedSet = false;

	// ------------------------------------------------------------------------------------------------------------------------------------
	//
	// Properties
	//
	// ------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public ECLTenderType getType() {
		return ECLTenderType.CASH;
	}

	@Override
	public boolean isCardDataRequired() {
		return false;
	}

	@Override
	public boolean isDigitalSignatureRequired() {
		return false;
	}

	@Override
	public ECLDimension getMinimumDigitalSignatureSize() {
		// Builds a new zero-by-zero size on each call, so no signature size minimum applies.
		return new ECLDimension(0, 0);
	}

	@Override
	public ECLSignatureVerificationRequirement getRequiresSignatureVerification() {
		return ECLSignatureVerificationRequirement.NOT_REQUIRED;
	}

	@Override
	public ECLVoiceReferralRequirement getRequiresVoiceReferral() {
		return ECLVoiceReferralRequirement.NOT_REQUIRED;
	}

	@Override
	public String getVoiceReferralPhoneNumber() {
		return null;
	}

	@Override
	public boolean isEmvApplicationSelectionRequired() {
		return false;
	}

	@Override
	public ECLEmvApplicationSelectionRequirement getEmvApplicationSelectionRequirement() {
		// Null matches isEmvApplicationSelectionRequired always returning false; the payment,
		// account and session-key requirement getters below do the same.
		return null;
	}

	@Override
	public boolean isTransactionPaymentTypeSelectionRequired() {
		return false;
	}

	@Override
	public ECLPaymentTypeSelectionRequirement getPaymentTypeSelectionRequirement() {
		return null;
	}

	@Override
	public boolean isTransactionAccountTypeSelectionRequired() {
		return false;
	}

	@Override
	public ECLAccountTypeSelectionRequirement getAccountTypeSelectionRequirement() {
		return null;
	}

	@Override
	public boolean requiresCardReaderConfigurationSessionKeys() {
		return false;
	}

	@Override
	public ECLCardReaderConfigurationSessionKeysRequirement getCardReaderConfigurationSessionKeysRequirement() {
		return null;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	//
	// Cash Tender Properties
	//
	// ------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public ECLMoney getAmountTendered() {
		return this.amountTendered;
	}

	@Override
	public void setAmountTendered(ECLMoney value) {
		// Marks the amount as set on every call, including a call with null.
		amountTenderedSet = true;
		this.amountTendered = value;
	}

	@Override
	public ECLValidationErrors validate(ECLTransactionType transactionType) {
		// Adds no checks of its own beyond the base tender's.
		return super.validate(transactionType);
	}

	@Override
	public ECCError getLastSignatureError() {
		return null;
	}

	@Override
	public ECCError getLastVoiceReferralError() {
		return null;
	}

	@Override
	public boolean canCancelSignature() {
		return false;
	}

	@Override
	public boolean requiresAvs() {
		return false;
	}
}

/*
 * Gives empty default bodies for three transaction-processing callbacks: payment/account info, AVS
 * field content and the extra charge decision. Abstract subclasses therefore only implement the
 * rest of ECLTransactionProcessingCallbackListener. Any value passed to these three methods is
 * discarded.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLAVSField;
import com.fenterio.commerce.datatype.ECLTransactionPaymentAndAccountType;

abstract class NoOpTransactionCallbackListener implements ECLTransactionProcessingCallbackListener {
	public void setTransactionPaymentAndAccountInfo(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLTransactionPaymentAndAccountType paymentAndAccountType) {
	}

	public void setAvsFieldContent(ECLTransactionInterface transactionInterface, ECLTenderInterface tender, ECLAVSField eclAvsField, String value) {

	}

	public void setExtraChargeDecision(ECLTransactionInterface transaction, final ECLTenderInterface tender,
									   ECLExtraChargeLookupOutcome extraChargeLookupOutcome, ECLExtraChargeDecision decision) {
	}
}

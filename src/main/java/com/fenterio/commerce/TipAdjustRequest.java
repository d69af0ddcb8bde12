package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;

class TipAdjustRequest extends ConvergeTransactionRequest {

	/**
	 * The Transaction identifier to which the tip is being updated
	 */
    public String ssl_txn_id;
	/**
	 * Set to Y when verification is requested, otherwise left null.
	 */
    public String ssl_verify;

	/**
	 * @param terminalConfig authentication information and terminalID
	 * @param credentials other credentials of transaction
	 * @param currencyCode the currency information for the ecl consumer
	 * @param languageInformation the user's current language and regional settings for localization purposes
	 * @param tipdAmount the amount of money that has been tipped
	 * @param transactionId the transaction ID of the transaction that will be updated
	 * @param verify an optional parameter
	 */
	protected TipAdjustRequest(ECLTerminalConfiguration terminalConfig, MerchantCredentials credentials, ECLCurrencyCode currencyCode,
						   ECLLanguageInformation languageInformation, String transactionId, ECLMoney tipdAmount, boolean verify)  {
		// Sent as TransactionType.TIP_ADJUST. The tip amount and ssl_txn_id select which
		// transaction is changed.
		super(terminalConfig, credentials, TransactionType.TIP_ADJUST, currencyCode, languageInformation);
		// tipdAmount must not be null. Only its amount is used, and the currency comes from
		// currencyCode.
		this.ssl_tip_amount = tipdAmount.getAmount();
		this.ssl_txn_id = transactionId;
		if (verify) {
			this.ssl_verify = "Y";
		}
	}
}

/*
 * A Converge transaction request that adds the id of the transaction to void in ssl_txn_id. All
 * other settings, including voidType as the transaction type, go to the ConvergeTransactionRequest
 * constructor.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLLanguageInformation;

class VoidTransactionRequest extends ConvergeTransactionRequest {

	public String ssl_txn_id;

	public VoidTransactionRequest(ECLTerminalConfiguration terminalConfiguration, MerchantCredentials credentials,
			TransactionType voidType, String transId, ECLCurrencyCode currencyCode, ECLLanguageInformation transactionLanguage) {
		super(terminalConfiguration, credentials, voidType, currencyCode, transactionLanguage);
		ssl_txn_id = transId;
	}
}

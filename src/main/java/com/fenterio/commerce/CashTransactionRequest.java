/*
 * Builds a Converge transaction request for a cash tender and passes the amounts and tax settings
 * through unchanged.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLTax;

import java.util.Collection;

class CashTransactionRequest extends ConvergeTransactionRequest {
    public CashTransactionRequest(ECLTerminalConfiguration terminalConfiguration, MerchantCredentials credentials, TransactionType transactionType, ECLMoney subTotal, ECLMoney discount, Collection<ECLTax> taxes, ECLMoney gratuity, boolean isTaxInclusive, CashTender tender, ECLLanguageInformation transactionLanguage) {
        // Extra charge info and card reader attributes are always null here. Only the caller's
        // amounts, taxes and tax-inclusive flag reach the parent.
        super(terminalConfiguration, credentials, transactionType, subTotal, discount, taxes, gratuity, null, isTaxInclusive, tender, transactionLanguage, null);
    }
}

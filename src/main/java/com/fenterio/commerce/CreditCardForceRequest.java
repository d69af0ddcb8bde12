/*
 * Builds a forced credit card sale on the magnetic stripe request base. The type is fixed to
 * SALE_CREDITCARD_FORCE, and the request carries an approval code taken from the tender.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLExtraChargeInfo;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLTax;

import java.util.Collection;

class CreditCardForceRequest extends ConvergeMagStripeCardTransactionRequest {
    /**
     * Sent as the approval code for the forced sale. It is copied from the tender's authorization
     * code at construction.
     */
    protected String ssl_approval_code;

    protected CreditCardForceRequest(ECLTerminalConfiguration terminalConfiguration, MerchantCredentials credentials, ECLMoney subTotal, ECLMoney discount, Collection<ECLTax> taxes, ECLMoney gratuity, ECLExtraChargeInfo extraChargeInfo, boolean isTaxInclusive, CardTender tender, ECLLanguageInformation transactionLanguage, ECLCardReaderAttributes cardReaderAttributes) {
        super(terminalConfiguration, credentials, TransactionType.SALE_CREDITCARD_FORCE, subTotal, discount, taxes, gratuity, extraChargeInfo, isTaxInclusive, tender, transactionLanguage, cardReaderAttributes);
        // The tender must be non-null here. Its authorization code is read only after the parent
        // request has been built from the same tender.
        this.ssl_approval_code = tender.getAuthorizationCode();
    }
}

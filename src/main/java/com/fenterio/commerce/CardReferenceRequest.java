/*
 * Builds an EMV card request that refers back to an earlier transaction by its id. It carries only
 * an amount, with no discount, taxes, gratuity or extra charges.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;

class CardReferenceRequest extends EmvCardTransactionRequest {
    public String ssl_txn_id;

    protected CardReferenceRequest(ECLTerminalConfiguration terminalConfiguration, MerchantCredentials credentials, TransactionType transactionType, ECLMoney amount, CardTender tender, String originalTransactionId, ECLLanguageInformation transactionLanguage) {
        // The tender must supply EMV card data, since the parent constructor reads its fields.
        super(terminalConfiguration, credentials, transactionType, amount, null, null, null, null, false, tender, transactionLanguage, null);
        this.ssl_txn_id = originalTransactionId;
    }
}

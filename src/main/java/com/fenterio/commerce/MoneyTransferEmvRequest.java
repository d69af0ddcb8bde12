/*
 * Builds an EMV money transfer request of type MONEY_TRANSFER_OCT_EMVCARD. It carries only a
 * subtotal and a reference number, with no discount, taxes, gratuity or extra charges.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;

class MoneyTransferEmvRequest extends EmvCardTransactionRequest {
    /**
     * Reference number supplied by the caller and sent unchanged.
     */
    protected String ssl_oct_ref_number;

    protected MoneyTransferEmvRequest(ECLTerminalConfiguration terminalConfiguration, MerchantCredentials credentials, ECLMoney subTotal, CardTender tender, ECLLanguageInformation transactionLanguage, String octRefNumber, ECLCardReaderAttributes cardReaderAttributes) {
        super(terminalConfiguration, credentials, TransactionType.MONEY_TRANSFER_OCT_EMVCARD, subTotal, null, null, null, null, false, tender, transactionLanguage, cardReaderAttributes);
        this.ssl_oct_ref_number = octRefNumber;
    }
}

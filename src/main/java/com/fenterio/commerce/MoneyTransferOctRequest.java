package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;

/**
 * This class represents a request to perform a money transfer Original Credit Transaction (OCT)
 * with a magnetic stripe card.
 *
 */
class MoneyTransferOctRequest extends ConvergeMagStripeCardTransactionRequest {

    /**
     * The OCT reference number.
     */
    protected String ssl_oct_ref_number;
    
   /**
     * 
     * Constructs a new money transfer oct request.
     *
     * @param terminalConfiguration Configuration to use to perform the transaction.
     * @param credentials Merchant credentials.
     * @param subTotal Amount of the subTotal.
     * @param tender Tender of the transaction.
     * @param transactionLanguage Language to use for the transaction.
     * @param octRefNumber The OCT reference number.
     * @param cardReaderAttributes The card reader attributes.
     */
    protected MoneyTransferOctRequest(ECLTerminalConfiguration terminalConfiguration,
                                                 MerchantCredentials credentials,
                                                 ECLMoney subTotal,
                                                 CardTender tender,
                                                 ECLLanguageInformation transactionLanguage,
                                                 String octRefNumber,
                                                 ECLCardReaderAttributes cardReaderAttributes) {
        // The transaction type is fixed to MONEY_TRANSFER_OCT_CREDITCARD, and subTotal is the
        // amount sent. Unlike the reference requests, card reader attributes are forwarded.
        super(terminalConfiguration, credentials, TransactionType.MONEY_TRANSFER_OCT_CREDITCARD, subTotal,
                null, null, null, null,false, tender, transactionLanguage, cardReaderAttributes);
        
        // Stored without validation; null is kept as is.
        ssl_oct_ref_number = octRefNumber;
    }
}

package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;

/**
 * This class represents a request to perform various transactions against a previously performed
 * transaction with Magnetic Stripe.
 *
 */
class MagStripeReferenceRequest extends ConvergeMagStripeCardTransactionRequest {

    /**
     * The original transaction ID.
     */
    public String ssl_txn_id;

    /**
     * Constructs a new transaction reference request.
     *
     * @param terminalConfiguration Configuration to use to perform the transaction.
     * @param credentials Merchant credentials.
     * @param transactionType Type of the transaction.
     * @param amount Amount of the transaction.
     * @param originalTransactionId Transaction ID of the original transaction.
     * @param transactionLanguage Language to use for the transaction.
     */
    protected MagStripeReferenceRequest(ECLTerminalConfiguration terminalConfiguration,
                                                 MerchantCredentials credentials,
                                                 TransactionType transactionType,
                                                 ECLMoney amount,
                                                 String originalTransactionId,
                                                 ECLLanguageInformation transactionLanguage) {

        // The original transaction is identified only by ssl_txn_id. That field is assigned after
        // the superclass constructor returns, so the superclass never sees it.
        super(terminalConfiguration, credentials, transactionType, amount, null,
                transactionLanguage, null);
        // Not validated: a null or empty ID is stored as given.
        ssl_txn_id = originalTransactionId;
    }

    /**
     * Constructs a new transaction reference request.
     *
     * @param terminalConfiguration Configuration to use to perform the transaction.
     * @param credentials Merchant credentials.
     * @param transactionType Type of the transaction.
     * @param amount Amount of the transaction.
     * @param tender Tender of the transaction.
     * @param originalTransactionId Transaction ID of the original transaction.
     * @param transactionLanguage Language to use for the transaction.
     */
    protected MagStripeReferenceRequest(ECLTerminalConfiguration terminalConfiguration,
                                                 MerchantCredentials credentials,
                                                 TransactionType transactionType,
                                                 ECLMoney amount,
                                                 CardTender tender,
                                                 String originalTransactionId,
                                                 ECLLanguageInformation transactionLanguage) {

        // Same as the constructor above, but uses the longer superclass constructor so the tender
        // is passed through. The remaining optional superclass arguments are fixed to null or
        // false, and no card reader attributes are given.
        super(terminalConfiguration, credentials, transactionType, amount, null, null, null, null,
                false, tender, transactionLanguage, null);
        ssl_txn_id = originalTransactionId;
    }
}

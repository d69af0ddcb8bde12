package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLTax;

import java.util.Collection;

/**
 * This class represents a request to perform a completion type transaction.
 *
 */
class TransactionCompletionRequest extends ConvergeTransactionRequest {

    /**
     * The original transaction ID.
     */
    public String ssl_txn_id;

    /**
     * Constructs a new transaction completion request.
     *
     * @param terminalConfiguration Configuration to use to perform the transaction.
     * @param credentials Merchant credentials.
     * @param completionType The transaction type.  This should be one of the completion types.
     * @param transId The original transaction ID.
     * @param currencyCode The currency code to use.
     * @param languageInformation Language to use for the transaction.
     */
    public TransactionCompletionRequest(ECLTerminalConfiguration terminalConfiguration,
                                        MerchantCredentials credentials,
                                        TransactionType completionType,
                                        String transId,
                                        ECLCurrencyCode currencyCode,
                                        ECLLanguageInformation languageInformation) {

        // This form passes no amount, only the currency, so the completion is identified by the
        // original transaction ID alone. Use the other constructors when an amount must be sent.
        super(terminalConfiguration, credentials, completionType, currencyCode, languageInformation);
        ssl_txn_id = transId;
    }

    /**
     * Constructs a new transaction completion request.
     *
     * @param terminalConfiguration Configuration to use to perform the transaction.
     * @param credentials Merchant credentials.
     * @param transactionType Type of the transaction.
     * @param amount Amount of the transaction.
     * @param transId The original transaction ID.
     * @param languageInformation Language to use for the transaction.
     */
    public TransactionCompletionRequest(ECLTerminalConfiguration terminalConfiguration,
                                        MerchantCredentials credentials,
                                        TransactionType transactionType,
                                        ECLMoney amount,
                                        String transId,
                                        ECLLanguageInformation languageInformation) {

        // This form passes an amount but no currency code, taxes or tender. The currency factor
        // then comes from whatever currency the superclass sets.
        super(terminalConfiguration, credentials, transactionType, amount, null,
                null, null, null, false, languageInformation, null);
        ssl_txn_id = transId;
    }

    /**
     * Constructs a new transaction completion request with taxes and tender.
     *
     * @param terminalConfiguration Configuration to use to perform the transaction.
     * @param credentials Merchant credentials.
     * @param transactionType Type of the transaction.
     * @param transId The original transaction ID.
     * @param subTotal Amount of the subTotal.
     * @param taxes Collection of taxes to apply to the transaction.
     * @param isTaxInclusive Whether taxes are inclusive.
     * @param tender The tender to apply to the transaction.
     * @param languageInformation Language to use for the transaction.
     */
    public TransactionCompletionRequest(ECLTerminalConfiguration terminalConfiguration,
                                        MerchantCredentials credentials,
                                        TransactionType transactionType,
                                        String transId,
                                        ECLMoney subTotal,
                                        Collection<ECLTax> taxes,
                                        boolean isTaxInclusive,
                                        CardTender tender,
                                        ECLLanguageInformation languageInformation) {

        // Taxes and isTaxInclusive are forwarded unchecked; a null or empty collection is passed
        // through as given.
        super(terminalConfiguration, credentials, transactionType, subTotal, null, taxes,
                null, null, isTaxInclusive, tender, languageInformation, null);
        // As in every constructor here, the ID is assigned after super, so superclass construction
        // cannot depend on it.
        ssl_txn_id = transId;
    }
}

package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLLanguageInformation;

/**
 * Request that carries the Original Credit Transaction (OCT) funding indicator.
 *
 */
class OctFundingRequest extends ConvergeTransactionRequest {

    /**
     * OCT funding indicator.
     */
    public String ssl_oct_funding_indicator = "1";

    /**
     * Constructs a new OCT funding request.
     *
     * @param terminalConfiguration Configuration to use to perform the transaction.
     * @param credentials Merchant credentials.
     * @param transactionType Type of the transaction.
     * @param transactionLanguage Language to use for the transaction.
     */
    public OctFundingRequest(ECLTerminalConfiguration terminalConfiguration,
                        MerchantCredentials credentials,
                        TransactionType transactionType,
                        ECLLanguageInformation transactionLanguage) {

        // terminalConfiguration must not be null, since the currency is read from it here.
        // ssl_oct_funding_indicator is initialized only after this call returns, so the superclass
        // constructor sees it as null.
        super(terminalConfiguration, credentials, transactionType, terminalConfiguration.getCurrencyCode(), transactionLanguage);
    }
}

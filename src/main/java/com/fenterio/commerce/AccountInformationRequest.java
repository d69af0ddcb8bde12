package com.fenterio.commerce;

/**
 * Encapsulates parameters to be sent to VM to retrieve account information for merchant.
 */

/* pkg */class AccountInformationRequest extends ConvergeBaseRequest
{

    public AccountInformationRequest(ECLTerminalConfiguration terminalConfiguration, MerchantCredentials credentials)
    {
        // Sent as a TERMINAL_SETUP transaction.
        super(terminalConfiguration, credentials, TransactionType.TERMINAL_SETUP);
    }

    /**
     * Builds the response object
     * @return a new account information response
     */
    @Override
    protected ConvergeResponse createResponse()
    {
        // AccountInformationRetriever.requestDone casts to exactly this type.
        return new ConvergeAccountInformationResponse();
    }

}

package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Sends HTTP Request via provided HttpTransport object
 * 
 * received HTTP response
 * returns the session keys to the listener
 *
 */

/* pkg */class AccountSessionKeysRetriever implements ECCTransportReceiver
{
    private AccountSessionKeysRequest request;
    private ECLAccountRetrieveSessionKeysListener listener;
    private ConvergeAccount account;

    /**
     * Constructor
     *
     * @param request - AccountSessionKeysRequest to send to server
     * @param listener - Will receive event to indicate success or failure of request
     */
    public AccountSessionKeysRetriever(AccountSessionKeysRequest request, ECLAccountRetrieveSessionKeysListener listener)
    {
        this.request = request;
        this.listener = listener;
    }

    /**
     * Allow use of the communication channel contract
     * @param account The ConvergeAccount itself
     * @param transport The transport being used for this account
     */
    public void sendRequest(ConvergeAccount account, HttpTransport transport)
    {
        try
        {
            // Assigned before sending so that every failure callback carries the account.
            this.account = account;
            if (transport.sendRequest(this.request, this) == false)
            {
                // Transport returns false on sendRequest to indicate that the request was not sent.
                this.listener.accountRetrieveSessionKeysDidFail(this.account,
                                                                new ECLCommerceError(ECLCommerceError.Codes.ECLMerchantRetrievalNotSent));
            }
        }
        catch (Exception e)
        {
            // An exception while sending is reported with the same code as a false return from the
            // transport.
            this.listener.accountRetrieveSessionKeysDidFail(this.account,
                                                       new ECLCommerceError(ECLCommerceError.Codes.ECLMerchantRetrievalNotSent));
        }
    }

    /**
     * Reports the session keys of the response, or the error of the request,
     * to the listener.
     *
     */
    @Override
    public void requestDone(TransportRequest request)
    {
        ECCError error = request.getError();
        if (error != null)
        {
            this.listener.accountRetrieveSessionKeysDidFail(this.account, request.getError());
        }
        else
        {
        	// Reads the response from the stored request, not the argument. The cast relies on
        	// createResponse returning ConvergeAccountRetrieveSessionKeysResponse.
        	ConvergeAccountRetrieveSessionKeysResponse response = (ConvergeAccountRetrieveSessionKeysResponse)this.request.getResponse();
            this.listener.accountRetrieveSessionKeysDidSucceed(this.account, response.getSessionKeys());
        }
    }

    /**
     * @see ECCTransportReceiver#requestCancelled(TransportRequest)
     */
    @Override
    public void requestCancelled(TransportRequest request)
    {
        // A cancel is reported as a failure with ECLTransactionCanceled.
        this.listener.accountRetrieveSessionKeysDidFail(this.account, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionCanceled));
    }

    /**
     * @see ECCTransportReceiver#requestNotIssued(TransportRequest, ECCError)
     */
    @Override
    public void requestNotIssued(TransportRequest request, ECCError error)
    {
        // The transport's error is passed through unchanged.
        this.listener.accountRetrieveSessionKeysDidFail(this.account, error);
    }

}

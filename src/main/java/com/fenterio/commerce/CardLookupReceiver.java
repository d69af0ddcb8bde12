/*
 * Sends a card lookup request over an HttpTransport and turns the transport's outcome into a
 * listener call. submit starts the request with this object as the receiver. The transport later
 * calls requestDone, requestCancelled or requestNotIssued, which route errors to cardLookupFailed
 * and a successful BIN lookup to binLookupCompleted.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

class CardLookupReceiver implements ECCTransportReceiver {
    private final CardLookupListener listener;
    private final ConvergeCardLookupRequest request;

    CardLookupReceiver(ConvergeCardLookupRequest requestParam, CardLookupListener listenerParam) {
        this.request = requestParam;
        this.listener = listenerParam;
    }

    /**
     * A false return or any thrown exception is reported as a bad-request error, so no exception
     * reaches the caller.
     */
    void submit(HttpTransport transport) {
        try {
            if (!transport.sendRequest(this.request, this)) {
                this.listener.cardLookupFailed(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionRequestBad));
            }
        } catch (Exception e) {
            this.listener.cardLookupFailed(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionRequestBad));
        }
    }

    @Override // com.fenterio.commerce.ECCTransportReceiver
    public void requestDone(TransportRequest requestParam) {
        // A transport error takes priority over any response content, and the method stops after
        // reporting it.
        if (requestParam.getError() != null) {
            this.listener.cardLookupFailed(requestParam.getError());
            return;
        }
        ConvergeCardLookupRequest vmRequest = (ConvergeCardLookupRequest) requestParam;
        // Only BIN lookups are mapped and passed on. For any other transaction type no listener
        // method is called.
        if (vmRequest.transactionType == TransactionType.BIN_LOOKUP) {
            ConvergeBinLookupResponse vmResponse = (ConvergeBinLookupResponse) vmRequest.getResponse();
            ECLBinLookupResult binLookupResult = ConvergeResponseMapper.toBinLookupResult(vmResponse);
            this.listener.binLookupCompleted(binLookupResult);
        }
    }

    @Override // com.fenterio.commerce.ECCTransportReceiver
    public void requestCancelled(TransportRequest request) {
        this.listener.cardLookupFailed(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionCanceled));
    }

    @Override // com.fenterio.commerce.ECCTransportReceiver
    public void requestNotIssued(TransportRequest request, ECCError error) {
        this.listener.cardLookupFailed(error);
    }
}

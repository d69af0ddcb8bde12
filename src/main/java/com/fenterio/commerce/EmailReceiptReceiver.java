/*
 * Sends an email receipt request and reports the result for one receipt to a receipt listener,
 * always with the EMAIL output type. send stores the receipt before issuing the request, so each
 * later callback from the transport can name it. Success calls receiptDidSucceed, and every
 * failure path calls receiptDidFail.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

class EmailReceiptReceiver implements ECCTransportReceiver {
    /**
     * Set by send and passed back in every listener call.
     */
    private ECLReceiptInterface receipt;
    private EmailReceiptRequest request;
    private ECLReceiptProcessingListener listener = null;

    public EmailReceiptReceiver(EmailReceiptRequest requestParam, ECLReceiptProcessingListener listenerParam) {
        this.request = requestParam;
        this.listener = listenerParam;
    }

    /**
     * A false return from the transport, or any exception, is reported as a receipt-not-sent
     * failure instead of being thrown.
     */
    public void send(HttpTransport transport, ECLReceiptInterface receiptParam) {
        try {
            this.receipt = receiptParam;
            if (!transport.sendRequest(this.request, this)) {
                this.listener.receiptDidFail(this.receipt, ECLReceiptOutputType.EMAIL, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionReceiptNotSent));
            }
        } catch (Exception e) {
            this.listener.receiptDidFail(this.receipt, ECLReceiptOutputType.EMAIL, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionReceiptNotSent));
        }
    }

    @Override // com.fenterio.commerce.ECCTransportReceiver
    public void requestDone(TransportRequest requestParam) {
        // A request error takes priority. Only an error-free response counts as success.
        if (requestParam.getError() != null) {
            this.listener.receiptDidFail(this.receipt, ECLReceiptOutputType.EMAIL, requestParam.getError());
            return;
        }
        this.listener.receiptDidSucceed(this.receipt, ECLReceiptOutputType.EMAIL);
    }

    @Override // com.fenterio.commerce.ECCTransportReceiver
    public void requestCancelled(TransportRequest requestParam) {
        this.listener.receiptDidFail(this.receipt, ECLReceiptOutputType.EMAIL, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionCanceled));
    }

    @Override // com.fenterio.commerce.ECCTransportReceiver
    public void requestNotIssued(TransportRequest request, ECCError error) {
        this.listener.receiptDidFail(this.receipt, ECLReceiptOutputType.EMAIL, error);
    }
}

/*
 * Completes a cash transaction by turning the finished Converge request into a cash outcome in the
 * stored currency.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLCurrencyCode;

class CashTransaction extends TransactionResultRouter {
    public CashTransaction(ECLTransactionProcessingListener listenerParam, ECLTransactionInterface transactionParam, ECLTenderInterface tenderParam, ECLCurrencyCode currencyCode, HttpTransport transport) {
        super(listenerParam, transactionParam, tenderParam, currencyCode, transport);
    }

    @Override // com.fenterio.commerce.TransactionResultRouter
    protected void completeRequest(ConvergeBaseRequest vmRequest) {
        // The cast assumes the routed request is a ConvergeTransactionRequest. The outcome is
        // built by the shared Converge factory.
        completeTransaction(ECLConvergeExtension.Instance.getConvergeFactory().createECLTransactionOutcomeWithCash((ConvergeTransactionRequest) vmRequest, this.currencyCode));
    }
}

/*
 * Takes the transport callbacks for one transaction search and reports each outcome to the search
 * listener, together with the criteria the search used. On success, the Converge factory builds
 * the search results from the parsed responses, the request's currency code and the result
 * updater.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

class TransactionSearchReceiver implements ECCTransportReceiver {

	private final ECLTransactionSearchListener listener;
	private final ECLTransactionSearchCriteriaInterface criteria;
	private final ECLTransactionResultUpdater resultUpdater;

	public TransactionSearchReceiver(ECLTransactionSearchListener listener, ECLTransactionSearchCriteriaInterface criteria, ECLTransactionResultUpdater transactionResultUpdater) {
		this.listener = listener;
		this.criteria = criteria;
		this.resultUpdater = transactionResultUpdater;
	}

	@Override
	public void requestDone(TransportRequest request) {
		// A request that is not a TransactionSearchRequest is reported as a wrong-recipient
		// failure rather than cast.
		if (!(request instanceof TransactionSearchRequest)) {
			this.listener.transactionSearchDidFail(this.criteria, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionSearchResponseWrongRecipient));
			return;
		}
		TransactionSearchRequest vmRequest = (TransactionSearchRequest)request;
		// A request that carries an error is reported as a failure, and its responses are never
		// turned into results.
		if (vmRequest.getError() != null) {
			this.listener.transactionSearchDidFail(this.criteria, vmRequest.getError());
			return;
		}
        this.listener.transactionSearchDidSucceed(this.criteria, ECLConvergeExtension.Instance.getConvergeFactory().createSearchResults(vmRequest.getResponses(), vmRequest.getCurrencyCode(), this.resultUpdater));
	}

	@Override
	public void requestCancelled(TransportRequest request) {
		this.listener.transactionSearchDidFail(this.criteria, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionSearchCanceled));
	}

    @Override
    public void requestNotIssued(TransportRequest request, ECCError error) {
        this.listener.transactionSearchDidFail(this.criteria,error);
    }
}

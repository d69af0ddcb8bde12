package com.fenterio.commerce;

/**
 * Validates search criteria before delegating to the implementation, and gives it a listener
 * wrapped with the dispatcher.
 */
abstract class AbstractTransactionHistorian implements ECLHistorianInterface {
	
	private ECLDispatcher dispatcher;

	AbstractTransactionHistorian(ECLDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	/**
	 * Searches already started keep the dispatcher captured in their wrapper; only later searches
	 * use the new one.
	 */
	void setDispatcher(ECLDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	/***
	 * this is a direct access to implementation-specific search capabilities
	 * 
	 * @param searchCriteria is specific to that implementation.
	 * @param listener receives the search results or the validation failure.
	 */
	@Override
	public void search(final ECLTransactionSearchCriteriaInterface searchCriteria, final ECLTransactionSearchListener listener) {
		ECLValidationErrors validationErrors = searchCriteria.validate();
		final TransactionSearchListenerDispatcher dispatchingListener = new TransactionSearchListenerDispatcher(listener, dispatcher);
		
		// Both a null error set and an empty one count as valid.
		if(validationErrors == null || validationErrors.getCount() == 0) {
			doSearch(searchCriteria, dispatchingListener);
		}
		else {
			// A validation failure never reaches doSearch; it goes straight to the wrapped
			// listener.
			dispatchingListener.transactionSearchDidFail(searchCriteria, validationErrors.getError());
		}
	}

	/***
	 * this is a convenience method that you use to get a transaction searcher criteria object
	 *
	 * @return the ECLTransactionSearchCriteria object that the user can fill-in and refine
	 */
	@Override
	public abstract ECLTransactionSearchCriteriaInterface transactionSearchCriteria();

	/**
	 * The listener passed in here is the dispatching wrapper, not the caller's own listener.
	 */
	public abstract void doSearch(ECLTransactionSearchCriteriaInterface searchCriteria, final ECLTransactionSearchListener listener);

	/***
	 * A attempt to cancel the search (it may have already resulted).
	 */
	@Override
	public void cancelSearch() {
		doCancelSearch();
	}

	public abstract void doCancelSearch();
}

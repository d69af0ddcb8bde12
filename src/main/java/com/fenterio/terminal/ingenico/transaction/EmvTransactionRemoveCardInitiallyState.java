/*
 * Behaves just like the card-removal state, waiting for the card to be removed, but reports a
 * distinct state type. This lets the flow tell an initial removal apart from a later one.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;

public class EmvTransactionRemoveCardInitiallyState extends EmvTransactionRemoveCardState {
	
	/**
	 * Passes both arguments straight to the parent, which creates its own operation from the
	 * wrapper.
	 */
	public EmvTransactionRemoveCardInitiallyState(IngenicoRbaWrapper theWrapper, Listener listener) {
		super(theWrapper, listener);
	}

	@Override
	public TransactionStateType getStateType() {
		// The state type is the only override.
		return TransactionStateType.EMV_TXN_REMOVE_CARD_INITIALLY;
	}


}

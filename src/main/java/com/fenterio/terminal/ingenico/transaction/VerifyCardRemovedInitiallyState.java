/*
 * Checks at the start of a transaction whether a card is already in the reader and reports the
 * answer as a boolean. It first reads the EMV status over and over until it shows UNKNOWN or
 * NOT_INSERTED. It then reads the status once more through the operation and reports true only if
 * that read shows INSERTED.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.terminal.ingenico.IngenicoEmvCardInsertedStatus;
import com.fenterio.terminal.ingenico.IngenicoEmvStatusReader;
import com.fenterio.terminal.ingenico.IngenicoEmvStatusResponse;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;

public class VerifyCardRemovedInitiallyState extends TransactionState {

	public interface Listener {
		/**
		 * The argument is true only when the final status read shows INSERTED.
		 */
		void status(boolean isCardAlreadyInserted);
	}

	private final IngenicoOperation operation;
	private final Listener listener;

	public VerifyCardRemovedInitiallyState(IngenicoRbaWrapper theWrapper, Listener listener) {
		// Created from the wrapper passed to the constructor and used only for the final status
		// read.
		this.operation = new IngenicoOperation(theWrapper);
		this.listener = listener;
	}
	
	@Override
	public TransactionStateType getStateType() {
		// Identifies this state to the transaction flow as the initial card-removal check.
		return TransactionStateType.VERIFY_CARD_REMOVED_INITIALLY;
	}

	@Override
	public void start() {
        final IngenicoEmvStatusReader emvStatusFactory = new IngenicoEmvStatusReader();
        IngenicoEmvCardInsertedStatus cardInsertedStatus;
        do {
        	// Each pass reads the status again with no pause in between. The loop keeps running
        	// while the reader shows any status other than UNKNOWN or NOT_INSERTED, including
        	// INSERTED.
        	cardInsertedStatus = emvStatusFactory.readStatus().getCardInsertedStatus();
        } while (cardInsertedStatus != IngenicoEmvCardInsertedStatus.UNKNOWN 
        	  && cardInsertedStatus != IngenicoEmvCardInsertedStatus.NOT_INSERTED); 
        	
        // This second read goes through the operation, not through the reader used in the loop.
        final IngenicoEmvStatusResponse statusResponse = operation.getEmvStatus();
        // Reported synchronously during start, so the listener runs before start returns.
        listener.status(statusResponse.getCardInsertedStatus() == IngenicoEmvCardInsertedStatus.INSERTED);
	}

}

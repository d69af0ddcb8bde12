/*
 * Closes out a transaction by putting the card reader back in ready-to-start mode. It skips this
 * when the transaction was a balance inquiry or a card is still inserted. The state is neither
 * retryable nor requires confirmation.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.terminal.ingenico.IngenicoEmvCardInsertedStatus;
import com.fenterio.terminal.ingenico.IngenicoEmvStatusResponse;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoTransactionType;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;

public class FinalizedTransactionState extends TransactionState {

    private final IngenicoRbaWrapper wrapper;

	/**
	 * Used when finalizing the transaction
	 */
	private IngenicoTransactionType transactionType;
	
	public FinalizedTransactionState(final IngenicoRbaWrapper theWrapper) {
		super();
        wrapper = theWrapper;
	}

	public void setTransactionType(final IngenicoTransactionType txnType) {
		transactionType = txnType;
	}
	
	public IngenicoTransactionType getTransactionType() {
		return transactionType;
	}

	@Override
	public TransactionStateType getStateType() {
		return TransactionStateType.FINALIZED;
	}

	@Override
	public void start() {
		
		// Checked before anything else. A type that was never set (null) is treated as a
		// non-balance-inquiry and proceeds.
		if (transactionType == IngenicoTransactionType.BALANCE_INQUIRY) {
			// Balance_inquiry transaction should not put the pinpad in ready state
			return;
		} 
			
		IngenicoOperation ingenicoOperation = new IngenicoOperation(wrapper);
		IngenicoEmvStatusResponse emvStatus = ingenicoOperation.getEmvStatus();
		// A null EMV status is treated like no card inserted, so the reader is still put in ready
		// mode.
		if (emvStatus != null) {
			IngenicoEmvCardInsertedStatus cardInserted = emvStatus.getCardInsertedStatus();
			if (cardInserted == IngenicoEmvCardInsertedStatus.INSERTED) {
				commerceLogger.debug("Card not yet removed, need to wait for it");
				// Returning here leaves the reader as it is. This method does not itself wait or
				// retry for the card's removal.
				return;
			}
		}
		
		commerceLogger.debug("Card is not inserted, going to put the pinpad in ready to start mode now");
		// putting the card reader in ready to start mode
		IngenicoOperation.putCardReaderInReadyToStartMode(wrapper);
	}

	/**
	 * Overrides the base defaults of true for both retry and confirmation.
	 */
	@Override
	public boolean isRetryable() {
		return false;
	}

	@Override
	public boolean isConfirmationRequired() {
		return false;
	}
}

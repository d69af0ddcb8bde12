/*
 * Cancels the EMV transaction on the card reader after a surcharge step. It reports that it
 * terminates EMV, and it sends the cancel tag-data command both on entry and on start.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.terminal.ingenico.IngenicoSetEmvTagDataCommandType;

public class TerminateEmvAfterSurchargeState extends TransactionState {

	private final DefaultTransactionFlow transactionFlow;

	TerminateEmvAfterSurchargeState(final DefaultTransactionFlow transactionFlow) {
		this.transactionFlow = transactionFlow;
	}

	@Override
	public TransactionStateType getStateType() {
		return TransactionStateType.TERMINATE_EMV_AFTER_SURCHARGE;
	}

	@Override
	public boolean terminatesEmv() {
		return true;
	}

	@Override
	public void onEnter(final DefaultTransactionFlow transactionFlow) {
		// Uses the flow passed to onEnter rather than the one stored at construction.
		transactionFlow.sendSetEmvTagData(IngenicoSetEmvTagDataCommandType.CANCEL_TRANSACTION);
	}

	@Override
	public void start() {
		transactionFlow.sendSetEmvTagData(IngenicoSetEmvTagDataCommandType.CANCEL_TRANSACTION);
	}
}

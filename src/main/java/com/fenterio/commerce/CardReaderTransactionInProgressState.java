/*
 * Refines the base state for the period when a transaction is outstanding. Every createError
 * refusal now reports ECLTransactionInProgress, connect and initialize report alreadyThere, and
 * updates are refused. Forms, MAC calculation and validation, session key loading, reset, reboot
 * and disconnect can run alongside the transaction. They are forwarded to the reader
 * implementation after listener.started(), so the start is signalled before the reader gets the
 * listener. A status refresh is forwarded only when the reader supports status during a card read.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

import java.util.List;

/**
 * This is a parent class for all the states that follow a 'have transaction outstanding'
 * state.  Its purpose is to notify the listener that there is already a transaction in progress.
 */
abstract class CardReaderTransactionInProgressState extends CardReaderState {
	@Override protected ECCError createError() {
		return createInProgressError();
	}

	/**
	 * Kept separate from createError so the direct refusals in this class, for update and status
	 * refresh, keep the in-progress code even if a subclass overrides createError.
	 */
	protected ECLCommerceError createInProgressError() {
		return new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionInProgress);
	}

	@Override public void connect(CardReader cardReader, StateMachineStateListener listener) {
		listener.alreadyThere();
	}

	@Override public void handleDisconnect(CardReader cardReader, CardReaderStateMachine.DisconnectedStateListener listener) {
		listener.disconnected();
	}

	@Override public void initialize(CardReader cardReader, StateMachineStateListener listener) {
		listener.alreadyThere();
	}

	@Override public void disconnect(CardReader cardReader, StateMachineStateListener listener) {
		listener.started();
		// The same listener is handed to the reader, so any result of the disconnect comes from
		// the reader after the started call above.
		cardReader.getImpl().disconnect(listener);
	}

	@Override public void update(CardReader cardReader, CardReaderStateMachine.UpdateListener listener, boolean force) {
		listener.failed(createInProgressError());
	}

	@Override public void updateCompleted(CardReader cardReader, ECLCardReaderListener listener) {
		// do nothing while a transaction is in progress
	}

	@Override public void updateFailed(CardReader cardReader, ECLCardReaderListener listener, ECCError error) {
		// do nothing while a transaction is in progress
	}

	@Override public void startTransaction(CardReader cardReader,
											StateMachineTransactionStateListener context,
											ECLCardReaderTransactionDetails details) {
		// do nothing: a transaction is already in progress
	}

	/**
	 * Reports the state as usable, unlike the two updating states, which return false.
	 */
	@Override public boolean isValid() {
		return true;
	}

	@Override public void showForm(CardReader cardReader, StateMachineStateListener listener, ECLCardReaderInterface.Form form) {
		listener.started();
		cardReader.getImpl().showForm(listener, form);
	}

	@Override public void calculateMacValue(CardReader cardReader,
											 ECLMacValueData.MacType macType,
											 ECCSensitiveData macData,
											 boolean isDataPreEncoded,
											 CardReaderStateMachine.CalculateMacValueStateListener listener) {
		listener.started();
		cardReader.getImpl().calculateMacValue(macType, macData, isDataPreEncoded, listener);
	}

	@Override public void validateMacValue(CardReader cardReader,
											ECLMacValueData.MacType macType,
											ECCSensitiveData macData,
											boolean isDataPreEncoded,
											ECCSensitiveData originalMacValue,
											CardReaderStateMachine.ValidateMacValueStateListener listener) {
		listener.started();
		cardReader.getImpl().validateMacValue(macType, macData, isDataPreEncoded, originalMacValue, listener);
	}

	@Override public void loadSessionKeys(CardReader cardReader,
										   List<ECLSessionKey> sessionKeys,
										   CardReaderStateMachine.LoadSessionKeysStateListener listener) {
		listener.started();
		cardReader.getImpl().loadSessionKeys(sessionKeys, listener);
	}

	@Override public void refreshDeviceStatus(CardReader cardReader,
										 CardReaderStateMachine.DeviceStatusStateListener listener) {
		// Without support for status during a card read, the request is refused with the
		// in-progress error and never reaches the reader.
		if(cardReader.supportsStatusDuringCardRead()) {
			listener.started();
			cardReader.getImpl().refreshStatus(listener);
		} else {
			listener.failed(createInProgressError());
		}
	}

	@Override public void reset(CardReader cardReader, StateMachineStateListener listener) {
		listener.started();
		cardReader.getImpl().reset(listener);
	}

	@Override
	public void reboot(CardReader cardReader, StateMachineStateListener listener) {
		listener.started();
		cardReader.getImpl().reboot(listener);
	}
}

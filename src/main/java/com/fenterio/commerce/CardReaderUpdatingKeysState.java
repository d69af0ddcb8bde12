/*
 * Represents the reader while public keys are being updated. The state reports itself as updating
 * and not valid and refuses connect, initialize, disconnect and update with ECLCardReaderUpdating.
 * It also ignores update completion and failure callbacks. A repeated updateKeys request is
 * answered with inProgress rather than started again, while pairing and status refresh still go to
 * the reader.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

import java.util.List;

/**
 * The state of the card reader when updating keys.
 *
 */
class CardReaderUpdatingKeysState extends CardReaderState {
	@Override
	protected ECCError createError() {
		// Every inherited createError refusal, including startTransaction, therefore reports
		// ECLCardReaderUpdating.
		return new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderUpdating);
	}

	@Override
	public void connect(CardReader cardReader, StateMachineStateListener listener) {
		// CardReaderUpdatingState answers connect with alreadyThere, but connecting during a key
		// update is refused.
		listener.failed(createError());
	}

	@Override public void handleDisconnect(CardReader cardReader, CardReaderStateMachine.DisconnectedStateListener listener) {
		// Disconnect notifications are passed straight on, as in the other states shown.
		listener.disconnected();
	}

	@Override public void initialize(CardReader cardReader, StateMachineStateListener listener) {
		listener.failed(createError());
	}

	@Override public void disconnect(CardReader cardReader, StateMachineStateListener listener) {
		listener.failed(createError());
	}

	@Override public void update(CardReader cardReader, CardReaderStateMachine.UpdateListener listener, boolean force) {
		listener.failed(createError());
	}

	@Override public void updateCompleted(CardReader cardReader, ECLCardReaderListener listener) {
		// do nothing while keys are being updated
	}

	@Override public void updateFailed(CardReader cardReader, ECLCardReaderListener listener, ECCError error) {
		// do nothing while keys are being updated
	}

	@Override
	public boolean isUpdating() {
		return true;
	}

	/**
	 * Reports completed even though isValid returns false.
	 */
	@Override
	public void completeTransaction(CardReader cardReader,
									ECLCardReaderTransactionInterface transactionInterface,
									ECLTransactionOutcome outcome,
									CardReaderStateMachine.TransactionCompletedListener completedListener) {
		completedListener.completed();
	}

	@Override public boolean isValid() {
		return false;
	}

	@Override public void updateKeys(CardReader cardReader,
									  CardReaderStateMachine.UpdateKeysStateListener listener,
									  List<ECLPublicKeyData> keysData,
									  String emvKeyDate) {
		// The key data and date are not read; the listener only learns that an update is already
		// under way.
		listener.inProgress();
	}

	/**
	 * Pairs without the capability check that the base pair performs.
	 */
	@Override
	public void pair(CardReader cardReader,
					  StateMachineStateListener pairingListener) {
		cardReader.getImpl().pair(pairingListener);
	}

	@Override public void refreshDeviceStatus(CardReader cardReader,
										 CardReaderStateMachine.DeviceStatusStateListener listener) {
		// Forwarded without any card-read capability check, with started signalled before the
		// reader gets the listener.
		listener.started();
		cardReader.getImpl().refreshStatus(listener);
	}

}

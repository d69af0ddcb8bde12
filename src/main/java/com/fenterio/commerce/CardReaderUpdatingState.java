package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * The state of the card reader while it is being updated.
 *
 */
class CardReaderUpdatingState extends CardReaderState {
	@Override
	protected ECCError createError() {
		return new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderUpdating);
	}

	/**
	 * Readiness succeeds with alreadyThere, while initialize reports inProgress.
	 * CardReaderUpdatingKeysState fails both instead.
	 */
	@Override
	public void connect(CardReader cardReader, StateMachineStateListener listener) {
		listener.alreadyThere();
	}

	@Override public void handleDisconnect(CardReader cardReader, CardReaderStateMachine.DisconnectedStateListener listener) {
		listener.disconnected();
	}

	@Override public void initialize(CardReader cardReader, StateMachineStateListener listener) {
		listener.inProgress();
	}

	/**
	 * Disconnecting is refused while the reader updates.
	 */
	@Override public void disconnect(CardReader cardReader, StateMachineStateListener listener) {
		listener.failed(createError());
	}

	/**
	 * A repeated update request only reports inProgress; force is ignored.
	 */
	@Override public void update(CardReader cardReader, CardReaderStateMachine.UpdateListener listener, boolean force) {
		listener.inProgress();
	}

	@Override public void updateCompleted(CardReader cardReader, ECLCardReaderListener listener) {
		// do nothing while the card reader is updating
	}

	@Override public void updateFailed(CardReader cardReader, ECLCardReaderListener listener, ECCError error) {
		// do nothing while the card reader is updating
	}

	@Override
	public boolean isUpdating() {
		return true;
	}

	@Override
	public boolean isValid() {
		return false;
	}

	/**
	 * Allows authorization regardless of the outcome, unlike the base default, which ignores it.
	 */
	@Override
	public void confirmAuthorization(CardReader cardReader,
									 CardReaderStateMachine.TransactionAuthorizationListener authorizationListener,
									 ECLCardReaderTransactionInterface transactionInterface,
									 ECLTransactionOutcome outcome) {
		authorizationListener.allow();
	}

	/**
	 * Pairs without the capability check that the base pair performs.
	 */
	@Override
	public void pair(CardReader cardReader,
					  StateMachineStateListener pairingListener) {
		cardReader.getImpl().pair(pairingListener);
	}

}

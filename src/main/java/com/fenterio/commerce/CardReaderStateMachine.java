/*
 * Drives one card reader through connection, initialization, updates, reset, reboot, on-demand
 * reader operations and transactions by swapping a single current state object. Most public
 * operations post a task to the commerce dispatcher that calls the matching method on the current
 * state with an anonymous listener. That listener's callbacks switch the state and forward events
 * to the app through dispatchers built on the listener dispatcher. Most on-demand operations
 * restore, once they finish or fail, the state seen when their task ran. A transaction's listener
 * becomes shared machine state when the state calls started, gates the later select, load and
 * submit calls, and picks the next state in completed.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLDeviceConnectionChangeReason;
import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLExtraChargeType;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLPaymentType;
import com.fenterio.commerce.datatype.ECLSessionKeyType;
import com.fenterio.commerce.datatype.ECLTime;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;
import com.fenterio.commerce.datatype.logging.CommerceLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The state objects below are static, so one instance of each is shared by every machine in the
 * process, and data kept in one of them would be seen by all machines. This class hands every
 * state call the card reader and a freshly built listener instead.
 */
class CardReaderStateMachine {
    /**
     * The constructor starts here. The machine comes back here after a disconnect with no active
     * transaction, a completed user disconnect or reboot, a failed connect whose error is not an
     * updating one, a cancel asked to go to disconnected, or a transaction that ends while the
     * reader is not connected and initialized.
     */
    private static final CardReaderState2 disconnectedState = new CardReaderDisconnectedState();
    /**
     * Entered from the connect listener's started callback and left when connect completes (to
     * connectedState) or fails.
     */
    private static final CardReaderState2 connectingState = new CardReaderConnectingState();
    /**
     * Entered when connect completes, and used as the fallback when initialization fails, when
     * isUpToDate throws, when an out-of-date reader is not updated, or when an update fails while
     * still in updatingState.
     */
    private static final CardReaderState2 connectedState = new CardReaderConnectedState();
    /**
     * Set by the initialize listener's started callback; initializedState replaces it as soon as
     * initialization completes, before the firmware check runs.
     */
    private static final CardReaderState2 initializingState = new CardReaderInitializingState();
    /**
     * The resting state of a usable reader: reached when initialization completes, after a reset
     * with no active transaction, after a canceled card read, and after a transaction ends with
     * the reader connected and initialized.
     */
    private static final CardReaderState2 initializedState = new CardReaderInitializedState();
    private static final CardReaderState2 disconnectingState = new CardReaderDisconnectingState();
    /**
     * Set when an update starts; isUpdating reports true only while the current state says so, and
     * the update's failed callback uses this state to tell whether anything else has moved the
     * machine meanwhile.
     */
    private static final CardReaderState2 updatingState = new CardReaderUpdatingState();
    /**
     * Held for the length of an updateKeys call; completion or failure restores whatever state was
     * current when that call's task ran.
     */
    private static final CardReaderState2 updatingKeysState = new CardReaderUpdatingKeysState();
    /**
     * Reset and reboot both enter their state from started; reset leaves to the saved state or
     * initializedState, reboot leaves to disconnectedState.
     */
    private static final CardReaderState2 resettingState = new CardReaderResettingState();
    private static final CardReaderState2 rebootingState = new CardReaderRebootingState();
    /**
     * Set by TransactionListener.started and, directly on the caller's thread, by restartCardRead.
     */
    private static final CardReaderState2 transactionStartedState = new CardReaderTransactionStartedState();
    /**
     * The four waiting states below are entered by the matching needs callbacks of
     * TransactionListener; the app answers through loadTransactionSessionKeys,
     * selectEmvApplication, selectPaymentType or selectAccountType, and the current state then
     * decides how to continue.
     */
    private static final CardReaderState2 waitingRequestedSessionKeysState = new CardReaderWaitingRequestedSessionKeysState();
    private static final CardReaderState2 waitingApplicationSelectionState = new CardReaderWaitingApplicationSelectionState();
    private static final CardReaderState2 waitingPaymentTypeSelectionState = new CardReaderWaitingPaymentTypeSelectionState();
    private static final CardReaderState2 waitingAccountTypeSelectionState = new CardReaderWaitingAccountTypeSelectionState();
    /**
     * Entered when the reader hands over extra-charge lookup data; the app's reply arrives through
     * submitExtraChargeLookupOutcome.
     */
    private static final CardReaderState2 extraChargeLookupWaitState = new CardReaderExtraChargeLookupWaitForResponseState();
    /**
     * Entered when EMV card data is handed to the app; the app's authorization result comes back
     * through submitEmvTransactionOutcome.
     */
    private static final CardReaderState2 emvTransactionWaitingOnResponseState = new CardReaderEmvTransactionWaitingOnResponseState();
    /**
     * Entered only from cancelWhileWaitingForEmvResponse when the cancel is to wait for the
     * reader's response.
     */
    private static final CardReaderState2 canceledEmvTransactionWaitingOnResponseState = new CardReaderCanceledEmvTransactionWaitingOnResponseState();
    /**
     * Never set directly: transactionFailed stores it as the pending next state while an EMV
     * response is awaited, and TransactionListener.completed applies it.
     */
    private static final CardReaderState2 errorWhileEmvTransactionWaitingOnResponseState = new CardReaderErrorWhileEmvTransactionWaitingOnResponseState();
    /**
     * Reached either straight from the disconnect listener's disconnectAfterEmvResponse or, for
     * disconnect errors, as a pending next state applied in completed.
     */
    private static final CardReaderState2 disconnectWhileEmvTransactionWaitingOnResponseState = new CardReaderDisconnectWhileEmvTransactionWaitingOnResponseState();
    /**
     * Entered when swiped card data is handed to the app; the disconnected variant below replaces
     * it if the reader drops before the app's outcome arrives.
     */
    private static final CardReaderState2 magStripeTransactionWaitingOnResponseState = new CardReaderMagStripeTransactionWaitingOnResponseState();
    private static final CardReaderState2 disconnectedWhileMagStripeTransactionWaitingOnResponseState = new CardReaderDisconnectedWhileMagStripeTransactionWaitingOnResponseState();
    /**
     * Shared by PIN entry, signature capture, amount confirmation, mac value calculation and
     * validation, session key loading and daily reboot time; each of those restores its saved
     * state afterwards.
     */
    private static final CardReaderState2 onDemandOperationInProgressState = new CardReaderOnDemandOperationInProgressState();
    /**
     * Used only by retrieveCardData, separate from the other on-demand state so the current state
     * can tell a card read from other on-demand work.
     */
    private static final CardReaderState2 onDemandCardReadInProgressState = new CardReaderOnDemandCardReadInProgressState();
    /**
     * Entered from handlingEmvTransactionOutcome; a disconnect in this state is reported through
     * disconnectAfterEmvConfirmation.
     */
    private static final CardReaderState2 emvTransactionAuthorizationConfirmedState = new CardReaderEmvTransactionAuthorizationConfirmedState();

    private static final Logger logger = LoggerFactory.getLogger(CardReaderStateMachine.class);
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);
    /**
     * One shared error instance is handed to every operation refused because isConnectionSecured
     * is false; TransactionListener.failed recognises its code and then does not complete the
     * transaction.
     */
    private static final ECLCommerceError unsecuredChannelError = new ECLCommerceError(ECLCommerceError.Codes.ECLOperationNotAllowedUnsecuredChannel);

    /**
     * Held by most listener callbacks and around every call into the current state from a posted
     * task; the connect, initialize, disconnect, restartCardRead, cancelWhileWaitingForEmvResponse
     * and disconnect-listener paths change the state without taking it.
     */
    private final Object stateLock = new Object();
    /**
     * The dispatcher given to the constructor; every app-facing listener is wrapped in a
     * dispatcher built on it, so app callbacks are delivered through it rather than on the thread
     * that produced them.
     */
    private final ECLDispatcher listenerDispatcher;
    /**
     * Taken from the commerce factories, not from the constructor argument; the reader-facing work
     * of every public operation except restartCardRead is posted here, so those methods return
     * before the state reacts.
     */
    private final ECLDispatcher commerceDispatcher;
    private final CardReaderListenersDispatcher cardReaderListenerDispatcher;
    private final DeviceStatusListenersDispatcher deviceStatusDispatcher;
    /**
     * Non-null from the end of the constructor on, and changed only through setState; several
     * paths read it without stateLock.
     */
    private CardReaderState2 currentState;
    /**
     * Set by a TransactionListener's started callback and cleared in its completed callback when
     * the transaction ends; while it is null the continue, submit, select and cancel requests only
     * log or do nothing.
     */
    private StateMachineTransactionStateListener transactionListener;
    /**
     * At most one disconnect listener is registered at a time: registerDisconnectListener returns
     * early while this is set, and every disconnect outcome removes it from the reader and clears
     * it so the next connect, initialization or update registers a fresh one.
     */
    private CardReaderImplInterface.DisconnectListener disconnectListener;
    /**
     * True between an update's started and its completed or failed callback; it makes a finished
     * initialization during an update report the reader as initialized instead of starting another
     * update or raising ECLCardReaderNeedsUpdate.
     */
    private boolean updatingConfiguration;

    /**
     * Creates a CardReaderStateMachine with initial state set to disconnectedState.
     */
    CardReaderStateMachine(ECLDispatcher dispatcher) {
        // Kept so each later operation can wrap its app listener with the same delivery
        // dispatcher.
        listenerDispatcher = dispatcher;
        commerceDispatcher = ECLCommerce.commerceFactories.getDispatcher();
        cardReaderListenerDispatcher = new CardReaderListenersDispatcher(dispatcher);
        deviceStatusDispatcher = new DeviceStatusListenersDispatcher(dispatcher);
        // currentState is still null here, so the first transition logs the previous state as
        // null.
        setState(disconnectedState);
    }

    public void addCardReaderListener(ECLCardReaderListener connectionListener) {
        cardReaderListenerDispatcher.addListener(connectionListener);
    }

    public void removeCardReaderListener(ECLCardReaderListener connectionListener) {
        cardReaderListenerDispatcher.removeListener(connectionListener);
    }

    public void addDeviceStatusListener(ECLDeviceStatusListener statusListenerParam) {
        deviceStatusDispatcher.addListener(statusListenerParam);
    }

    public void removeDeviceStatusListener(ECLDeviceStatusListener statusListenerParam) {
        deviceStatusDispatcher.removeListener(statusListenerParam);
    }

    /**
     * Sets the current state in this state machine.
     *
     * @param state the new state for this state machine.
     */
    private void setState(CardReaderState2 state) {
        CardReaderState2 previousState = currentState;
        // Returning early on an identical state keeps the log quiet when an operation restores a
        // saved state that is still current, as the refusal paths in retrieveCardData do.
        if (state == previousState) {
            return;
        }
        // The log shows the states through their toString; no listener is told about a state
        // change here, and callers send any app notification themselves.
        commerceLogger.info("setting state to {} from {}", state, previousState);
        currentState = state;
    }

    /**
     * Tests if the State Machine is updating the reader.
     *
     * @return true if the State Machine's current state is one of the updating states.
     */
    public boolean isUpdating() {
        // Read once into a local so the null check and isUpdating see the same state.
        CardReaderState2 localCardReaderState = currentState;
        return (localCardReaderState != null && localCardReaderState.isUpdating());
    }

    /**
     * Tests if the State Machine is in a valid state.
     *
     * @return true if the State Machine's current state is valid.
     */
    public boolean isCurrentStateValid() {
        // Delegates straight to the state object; the constructor always sets a state, so no null
        // check is made here.
        return currentState.isValid();
    }

    /**
     * Tells listeners initialization is about to begin, then posts the initialize call instead of
     * running it inline, so it executes in a later dispatcher task and reads whatever state is
     * current at that moment.
     */
    private void handleCardReaderConnected(final CardReader cardReader, final boolean updateIfNecessary) {
        cardReaderListenerDispatcher.cardReaderConnectedAndWillInitialize(cardReader);
        commerceDispatcher.postRunnable(() -> currentState.initialize(cardReader, new StateMachineStateListener() {
            @Override
            public void started() {
                setState(initializingState);
            }

            // Initialization finished: the state becomes initializedState first, and the firmware
            // and customization check then decides whether listeners hear initialized, an update
            // begins, or an error is reported.
            @Override
            public void completed() {
                setState(initializedState);
                boolean isCardReaderUpToDate;
                try {
                    isCardReaderUpToDate = cardReader.isUpToDate();
                } catch (ECLCommerceException exception) {
                    commerceLogger.error("isUpToDate threw exception: code {}", exception.getCode().name());
                    setState(connectedState);
                    cardReaderListenerDispatcher.cardReaderConnectionOrInitializationError(cardReader, new ECLCommerceError(exception.getCode()));
                    return;
                }
                // During a running update the out-of-date result is ignored, so initialization
                // performed as part of that update reports success instead of starting a nested
                // update.
                if (isCardReaderUpToDate || updatingConfiguration) {
                    commerceLogger.debug("card reader firmware/customizations are up to date");
                    // Does nothing if connect already registered the listener; needed when
                    // initialization was reached through alreadyThere after a disconnect cleared
                    // it.
                    registerDisconnectListener(cardReader);
                    // The reason passed on is the one the reader implementation recorded for the
                    // connection.
                    cardReaderListenerDispatcher.cardReaderInitialized(cardReader, cardReader.getImpl().getConnectedReason());
                } else {
                    if (updateIfNecessary) {
                        commerceLogger.debug("card reader firmware/customizations are not up to date. updating card reader..");
                        // No initialized notification is sent on this path and the state stays
                        // initializedState; the forced update takes over from here.
                        cardReader.update(true);
                    } else {
                        commerceLogger.debug("card reader firmware/customizations are not up to date; not updating card reader");
                        // With updating disabled the reader is left connected but not initialized,
                        // and listeners receive ECLCardReaderNeedsUpdate.
                        setState(connectedState);
                        cardReaderListenerDispatcher.cardReaderConnectionOrInitializationError(cardReader, new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderNeedsUpdate));
                    }

                }
            }

            // The reader was already initialized, so no state changes and the reason is reported
            // as CONNECTED_UNKNOWN rather than read from the reader.
            @Override
            public void alreadyThere() {
                cardReaderListenerDispatcher.cardReaderInitialized(cardReader, ECLDeviceConnectionChangeReason.CONNECTED_UNKNOWN);
            }

            @Override
            public void inProgress() {
            }

            // Initialization failure keeps the connection: the state falls back to connectedState
            // and the error is forwarded as a connection or initialization error.
            @Override
            public void failed(ECCError error) {
                setState(connectedState);
                cardReaderListenerDispatcher.cardReaderConnectionOrInitializationError(cardReader, error);
            }

            @Override
            public void progress(ECLTransactionProgress progress) {
                cardReaderListenerDispatcher.cardReaderProgress(cardReader, progress);
            }
        }));
    }

    /**
     * Requests that the card reader be connected. If the card reader is already connected then
     * this will behave as if the card reader had just connected. This implicitly initializes the
     * card reader.
     */
    public void connectCardReader(final CardReader cardReader, final boolean updateIfNecessary) {
        // Alias for the enclosing instance, used inside the anonymous listener below.
        final CardReaderStateMachine machine = this;
        // The connect call is made when the posted task runs, against the state current then, not
        // the one current when connectCardReader was called.
        commerceDispatcher.postRunnable(() -> currentState.connect(cardReader, new StateMachineStateListener() {
            @Override
            public void started() {
                machine.setState(connectingState);
            }

            // The disconnect listener is registered before initialization is queued, so a drop
            // during initialization reaches handleDisconnect; the CONNECTED device status is
            // dispatched after the initialize task has been posted.
            @Override
            public void completed() {
                registerDisconnectListener(cardReader);
                machine.setState(connectedState);
                machine.handleCardReaderConnected(cardReader, updateIfNecessary);
                deviceStatusDispatcher.deviceConnectionStateChanged(cardReader, ECLDeviceConnectionState.CONNECTED);
            }

            // Already connected: the connect step is skipped and only the initialization path runs
            // again, without a CONNECTED device status event.
            @Override
            public void alreadyThere() {
                machine.handleCardReaderConnected(cardReader, updateIfNecessary);
            }

            @Override
            public void inProgress() {
                // Ignored
            }

            // The error always reaches listeners first; the state is left alone when the error
            // carries an updating or updating-keys code, and any other failure moves the machine
            // to disconnectedState.
            @Override
            public void failed(ECCError error) {
                cardReaderListenerDispatcher.cardReaderConnectionOrInitializationError(cardReader, error);
                if ((error instanceof ECLCommerceError) && ((ECLCommerceError) error).contains(EnumSet.of(ECLCommerceError.Codes.ECLCardReaderUpdating, ECLCommerceError.Codes.ECLCardReaderUpdatingKeys))) {
                    return;
                }
                setState(disconnectedState);
            }

            @Override
            public void progress(ECLTransactionProgress progress) {
                cardReaderListenerDispatcher.cardReaderProgress(cardReader, progress);
            }
        }));
    }

    /**
     * Registers a disconnect listener with the card reader impl which tells the state machine about disconnects.
     *
     * @param cardReader the card reader.
     */
    private void registerDisconnectListener(final CardReader cardReader) {
        // The card reader captured here is the one used by every callback of this listener until
        // it is cleared, even if a later call passes a different reader.
        if (disconnectListener == null) {
            disconnectListener = new CardReaderImplInterface.DisconnectListener() {
                @Override
                public void onDisconnect(ECLDeviceConnectionChangeReason reason) {
                    // The state current when the reader drops, not when the listener was
                    // registered, chooses which of the four callbacks below runs.
                    currentState.handleDisconnect(cardReader, new DisconnectedStateListener() {
                        @Override
                        public void disconnected() {
                            // Plain disconnect: listeners are told whether there was no active
                            // transaction, the listener is unregistered, and the reader then
                            // either cancels the transaction or the machine goes straight to
                            // disconnectedState.
                            ECLCardReaderTransactionInterface activeTransaction = cardReader.getActiveTransaction();
                            cardReaderListenerDispatcher.cardReaderDisconnected(
                                    cardReader,
                                    activeTransaction == null,
                                    reason
                            );
                            cardReader.getImpl().removeDisconnectListener(disconnectListener);
                            if (activeTransaction != null) {
                                // With a transaction running, the state change is left to the
                                // cancellation path instead of being set here.
                                cardReader.cancelActiveTransaction(true);
                            } else {
                                setState(disconnectedState);
                            }
                            // Cleared before the DISCONNECTED status event, so the next connect
                            // registers a new listener.
                            disconnectListener = null;
                            deviceStatusDispatcher.deviceConnectionStateChanged(cardReader, ECLDeviceConnectionState.DISCONNECTED);
                        }

                        // The reader dropped while the app was still deciding an EMV
                        // authorization; an error already on the transaction is kept, otherwise
                        // ECLCardReaderDisconnected is stored so the later outcome still reports
                        // the drop.
                        @Override
                        public void disconnectAfterEmvResponse() {
                            if (transactionListener != null) {
                                ECLCommerceError error = (ECLCommerceError) transactionListener.getError();
                                if (error == null) {
                                    error = new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderDisconnected);
                                    transactionListener.setError(error);
                                }
                            }
                            // This state counts as awaiting a card response, so a later user
                            // disconnect leaves it in place; the active transaction is kept and no
                            // DISCONNECTED device status is sent here.
                            setState(disconnectWhileEmvTransactionWaitingOnResponseState);
                            cardReaderListenerDispatcher.cardReaderDisconnected(
                                    cardReader,
                                    true,
                                    ECLDeviceConnectionChangeReason.DISCONNECTED_UNKNOWN);
                            cardReader.getImpl().removeDisconnectListener(disconnectListener);
                            disconnectListener = null;
                        }

                        // A drop after the EMV outcome was handled cancels the active transaction;
                        // with no transaction the machine logs the mismatch and goes straight to
                        // disconnectedState.
                        @Override
                        public void disconnectAfterEmvConfirmation() {
                            ECLCardReaderTransactionInterface activeTransaction = cardReader.getActiveTransaction();
                            if (activeTransaction != null) {
                                cardReaderListenerDispatcher.cardReaderDisconnected(
                                        cardReader,
                                        true,
                                        ECLDeviceConnectionChangeReason.DISCONNECTED_UNKNOWN);
                                //device disconnected unexpectedly
                                cardReader.cancelActiveTransaction(true);
                            } else {
                                commerceLogger.error("emv confirmation but no txn");
                                setState(disconnectedState);
                                cardReaderListenerDispatcher.cardReaderDisconnected(
                                        cardReader,
                                        false,
                                        ECLDeviceConnectionChangeReason.DISCONNECTED_UNKNOWN);
                            }
                            cardReader.getImpl().removeDisconnectListener(disconnectListener);
                            disconnectListener = null;
                        }

                        // Mirrors the EMV case for swipes: the transaction stays active and the
                        // app's later mag stripe outcome is handled by the
                        // disconnected-while-waiting state.
                        @Override
                        public void disconnectAfterMagStripeResponse() {
                            setState(disconnectedWhileMagStripeTransactionWaitingOnResponseState);
                            cardReaderListenerDispatcher.cardReaderDisconnected(
                                    cardReader,
                                    true,
                                    ECLDeviceConnectionChangeReason.DISCONNECTED_UNKNOWN);
                            cardReader.getImpl().removeDisconnectListener(disconnectListener);
                            disconnectListener = null;
                        }
                    });
                }

                // Reconnection is forwarded to listeners only; the state and the registered
                // listener are left as they are.
                @Override
                public void onReconnectingDevice() {
                    cardReaderListenerDispatcher.cardReaderReconnect(cardReader);
                }
            };
            cardReader.getImpl().addDisconnectListener(disconnectListener);
        }
    }

    /**
     * Tests if the current state is waiting on a response for an EMV or mag stripe transaction.
     *
     * @return true if a card response is awaited
     */
    private boolean isAwaitingCardResponse() {
        // The two disconnected-while-waiting states are included so a user disconnect issued after
        // the reader already dropped mid-response does not overwrite them.
        CardReaderState2 state = currentState;
        return (state == emvTransactionWaitingOnResponseState)
                || (state == magStripeTransactionWaitingOnResponseState)
                || (state == disconnectedWhileMagStripeTransactionWaitingOnResponseState)
                || (state == disconnectWhileEmvTransactionWaitingOnResponseState);
    }

    /**
     * Disconnects the card reader.
     *
     * @param cardReader the card reader
     */
    public void disconnectCardReader(final CardReader cardReader) {
        // The state is captured when the task runs, so failed can put back exactly what was
        // current before the state's disconnect call.
        commerceDispatcher.postRunnable(() -> {
            final CardReaderState2 previousState = currentState;
            currentState.disconnect(cardReader, new StateMachineStateListener() {
                @Override
                public void started() {
                    // Marks any running transaction with ECLOnDemandDisconnect, so its eventual
                    // outcome shows the disconnect was requested by the app.
                    if (transactionListener != null) {
                        transactionListener.setError(new ECLCommerceError(ECLCommerceError.Codes.ECLOnDemandDisconnect));
                    }
                    // While a card response is awaited the state is left unchanged, so the app's
                    // pending outcome is still routed to the waiting state.
                    if (!isAwaitingCardResponse()) {
                        setState(disconnectingState);
                    }
                }

                @Override
                public void completed() {
                    if (!isAwaitingCardResponse()) {
                        setState(disconnectedState);
                    }
                }

                @Override
                public void alreadyThere() {
                    // no-op
                }

                @Override
                public void inProgress() {
                    // no-op
                }

                // Restores the captured state, undoing a disconnectingState set by started, and
                // reports the failure as a connection error.
                @Override
                public void failed(ECCError error) {
                    setState(previousState);
                    cardReaderListenerDispatcher.cardReaderConnectionOrInitializationError(cardReader, error);
                }

                @Override
                public void progress(ECLTransactionProgress progress) {
                    cardReaderListenerDispatcher.cardReaderProgress(cardReader, progress);
                }
            });
        });
    }

    /**
     * The force flag is passed straight to the current state's update call.
     */
    public void updateCardReader(final CardReader cardReader, final boolean force) {
        commerceDispatcher.postRunnable(() -> {
            // Captured before the update so completed and failed can let the pre-update state
            // decide what to tell listeners.
            final CardReaderState2 previousState = currentState;
            UpdateListener updateListener;
            updateListener = new UpdateListener() {
                @Override
                public void started() {
                    synchronized (stateLock) {
                        // The flag and the state change happen together under stateLock so an
                        // initialization finishing in between sees both.
                        updatingConfiguration = true;
                        setState(updatingState);
                        cardReaderListenerDispatcher.cardReaderWillUpdateConfiguration(cardReader);
                    }
                }

                @Override
                public void completed() {
                    synchronized (stateLock) {
                        updatingConfiguration = false;
                        // Registers again in case the update's reconnection cleared the disconnect
                        // listener; it does nothing if one is still registered.
                        registerDisconnectListener(cardReader);
                        setState(previousState);
                        // The pre-update state is restored first, then asked to report completion,
                        // so it can send initialized or other notifications suited to where the
                        // machine was.
                        previousState.updateCompleted(cardReader, cardReaderListenerDispatcher);
                    }
                }

                @Override
                public void alreadyThere() {
                    // no-op
                }

                @Override
                public void inProgress() {
                    // no-op
                }

                @Override
                public void failed(ECCError error) {
                    synchronized (stateLock) {
                        updatingConfiguration = false;
                        // Only falls back to connectedState if nothing else moved the machine out
                        // of updatingState; the error is then reported by the pre-update state,
                        // not the current one.
                        if (currentState == updatingState) {
                            setState(connectedState);
                        }
                        previousState.updateFailed(cardReader, cardReaderListenerDispatcher, error);
                    }
                }

                @Override
                public void progress(ECLTransactionProgress progress) {
                    synchronized (stateLock) {
                        cardReaderListenerDispatcher.cardReaderProgress(cardReader, progress);
                    }
                }

                @Override
                public void requiresManualReboot() {
                    synchronized (stateLock) {
                        // The reboot request is always sent with true.
                        cardReaderListenerDispatcher.cardReaderShouldManuallyReboot(cardReader, true);
                    }
                }
            };

            synchronized (stateLock) {
                currentState.update(cardReader, updateListener, force);
            }

        });
    }

    /**
     * Pairs the card reader.
     *
     * @param cardReader        the card reader
     * @param pairingListenerIn the pairing listener
     */
    public void pairCardReader(final CardReader cardReader, final ECLDevicePairingListener pairingListenerIn) {
        // The pairing dispatcher is built on the caller's thread; pairing never changes the
        // machine state, so progress events and the success or failure call are its only effects.
        final DevicePairingListenerDispatcher devicePairingListenerDispatcher = new DevicePairingListenerDispatcher(pairingListenerIn, listenerDispatcher);
        commerceDispatcher.postRunnable(() -> {
            StateMachineStateListener pairListener = new StateMachineStateListener() {
                @Override
                public void started() {
                    synchronized (stateLock) {
                        devicePairingListenerDispatcher.devicePairingProgress(cardReader, ECLTransactionProgress.DEVICE_PAIRING_STARTED);
                    }
                }

                @Override
                public void completed() {
                    // COMPLETED progress is dispatched before the succeeded call, so listeners see
                    // the progress event first.
                    synchronized (stateLock) {
                        devicePairingListenerDispatcher.devicePairingProgress(cardReader, ECLTransactionProgress.DEVICE_PAIRING_COMPLETED);
                        devicePairingListenerDispatcher.devicePairingSucceeded(cardReader);
                    }
                }

                @Override
                public void alreadyThere() {
                    // no-op
                }

                @Override
                public void inProgress() {
                    // no-op
                }

                @Override
                public void failed(ECCError error) {
                    synchronized (stateLock) {
                        devicePairingListenerDispatcher.devicePairingFailed(cardReader, error);
                    }
                }

                @Override
                public void progress(ECLTransactionProgress progress) {
                    synchronized (stateLock) {
                        devicePairingListenerDispatcher.devicePairingProgress(cardReader, progress);
                    }
                }
            };

            synchronized (stateLock) {
                currentState.pair(cardReader, pairListener);
            }

        });

    }

    /**
     * Resets the card reader.
     *
     * @param cardReader the card reader to reset
     */
    public void resetCardReader(final CardReader cardReader) {
        // The secure-channel check runs before any state change, so a refused reset leaves the
        // machine where it was.
        commerceDispatcher.postRunnable(() -> {
            final CardReaderState2 previousState = currentState;
            if (!cardReader.isConnectionSecured()) {
                cardReaderListenerDispatcher.cardReaderResetError(cardReader, unsecuredChannelError);
                return;
            }

            StateMachineStateListener resetListener = new StateMachineStateListener() {
                @Override
                public void started() {
                    synchronized (stateLock) {
                        setState(resettingState);
                        cardReaderListenerDispatcher.cardReaderProgress(cardReader, ECLTransactionProgress.PIN_PAD_RESETTING);
                        cardReaderListenerDispatcher.cardReaderWillReset(cardReader);
                    }
                }

                @Override
                public void completed() {
                    synchronized (stateLock) {
                        // A reset during a transaction returns to the saved state and cancels the
                        // transaction without going to disconnected; without a transaction the
                        // reader is treated as freshly initialized.
                        if (cardReader.getActiveTransaction() != null) {
                            setState(previousState);
                            cardReader.cancelActiveTransaction(false);
                        } else {
                            setState(initializedState);
                        }

                        cardReaderListenerDispatcher.cardReaderDidReset(cardReader);
                    }
                }

                @Override
                public void alreadyThere() {
                    // no-op
                }

                @Override
                public void inProgress() {
                    // no-op
                }

                @Override
                public void failed(ECCError error) {
                    synchronized (stateLock) {
                        // The active transaction is canceled unless the error's debug description
                        // matches, ignoring case, the name of the unsupported-feature code; either
                        // way the saved state is restored before the error is reported.
                        if (!error.getDebugDescription().equalsIgnoreCase(ECLCommerceError.Codes.ECLCardReaderUnsupportedFeature.toString())) {
                            cardReader.cancelActiveTransaction(false);
                        }
                        setState(previousState);
                        cardReaderListenerDispatcher.cardReaderResetError(cardReader, error);
                    }
                }

                @Override
                public void progress(ECLTransactionProgress progress) {
                    synchronized (stateLock) {
                        cardReaderListenerDispatcher.cardReaderProgress(cardReader, progress);
                    }
                }
            };
            synchronized (stateLock) {
                currentState.reset(cardReader, resetListener);
            }
        });
    }

    /**
     * Reboots the card reader.
     *
     * @param cardReader the card reader to reboot
     */
    public void rebootCardReader(final CardReader cardReader) {
        // Same guard and capture as reset, but a completed reboot always ends in disconnectedState
        // and sends no completion callback from here.
        commerceDispatcher.postRunnable(() -> {
            final CardReaderState2 previousState = currentState;
            if (!cardReader.isConnectionSecured()) {
                cardReaderListenerDispatcher.cardReaderRebootError(cardReader, unsecuredChannelError);
                return;
            }

            StateMachineStateListener rebootListener = new StateMachineStateListener() {
                @Override
                public void started() {
                    synchronized (stateLock) {
                        setState(rebootingState);
                        cardReaderListenerDispatcher.cardReaderProgress(cardReader, ECLTransactionProgress.PIN_PAD_REBOOTING);
                        cardReaderListenerDispatcher.cardReaderWillReboot(cardReader);
                    }
                }

                // The reader is expected to drop during a reboot, so the machine moves straight to
                // disconnected and a new connect is needed afterwards.
                @Override
                public void completed() {
                    synchronized (stateLock) {
                        setState(disconnectedState);
                    }
                }

                @Override
                public void alreadyThere() {
                    // no-op
                }

                @Override
                public void inProgress() {
                    // no-op
                }

                @Override
                public void failed(ECCError error) {
                    synchronized (stateLock) {
                        setState(previousState);
                        cardReaderListenerDispatcher.cardReaderRebootError(cardReader, error);
                    }
                }

                @Override
                public void progress(ECLTransactionProgress progress) {
                    synchronized (stateLock) {
                        cardReaderListenerDispatcher.cardReaderProgress(cardReader, progress);
                    }
                }
            };

            synchronized (stateLock) {
                currentState.reboot(cardReader, rebootListener);
            }
        });
    }

    /**
     * Restarts the card read of a card reader transaction.
     *
     * @param cardReader                    the card reader
     * @param restartCardReadReason         the RestartCardReadReason returned from the status check
     * @param cardReaderTransactionListener The external transaction listener
     * @param transaction                   the transaction containing the information for restart
     */
    public void restartCardRead(final CardReader cardReader, ECLCardReaderInterface.RestartCardReadReason restartCardReadReason, final ECLCardReaderTransactionListener cardReaderTransactionListener, final ECLCardReaderTransactionInterface transaction) {
        // Runs on the caller's thread and sets transactionStartedState before the secure-channel
        // check; a refused restart reports the error through the listener's failed, which skips
        // completion for that code, so the state stays transactionStartedState.
        setState(transactionStartedState);
        CardReaderTransactionDispatcher dispatchListener = new CardReaderTransactionDispatcher(cardReaderTransactionListener, listenerDispatcher);

        // A new listener per restart; it becomes the machine's transaction listener only if the
        // restarted read calls its started callback.
        TransactionListener transactionListener = new TransactionListener(cardReader, dispatchListener);
        if (!cardReader.isConnectionSecured()) {
            transactionListener.failed(unsecuredChannelError);
            return;
        }

        // The transaction must be a CardReaderTransaction, since it is cast before being handed to
        // the reader implementation.
        cardReader.getImpl().restartCardRead(restartCardReadReason, transactionListener, (CardReaderTransaction) transaction);
    }

    /**
     * Starts a card reader transaction.
     *
     * @param cardReader        the card reader
     * @param listenerParam     the transaction listener
     * @param transactionDetails the transaction's details
     */
    public void startTransaction(
            final CardReader cardReader,
            final ECLCardReaderTransactionListener listenerParam,
            final ECLCardReaderTransactionDetails transactionDetails) {
        // Listener creation, the secure-channel check and the state call all happen inside one
        // lock, so no other callback can change the state between the log line and
        // startTransaction.
        commerceDispatcher.postRunnable(() -> {
            synchronized (stateLock) {
                CardReaderTransactionDispatcher dispatchListener = new CardReaderTransactionDispatcher(listenerParam, listenerDispatcher);
                // The listener is not yet the machine's transactionListener; a refused or rejected
                // start therefore leaves any running transaction's listener in place.
                TransactionListener transactionListener = new TransactionListener(cardReader, dispatchListener);
                if (!cardReader.isConnectionSecured()) {
                    transactionListener.failed(unsecuredChannelError);
                    return;
                }

                // The log records which state received the start request, since the state decides
                // whether a new transaction can begin.
                commerceLogger.info("CardReaderStateMachine.startTransaction cardReaderState is " + currentState.getClass().getSimpleName());
                currentState.startTransaction(cardReader, transactionListener, transactionDetails);
            }
        });
    }

    public void reportTransactionError(final CardReader cardReader, final ECLCardReaderTransactionInterface transaction, final ECCError error) {
        commerceDispatcher.postRunnable(() -> {
            synchronized (stateLock) {
                // Stale or unknown transactions are turned away here; the current state only
                // receives errors for the reader's active transaction.
                if (!canContinueTransaction(cardReader, transaction)) {
                    return;
                }
                currentState.transactionError(cardReader, transaction, error, transactionListener);
            }
        });
    }

    public void submitExtraChargeLookupOutcome(final CardReader cardReader, final ECLCardReaderTransactionInterface transaction, final ECLExtraChargeLookupOutcome extraChargeLookupOutcome) {
        commerceDispatcher.postRunnable(() -> {
            synchronized (stateLock) {
                // Unlike the other continue calls, no canContinueTransaction check is made, so the
                // state receives the outcome even when transactionListener is null or the
                // transaction is not the active one.
                currentState.submitExtraChargeLookupOutcome(cardReader, transaction, extraChargeLookupOutcome, transactionListener);
            }
        });
    }

    public void submitEmvTransactionOutcome(final CardReader cardReader, final ECLCardReaderTransactionInterface transaction, final ECLEmvCardTransactionOutcome emvCardTransactionOutcome) {
        commerceDispatcher.postRunnable(() -> {
            synchronized (stateLock) {
                // A null outcome is logged as a warning but still passed on to the state after the
                // usual checks.
                if (emvCardTransactionOutcome != null) {
                    commerceLogger.debug("received emv outcome: {}", emvCardTransactionOutcome.simpleDescription());
                } else {
                    commerceLogger.warn("received emv outcome... no outcome");
                }
                if (!canContinueTransaction(cardReader, transaction)) {
                    return;
                }

                // The machine's transaction listener is passed along so the state can report
                // progress, failure and completion for this transaction.
                currentState.submitEmvTransactionOutcome(cardReader, transaction, emvCardTransactionOutcome, transactionListener);
            }
        });
    }

    public void submitMagStripeTransactionOutcome(final CardReader cardReader, final ECLCardReaderTransactionInterface transaction, final ECLCardTransactionOutcome magStripeOutcome) {
        commerceDispatcher.postRunnable(() -> {
            synchronized (stateLock) {
                if (!canContinueTransaction(cardReader, transaction)) {
                    return;
                }
                currentState.submitMagStripeTransactionOutcome(cardReader, transaction, magStripeOutcome, transactionListener);
            }
        });
    }

    public void selectEmvApplication(final CardReader cardReader, final ECLCardReaderTransactionInterface transaction, final ECLEmvApplication emvApplication) {
        commerceDispatcher.postRunnable(() -> {
            synchronized (stateLock) {
                if (!canContinueTransaction(cardReader, transaction)) {
                    return;
                }
                currentState.selectEmvApplication(cardReader, transaction, emvApplication, transactionListener);
            }
        });
    }

    public void selectPaymentType(final CardReader cardReader, final ECLCardReaderTransactionInterface transaction, final ECLPaymentType paymentType) {
        commerceDispatcher.postRunnable(() -> {
            synchronized (stateLock) {
                if (!canContinueTransaction(cardReader, transaction)) {
                    return;
                }
                // Like the other selection calls, this only reaches the state when the transaction
                // is the reader's active one.
                currentState.selectPaymentType(cardReader, transaction, paymentType, transactionListener);
            }
        });
    }

    public void selectAccountType(final CardReader cardReader, final ECLCardReaderTransactionInterface transaction, final ECLAccountType accountType) {
        commerceDispatcher.postRunnable(() -> {
            synchronized (stateLock) {
                if (!canContinueTransaction(cardReader, transaction)) {
                    return;
                }
                currentState.selectAccountType(cardReader, transaction, accountType, transactionListener);
            }
        });
    }

    /**
     * Keys are loaded through loadSessionKeys, which posts its own task, so the load runs later,
     * outside this lock, and saves as its previous state whatever the transaction is waiting in
     * then, such as waitingRequestedSessionKeysState.
     */
    public void loadTransactionSessionKeys(final CardReader cardReader, final ECLCardReaderTransactionInterface transaction, final List<ECLSessionKey> sessionKeys) {
        commerceDispatcher.postRunnable(() -> {
            synchronized (stateLock) {
                if (!canContinueTransaction(cardReader, transaction)) {
                    return;
                }
                loadSessionKeys(cardReader, sessionKeys, new ECLCardReaderLoadSessionKeysListener() {
                    @Override
                    public void cardReaderLoadedSessionKeys(ECLCardReaderInterface cardReaderInterface) {
                    }

                    @Override
                    public void cardReaderLoadSessionKeysError(ECLCardReaderInterface cardReaderInterface, ECCError error) {
                        // Only a load error reaches the transaction, read from the field when the
                        // error arrives; success and progress are ignored here and the state
                        // carries the transaction on.
                        if (transactionListener != null) {
                            transactionListener.transactionFailedFromExternal(transaction, error);
                        }
                    }

                    @Override
                    public void cardReaderProgress(ECLCardReaderInterface cardReaderInterface, ECLTransactionProgress progress) {
                    }
                });
            }
        });
    }

    /**
     * Worked cases: no listener, so it logs and returns false; listener set but no active
     * transaction, so ECLTransactionNoneInProgress is reported and completed runs; active
     * transaction is a different object, so ECLIllegalArgument is reported and completed runs;
     * same object, so it returns true. The comparison is by identity.
     */
    private boolean canContinueTransaction(CardReader cardReader, ECLCardReaderTransactionInterface transaction) {
        if (transactionListener == null) {
            commerceLogger.info("CardReaderStateMachine: continueTransaction, no transactionListener set. ");
            return false;
        }

        if (cardReader.getActiveTransaction() == null) {
            transactionListener.transactionFailed(transaction, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionNoneInProgress));
            transactionListener.completed();
            return false;
        } else if (cardReader.getActiveTransaction() != transaction) {
            transactionListener.transactionFailed(transaction, new ECLCommerceError(ECLCommerceError.Codes.ECLIllegalArgument));
            transactionListener.completed();
            return false;
        }

        return true;
    }

    /**
     * Cancels the current transaction.
     *
     * @param cardReader the CardReader of transaction
     * @param transaction the transaction
     * @param goToDisconnected true if we should mark the state as disconnected
     * @param cancelWithoutWaitingForResponse true to cancel without waiting for the card reader's response
     * @return null if request is accepted; an error object otherwise
     */
    public ECCError cancelTransaction(final CardReader cardReader, final ECLCardReaderTransactionInterface transaction, final boolean goToDisconnected, final boolean cancelWithoutWaitingForResponse) {
        // This check runs synchronously on the caller's thread without stateLock; null only means
        // the request was accepted, and the cancel itself happens in a later task.
        if (!currentState.canCancelTransaction(cardReader, transaction, cancelWithoutWaitingForResponse)) {
            return new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionUnavailable);
        }

        commerceDispatcher.postRunnable(() -> {
            synchronized (stateLock) {
                // A missing listener at run time is only logged; the caller has already received
                // null.
                if (transactionListener == null) {
                    commerceLogger.info("CardReaderStateMachine: cancelTransaction, no transactionListener set");
                    return;
                }

                if (!cardReader.isConnectionSecured()) {
                    transactionListener.failed(unsecuredChannelError);
                    return;
                }

                currentState.cancelTransaction(cardReader, transaction, transactionListener, cancelWithoutWaitingForResponse);
                // The forced disconnected state is applied after the state's cancel call,
                // replacing whatever state that call set.
                if (goToDisconnected) {
                    setState(disconnectedState);
                }
            }
        });
        return null;
    }

    /**
     * Cancels a card read request.
     *
     * @param cardReader the card reader
     * @param listener   the listener
     */
    public void cancelRetrieveCardData(final CardReader cardReader, final ECLCardReaderCancelRetrieveCardDataListener listener) {
        commerceDispatcher.postRunnable(() -> {
            // The refusal for an unsecured channel goes through the dispatching wrapper like every
            // other result of this operation.
            DispatchingCancelRetrieveCardDataListener dispatchListener = new DispatchingCancelRetrieveCardDataListener(listener, listenerDispatcher);
            if (!cardReader.isConnectionSecured()) {
                dispatchListener.cardReaderCancelRetrieveCardDataDidFail(cardReader, unsecuredChannelError);
                return;
            }

            // The saved state both receives the cancel request and is restored if the cancel
            // fails.
            final CardReaderState2 previousState = currentState;
            RetrieveCardDataStateListener stateListener = new RetrieveCardDataStateListener() {
                @Override
                public void providedMagStripeCardData(ECLMagStripeCardData cardData) {
                    // intentionally blank
                }

                @Override
                public void providedEMVCardData(ECLEmvCardData cardData) {
                    // intentionally blank
                }

                @Override
                public void started() {
                    // intentionally blank
                }

                // A successful cancel always lands in initializedState, not the saved state, since
                // the card read is abandoned.
                @Override
                public void completed() {
                    synchronized (stateLock) {
                        dispatchListener.cardReaderCancelRetrieveCardDataDidSucceed(cardReader);
                        setState(initializedState);
                    }
                }

                @Override
                public void alreadyThere() {
                }

                @Override
                public void inProgress() {
                }

                @Override
                public void failed(ECCError error) {
                    synchronized (stateLock) {
                        commerceLogger.error("CardReaderStateMachine: cancelRetrieveCardData failed {}", error);
                        dispatchListener.cardReaderCancelRetrieveCardDataDidFail(cardReader, error);
                        setState(previousState);
                    }
                }

                @Override
                public void progress(ECLTransactionProgress progress) {
                }
            };

            synchronized (stateLock) {
                previousState.cancelRetrieveCardData(cardReader, stateListener);
            }
        });
    }

    /**
     * Retrieves the user's magnetic stripe or EMV data.
     *
     * @param cardReader        the card reader to read from.
     * @param retrievalMethods  the method of card retrieval (MSR, EMV, ...).
     * @param listener          the listener
     */
    public void retrieveCardData(final CardReader cardReader, final EnumSet<ECLCardEntryType> retrievalMethods, final ECLCardReaderRetrieveCardDataListener listener) {
        // The reader's state is captured before any checks, so the refusal paths below call
        // setState with the state that is still current, which setState ignores.
        commerceDispatcher.postRunnable(() -> {
            CardReaderRetrieveCardDataDispatcher dispatchListener = new CardReaderRetrieveCardDataDispatcher(listener, listenerDispatcher);
            final CardReaderState2 previousState = currentState;
            if (!cardReader.isConnectionSecured()) {
                dispatchListener.cardReaderRetrieveCardDataError(cardReader, unsecuredChannelError);
                return;
            }
            // Entry types this operation does not support are stripped one by one, and a request
            // left with only that type is refused. Example: {EMV_CONTACT, EMV_PROXIMITY} passes
            // this check, loses EMV_CONTACT, and is then refused as {EMV_PROXIMITY}.
            if (retrievalMethods.contains(ECLCardEntryType.EMV_CONTACT) && (retrievalMethods.size() == 1)) {
                dispatchListener.cardReaderProgress(cardReader, ECLTransactionProgress.CARD_READ_ERROR);
                setState(previousState);
                dispatchListener.cardReaderRetrieveCardDataError(cardReader, new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderUnsupportedCardEntryType));
                return;
            }

            // Removes the entry from the caller's own set, so the caller sees the reduced set
            // after this operation runs.
            retrievalMethods.remove(ECLCardEntryType.EMV_CONTACT);
            if (retrievalMethods.contains(ECLCardEntryType.EMV_PROXIMITY) && (retrievalMethods.size() == 1)) {
                dispatchListener.cardReaderProgress(cardReader, ECLTransactionProgress.CARD_READ_ERROR);
                setState(previousState);
                dispatchListener.cardReaderRetrieveCardDataError(cardReader, new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderUnsupportedCardEntryType));
                return;
            }

            retrievalMethods.remove(ECLCardEntryType.EMV_PROXIMITY);
            if (retrievalMethods.contains(ECLCardEntryType.MSD_PROXIMITY) && (retrievalMethods.size() == 1)) {
                dispatchListener.cardReaderProgress(cardReader, ECLTransactionProgress.CARD_READ_ERROR);
                setState(previousState);
                dispatchListener.cardReaderRetrieveCardDataError(cardReader, new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderUnsupportedCardEntryType));
                return;
            }

            // Any set made only of EMV_CONTACT, EMV_PROXIMITY and MSD_PROXIMITY is refused by now;
            // an empty set passes all three checks and goes to the state unchanged.
            retrievalMethods.remove(ECLCardEntryType.MSD_PROXIMITY);

            RetrieveCardDataStateListener stateListener = new RetrieveCardDataStateListener() {
                @Override
                public void providedMagStripeCardData(ECLMagStripeCardData cardData) {
                    synchronized (stateLock) {
                        ECLTransactionProgress transactionProgress = null;
                        // Only manually entered and swiped cards get a source-specific progress
                        // event; any other source produces only CARD_ENTRY_COMPLETED.
                        switch (cardData.getSource()) {
                            case MANUALLY_ENTERED:
                                transactionProgress = ECLTransactionProgress.CARD_MANUALLY_ENTERED;
                                break;
                            case SWIPE:
                                transactionProgress = ECLTransactionProgress.CARD_SWIPED;
                                break;
                            default:
                                // do nothing
                        }
                        if (transactionProgress != null) {
                            dispatchListener.cardReaderProgress(cardReader, transactionProgress);
                        }
                        dispatchListener.cardReaderProgress(cardReader, ECLTransactionProgress.CARD_ENTRY_COMPLETED);
                        dispatchListener.cardReaderProvidedSwipeData(cardReader, cardData);
                    }
                }

                @Override
                public void providedEMVCardData(ECLEmvCardData cardData) {
                    synchronized (stateLock) {
                        // EMV data is always reported as an inserted smartcard, followed by the
                        // data itself.
                        dispatchListener.cardReaderProgress(cardReader, ECLTransactionProgress.SMARTCARD_INSERTED);
                        dispatchListener.cardReaderProvidedEmvData(cardReader, cardData);
                    }
                }

                @Override
                public void started() {
                    synchronized (stateLock) {
                        dispatchListener.cardReaderProgress(cardReader, ECLTransactionProgress.CARD_ENTRY_PROMPTED);
                        // The progress event precedes the state change; both happen under the
                        // lock, so no other callback runs between them.
                        setState(onDemandCardReadInProgressState);
                    }
                }

                @Override
                public void completed() {
                    synchronized (stateLock) {
                        // The data callbacks do not touch the state; only completed or failed
                        // returns the machine to the saved state.
                        setState(previousState);
                    }
                }

                // alreadyThere and inProgress both mean another operation holds the reader and are
                // reported as ECLTransactionInProgress through failed, which also restores the
                // saved state.
                @Override
                public void alreadyThere() {
                    synchronized (stateLock) {
                        failed(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionInProgress));
                    }
                }

                @Override
                public void inProgress() {
                    synchronized (stateLock) {
                        failed(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionInProgress));
                    }
                }

                @Override
                public void failed(ECCError error) {
                    synchronized (stateLock) {
                        // CARD_READ_ERROR is sent before the state is restored and before the
                        // error, matching the order of the refusal paths above.
                        dispatchListener.cardReaderProgress(cardReader, ECLTransactionProgress.CARD_READ_ERROR);
                        setState(previousState);
                        dispatchListener.cardReaderRetrieveCardDataError(cardReader, error);
                    }
                }

                @Override
                public void progress(ECLTransactionProgress progress) {
                    dispatchListener.cardReaderProgress(cardReader, progress);
                }
            };

            synchronized (stateLock) {
                currentState.retrieveCardData(cardReader, stateListener, retrievalMethods);
            }
        });
    }

    /**
     * Having previously obtained the magnetic stripe card reader data from an EMV card through retrieveCardData method,
     * retrievePin requests the user to enter his PIN for that card.
     *
     * @param cardReader     the card reader.
     * @param cardData       the magnetic stripe card reader data.
     * @param listener       the listener
     */
    public void retrievePin(final CardReader cardReader, final ECLMagStripeCardData cardData, final ECLCardReaderRetrievePinListener listener) {
        commerceDispatcher.postRunnable(() -> {
            // Like the other on-demand operations below, PIN entry follows one pattern: started
            // moves to the shared on-demand state, completed or failed restores the state captured
            // when the task ran, and a busy reader is reported as ECLTransactionInProgress.
            final CardReaderRetrievePinDispatcher dispatcherListener = new CardReaderRetrievePinDispatcher(listener, listenerDispatcher);
            if (!cardReader.isConnectionSecured()) {
                dispatcherListener.cardReaderRetrievePinError(cardReader, unsecuredChannelError);
                return;
            }

            final CardReaderState2 previousState = currentState;
            RetrievePinStateListener retrieveListener = new RetrievePinStateListener() {
                @Override
                public void providedPin(ECLCardReaderPin pinResult) {
                    synchronized (stateLock) {
                        dispatcherListener.cardReaderProgress(cardReader, ECLTransactionProgress.PIN_ENTRY_COMPLETED);
                        // The PIN result does not restore the state; completed does that
                        // separately.
                        dispatcherListener.cardReaderProvidedPin(cardReader, pinResult);
                    }
                }

                @Override
                public void started() {
                    synchronized (stateLock) {
                        dispatcherListener.cardReaderProgress(cardReader, ECLTransactionProgress.PIN_ENTRY_STARTED);
                        setState(onDemandOperationInProgressState);
                    }
                }

                @Override
                public void completed() {
                    synchronized (stateLock) {
                        setState(previousState);
                    }
                }

                @Override
                public void alreadyThere() {
                    synchronized (stateLock) {
                        failed(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionInProgress));
                    }
                }

                @Override
                public void inProgress() {
                    synchronized (stateLock) {
                        failed(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionInProgress));
                    }
                }

                @Override
                public void failed(ECCError error) {
                    synchronized (stateLock) {
                        // PIN_ENTRY_ABORTED is sent for every failure, including a busy reader.
                        dispatcherListener.cardReaderProgress(cardReader, ECLTransactionProgress.PIN_ENTRY_ABORTED);
                        setState(previousState);
                        dispatcherListener.cardReaderRetrievePinError(cardReader, error);
                    }
                }

                @Override
                public void progress(ECLTransactionProgress progress) {
                    synchronized (stateLock) {
                        dispatcherListener.cardReaderProgress(cardReader, progress);
                    }
                }
            };

            synchronized (stateLock) {
                currentState.retrievePin(cardReader, retrieveListener, cardData);
            }
        });
    }

    /**
     * Retrieves the user's signature. There are also callbacks when the signature drawing starts and stops.
     *
     * @param cardReader the card reader.
     * @param listener   the listener
     */
    public void retrieveSignature(final CardReader cardReader, final ECLCardReaderRetrieveSignatureListener listener) {
        commerceDispatcher.postRunnable(() -> {
            CardReaderRetrieveSignatureDispatcher dispatcherListener = new CardReaderRetrieveSignatureDispatcher(listener, listenerDispatcher);
            if (!cardReader.isConnectionSecured()) {
                dispatcherListener.cardReaderRetrieveSignatureError(cardReader, unsecuredChannelError);
                return;
            }

            // Captured after the secure-channel check; a refused request never changes the state.
            final CardReaderState2 previousState = currentState;
            RetrieveSignatureStateListener retrieveListener = new RetrieveSignatureStateListener() {
                @Override
                public void providedSignature(ECLSignatureData signatureData) {
                    synchronized (stateLock) {
                        dispatcherListener.cardReaderProgress(cardReader, ECLTransactionProgress.PIN_PAD_SIGNATURE_DRAWING_COMPLETED);
                        dispatcherListener.cardReaderProvidedSignature(cardReader, signatureData);
                    }
                }

                @Override
                public void started() {
                    synchronized (stateLock) {
                        dispatcherListener.cardReaderProgress(cardReader, ECLTransactionProgress.PIN_PAD_SIGNATURE_DRAWING_STARTED);
                        setState(onDemandOperationInProgressState);
                    }
                }

                @Override
                public void completed() {
                    synchronized (stateLock) {
                        setState(previousState);
                    }
                }

                @Override
                public void alreadyThere() {
                    synchronized (stateLock) {
                        failed(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionInProgress));
                    }
                }

                @Override
                public void inProgress() {
                    synchronized (stateLock) {
                        failed(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionInProgress));
                    }
                }

                @Override
                public void failed(ECCError error) {
                    synchronized (stateLock) {
                        // Unlike the PIN and amount paths, a failed signature sends no aborted
                        // progress event, only the restored state and the error.
                        setState(previousState);
                        dispatcherListener.cardReaderRetrieveSignatureError(cardReader, error);
                    }
                }

                @Override
                public void progress(ECLTransactionProgress progress) {
                    synchronized (stateLock) {
                        dispatcherListener.cardReaderProgress(cardReader, progress);
                    }
                }
            };

            synchronized (stateLock) {
                currentState.retrieveSignature(cardReader, retrieveListener);
            }
        });
    }

    /**
     * Confirms an amount on the card reader and returns confirmation result.
     *
     * @param cardReader        the card reader.
     * @param listener          the listener
     * @param amount            the amount to be confirmed on pin pad
     * @param transactionType   the transactionType to present on confirmation dialog
     * @param resetCardReader   whether the card reader should be reset
     */
    public void confirmAmount(final CardReader cardReader, final ECLCardReaderConfirmAmountListener listener, final ECLMoney amount, final ECLTransactionType transactionType, final boolean resetCardReader) {
        commerceDispatcher.postRunnable(() -> {
            DispatchingConfirmAmountListener dispatcherListener = new DispatchingConfirmAmountListener(listener, listenerDispatcher);
            if (!cardReader.isConnectionSecured()) {
                dispatcherListener.cardReaderConfirmAmountError(cardReader, unsecuredChannelError);
                return;
            }

            final CardReaderState2 previousState = currentState;
            ConfirmAmountStateListener confirmListener = new ConfirmAmountStateListener() {
                @Override
                public void providedResult(boolean confirmation) {
                    synchronized (stateLock) {
                        // The result combines the amount and transaction type from the request
                        // with the reader's yes or no answer.
                        ECLCardReaderAmountConfirmationResult amountConfirmationResult = new ECLCardReaderAmountConfirmationResult(amount, transactionType, confirmation);
                        dispatcherListener.cardReaderProgress(cardReader, ECLTransactionProgress.AMOUNT_CONFIRMATION_COMPLETED);
                        dispatcherListener.cardReaderProvidedAmountConfirmationResult(cardReader, amountConfirmationResult);
                    }
                }

                @Override
                public void started() {
                    synchronized (stateLock) {
                        dispatcherListener.cardReaderProgress(cardReader, ECLTransactionProgress.AMOUNT_CONFIRMATION_STARTED);
                        setState(onDemandOperationInProgressState);
                    }
                }

                @Override
                public void completed() {
                    synchronized (stateLock) {
                        setState(previousState);
                    }
                }

                @Override
                public void alreadyThere() {
                    synchronized (stateLock) {
                        failed(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionInProgress));
                    }
                }

                @Override
                public void inProgress() {
                    synchronized (stateLock) {
                        failed(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionInProgress));
                    }
                }

                @Override
                public void failed(ECCError error) {
                    synchronized (stateLock) {
                        dispatcherListener.cardReaderProgress(cardReader, ECLTransactionProgress.AMOUNT_CONFIRMATION_ABORTED);
                        setState(previousState);
                        dispatcherListener.cardReaderConfirmAmountError(cardReader, error);
                    }
                }

                @Override
                public void progress(ECLTransactionProgress progress) {
                    // Progress here goes straight to the app listener rather than through the
                    // dispatching wrapper used for the other callbacks.
                    synchronized (stateLock) {
                        listener.cardReaderProgress(cardReader, progress);
                    }
                }
            };

            synchronized (stateLock) {
                currentState.confirmAmount(cardReader, confirmListener, amount, transactionType, resetCardReader);
            }
        });
    }

    /**
     * Shows a form on the pin pad.
     *
     * @param cardReader   the card reader
     * @param listener     the listener
     * @param form         the form to show
     */
    public void showForm(final CardReader cardReader, final ECLCardReaderShowFormListener listener, final ECLCardReaderInterface.Form form) {
        commerceDispatcher.postRunnable(() -> {
            // Showing a form has no secure-channel check and never changes the state; only
            // completed and failed reach the app.
            CardReaderShowFormDispatcher dispatcherListener = new CardReaderShowFormDispatcher(listener, listenerDispatcher);
            StateMachineStateListener formListener = new StateMachineStateListener() {
                @Override
                public void started() {
                }

                @Override
                public void completed() {
                    synchronized (stateLock) {
                        dispatcherListener.cardReaderFormShown(cardReader, form);
                    }
                }

                @Override
                public void alreadyThere() {
                }

                @Override
                public void inProgress() {
                }

                @Override
                public void failed(ECCError error) {
                    synchronized (stateLock) {
                        dispatcherListener.cardReaderShowFormError(cardReader, form, error);
                    }
                }

                @Override
                public void progress(ECLTransactionProgress progress) {
                    synchronized (stateLock) {
                        dispatcherListener.cardReaderProgress(cardReader, progress);
                    }
                }
            };

            synchronized (stateLock) {
                currentState.showForm(cardReader, formListener, form);
            }
        });
    }

    /**
     * Updates the card reader's keys.
     *
     * @param cardReader    the card reader.
     * @param keysData      the list of key data.
     * @param emvKeyDate    the date associated with the EMV keys (of the update)
     * @param listener      the listener
     */
    public void updateKeys(final CardReader cardReader, final List<ECLPublicKeyData> keysData, final String emvKeyDate, final ECLCardReaderUpdateKeysListener listener) {
        commerceDispatcher.postRunnable(() -> {
            // Key updates have their own state and emit no progress events of their own here;
            // progress comes only from the state's progress callback.
            CardReaderUpdateKeysDispatcher dispatcherListener = new CardReaderUpdateKeysDispatcher(listener, listenerDispatcher);
            if (!cardReader.isConnectionSecured()) {
                dispatcherListener.cardReaderUpdateKeysError(cardReader, unsecuredChannelError);
                return;
            }

            final CardReaderState2 previousState = currentState;
            UpdateKeysStateListener keyListener = new UpdateKeysStateListener() {
                @Override
                public void updatedKeys(ECLCardReaderKeysResult keysResult) {
                    synchronized (stateLock) {
                        // The result is dispatched as soon as the reader supplies it; the saved
                        // state is restored later by completed.
                        dispatcherListener.cardReaderUpdatedKeys(cardReader, keysResult);
                    }
                }

                @Override
                public void started() {
                    synchronized (stateLock) {
                        setState(updatingKeysState);
                    }
                }

                @Override
                public void completed() {
                    synchronized (stateLock) {
                        setState(previousState);
                    }
                }

                // A busy reader is reported as ECLCardReaderUpdatingKeys here instead of
                // ECLTransactionInProgress.
                @Override
                public void alreadyThere() {
                    synchronized (stateLock) {
                        failed(new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderUpdatingKeys));
                    }
                }

                @Override
                public void inProgress() {
                    synchronized (stateLock) {
                        failed(new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderUpdatingKeys));
                    }

                }

                @Override
                public void failed(ECCError error) {
                    synchronized (stateLock) {
                        setState(previousState);
                        dispatcherListener.cardReaderUpdateKeysError(cardReader, error);
                    }
                }

                @Override
                public void progress(ECLTransactionProgress progress) {
                    synchronized (stateLock) {
                        dispatcherListener.cardReaderProgress(cardReader, progress);
                    }
                }
            };

            synchronized (stateLock) {
                currentState.updateKeys(cardReader, keyListener, keysData, emvKeyDate);
            }
        });
    }

    /**
     * Calculates a Mac Value for the given data.
     *
     * @param cardReader      the card reader.
     * @param macType         the mac type.
     * @param macData         the data to use to calculate the mac value for.
     * @param preEncoded      the flag indicates that the mac data is already encoded.
     * @param listener        the listener
     */
    public void calculateMacValue(final CardReader cardReader, final ECLMacValueData.MacType macType, final ECCSensitiveData macData, final boolean preEncoded, final ECLCardReaderCalculateMacValueListener listener) {
        commerceDispatcher.postRunnable(() -> {
            // Mac value calculation and validation follow the on-demand pattern, with STARTED,
            // COMPLETED and ABORTED progress around the shared on-demand state.
            DispatchingMacValueListener dispatcherListener = new DispatchingMacValueListener(listener, listenerDispatcher);
            if (!cardReader.isConnectionSecured()) {
                dispatcherListener.cardReaderCalculateMacValueError(cardReader, unsecuredChannelError);
                return;
            }

            final CardReaderState2 previousState = currentState;
            CalculateMacValueStateListener calculateMacValueListener = new CalculateMacValueStateListener() {
                @Override
                public void calculatedMacValue(ECLMacValueData macValueData) {
                    synchronized (stateLock) {
                        // COMPLETED progress is sent before the value is handed over; the state is
                        // restored only when completed follows.
                        dispatcherListener.cardReaderProgress(cardReader, ECLTransactionProgress.MAC_VALUE_CALCULATION_COMPLETED);
                        dispatcherListener.cardReaderCalculatedMacValue(cardReader, macValueData);
                    }
                }

                @Override
                public void started() {
                    synchronized (stateLock) {
                        dispatcherListener.cardReaderProgress(cardReader, ECLTransactionProgress.MAC_VALUE_CALCULATION_STARTED);
                        setState(onDemandOperationInProgressState);
                    }
                }

                @Override
                public void completed() {
                    synchronized (stateLock) {
                        setState(previousState);
                    }
                }

                @Override
                public void alreadyThere() {
                    synchronized (stateLock) {
                        failed(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionInProgress));
                    }
                }

                @Override
                public void inProgress() {
                    synchronized (stateLock) {
                        failed(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionInProgress));
                    }
                }

                @Override
                public void failed(ECCError error) {
                    synchronized (stateLock) {
                        dispatcherListener.cardReaderProgress(cardReader, ECLTransactionProgress.MAC_VALUE_CALCULATION_ABORTED);
                        setState(previousState);
                        dispatcherListener.cardReaderCalculateMacValueError(cardReader, error);
                    }
                }

                @Override
                public void progress(ECLTransactionProgress progress) {
                    synchronized (stateLock) {
                        listener.cardReaderProgress(cardReader, progress);
                    }
                }
            };

            synchronized (stateLock) {
                currentState.calculateMacValue(cardReader, macType, macData, preEncoded, calculateMacValueListener);
            }
        });
    }

    /**
     * Validates a Mac Value with the given data.
     *
     * @param cardReader        the card reader.
     * @param macType           the mac type
     * @param macData            the mac data used to compute the mac value that is being validated
     * @param preEncoded        the flag indicates that the mac data is already encoded.
     * @param originalMacValue  the original mac value that is being validated
     * @param listener          the listener
     */
    public void validateMacValue(final CardReader cardReader, final ECLMacValueData.MacType macType, final ECCSensitiveData macData, final boolean preEncoded, final ECCSensitiveData originalMacValue, final ECLCardReaderValidateMacValueListener listener) {
        commerceDispatcher.postRunnable(() -> {
            CardReaderValidateMacValueDispatcher dispatcherListener = new CardReaderValidateMacValueDispatcher(listener, listenerDispatcher);
            if (!cardReader.isConnectionSecured()) {
                dispatcherListener.cardReaderValidateMacValueError(cardReader, unsecuredChannelError);
                return;
            }

            final CardReaderState2 previousState = currentState;
            ValidateMacValueStateListener validateMacValueListener = new ValidateMacValueStateListener() {
                @Override
                public void validatedMacValue(boolean matches) {
                    synchronized (stateLock) {
                        dispatcherListener.cardReaderProgress(cardReader, ECLTransactionProgress.MAC_VALUE_VALIDATION_COMPLETED);
                        // The match flag comes straight from the reader's comparison of the
                        // recomputed value with the original one.
                        dispatcherListener.cardReaderValidatedMacValue(cardReader, matches);
                    }
                }

                @Override
                public void started() {
                    synchronized (stateLock) {
                        dispatcherListener.cardReaderProgress(cardReader, ECLTransactionProgress.MAC_VALUE_VALIDATION_STARTED);
                        setState(onDemandOperationInProgressState);
                    }
                }

                @Override
                public void completed() {
                    synchronized (stateLock) {
                        setState(previousState);
                    }
                }

                @Override
                public void alreadyThere() {
                    synchronized (stateLock) {
                        failed(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionInProgress));
                    }
                }

                @Override
                public void inProgress() {
                    synchronized (stateLock) {
                        failed(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionInProgress));
                    }
                }

                @Override
                public void failed(ECCError error) {
                    synchronized (stateLock) {
                        dispatcherListener.cardReaderProgress(cardReader, ECLTransactionProgress.MAC_VALUE_VALIDATION_ABORTED);
                        setState(previousState);
                        dispatcherListener.cardReaderValidateMacValueError(cardReader, error);
                    }
                }

                @Override
                public void progress(ECLTransactionProgress progress) {
                    synchronized (stateLock) {
                        listener.cardReaderProgress(cardReader, progress);
                    }
                }
            };

            synchronized (stateLock) {
                currentState.validateMacValue(cardReader, macType, macData, preEncoded, originalMacValue, validateMacValueListener);
            }
        });
    }

    /**
     * Loads one or more session keys.
     *
     * @param cardReader        the card reader.
     * @param sessionKeys       the session keys.
     * @param listener          the listener
     */
    public void loadSessionKeys(final CardReader cardReader, final List<ECLSessionKey> sessionKeys, final ECLCardReaderLoadSessionKeysListener listener) {
        commerceDispatcher.postRunnable(() -> {
            // Also called internally by loadTransactionSessionKeys, so during a transaction the
            // saved state is the transaction's current waiting state and is restored when loading
            // ends.
            CardReaderLoadSessionKeysDispatcher dispatcherListener = new CardReaderLoadSessionKeysDispatcher(listener, listenerDispatcher);
            if (!cardReader.isConnectionSecured()) {
                dispatcherListener.cardReaderLoadSessionKeysError(cardReader, unsecuredChannelError);
                return;
            }

            final CardReaderState2 previousState = currentState;
            LoadSessionKeysStateListener loadSessionKeysListener = new LoadSessionKeysStateListener() {
                @Override
                public void loadedSessionKeys() {
                    synchronized (stateLock) {
                        // Success is signalled by progress followed by the loaded callback; the
                        // state returns only through completed.
                        dispatcherListener.cardReaderProgress(cardReader, ECLTransactionProgress.SESSION_KEY_LOADING_COMPLETED);
                        dispatcherListener.cardReaderLoadedSessionKeys(cardReader);
                    }
                }

                @Override
                public void started() {
                    synchronized (stateLock) {
                        dispatcherListener.cardReaderProgress(cardReader, ECLTransactionProgress.SESSION_KEY_LOADING_STARTED);
                        setState(onDemandOperationInProgressState);
                    }
                }

                @Override
                public void completed() {
                    synchronized (stateLock) {
                        setState(previousState);
                    }
                }

                @Override
                public void alreadyThere() {
                    synchronized (stateLock) {
                        failed(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionInProgress));
                    }
                }

                @Override
                public void inProgress() {
                    synchronized (stateLock) {
                        failed(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionInProgress));
                    }
                }

                @Override
                public void failed(ECCError error) {
                    synchronized (stateLock) {
                        dispatcherListener.cardReaderProgress(cardReader, ECLTransactionProgress.SESSION_KEY_LOADING_ABORTED);
                        setState(previousState);
                        dispatcherListener.cardReaderLoadSessionKeysError(cardReader, error);
                    }
                }

                @Override
                public void progress(ECLTransactionProgress progress) {
                    synchronized (stateLock) {
                        listener.cardReaderProgress(cardReader, progress);
                    }
                }
            };

            synchronized (stateLock) {
                currentState.loadSessionKeys(cardReader, sessionKeys, loadSessionKeysListener);
            }
        });
    }

    /**
     * Refresh the device status.
     *
     * @param cardReader the card reader.
     */
    public void refreshDeviceStatus(final CardReader cardReader) {
        commerceDispatcher.postRunnable(() -> {
            if (!cardReader.isConnectionSecured()) {
                // Failures here always arrive as a list, so the single unsecured-channel error is
                // wrapped in one.
                List<ECCError> sslErrors = new ArrayList<>();
                sslErrors.add(unsecuredChannelError);

                deviceStatusDispatcher.refreshStatusDidFail(cardReader, sslErrors);
                return;
            }

            DeviceStatusStateListener stateListener = new DeviceStatusStateListener() {
                @Override
                public void providedDeviceStatus(CardReaderDeviceStatus status) {
                    synchronized (stateLock) {
                        // Only CONNECTED, DISCONNECTED and CONNECTING are forwarded; any other
                        // connection status produces no connection event.
                        if (status.getConnectionStatus() == ECLDeviceConnectionState.CONNECTED) {
                            deviceStatusDispatcher.deviceConnectionStateChanged(cardReader, ECLDeviceConnectionState.CONNECTED);
                        } else if (status.getConnectionStatus() == ECLDeviceConnectionState.DISCONNECTED) {
                            deviceStatusDispatcher.deviceConnectionStateChanged(cardReader, ECLDeviceConnectionState.DISCONNECTED);
                        } else if (status.getConnectionStatus() == ECLDeviceConnectionState.CONNECTING) {
                            deviceStatusDispatcher.deviceConnectionStateChanged(cardReader, ECLDeviceConnectionState.CONNECTING);
                        }

                        // map the reader's battery state to the commerce enums
                        if (status.getBatteryLevel() != ECLDeviceBatteryChargeLevelState.UNSET) {
                            // Charging states outside the cases below leave the value UNSET.
                            ECLDeviceBatteryChargingState batteryChargingState = ECLDeviceBatteryChargingState.UNSET;
                            switch (status.getBatteryChargingState()) {
                                case CHARGING:
                                    batteryChargingState = ECLDeviceBatteryChargingState.CHARGING;
                                    break;
                                case CHARGING_USB:
                                    batteryChargingState = ECLDeviceBatteryChargingState.CHARGING_USB;
                                    break;
                                case CHARGING_AC:
                                    batteryChargingState = ECLDeviceBatteryChargingState.CHARGING_AC;
                                    break;
                                case DISCHARGING:
                                    batteryChargingState = ECLDeviceBatteryChargingState.DISCHARGING;
                                    break;
                                case UNKNOWN:
                                    batteryChargingState = ECLDeviceBatteryChargingState.UNKNOWN;
                                    break;
                                default:
                                    // do nothing
                            }

                            // Levels outside the cases below leave the value UNSET.
                            ECLDeviceBatteryChargeLevelState batteryChargeLevelState = ECLDeviceBatteryChargeLevelState.UNSET;
                            switch (status.getBatteryLevel()) {
                                case CRITICAL:
                                    batteryChargeLevelState = ECLDeviceBatteryChargeLevelState.CRITICAL;
                                    break;
                                case FULL:
                                    batteryChargeLevelState = ECLDeviceBatteryChargeLevelState.FULL;
                                    break;
                                case GOOD:
                                    batteryChargeLevelState = ECLDeviceBatteryChargeLevelState.GOOD;
                                    break;
                                case LOW:
                                    batteryChargeLevelState = ECLDeviceBatteryChargeLevelState.LOW;
                                    break;
                                case UNKNOWN:
                                    batteryChargeLevelState = ECLDeviceBatteryChargeLevelState.UNKNOWN;
                                    break;
                                default:
                                    // do nothing
                            }

                            // The numeric charge level from the status is paired with the mapped
                            // level and charging states into one power state event.
                            ECLDeviceBatteryChargeLevel batteryChargeLevel = new ECLDeviceBatteryChargeLevel(status.getChargeLevel(), batteryChargeLevelState);
                            ECLDevicePowerState powerState = new ECLDevicePowerState(batteryChargeLevel, batteryChargingState);
                            deviceStatusDispatcher.devicePowerStateChanged(cardReader, powerState);
                        }

                        // Completion is signalled after the connection and power events, whether
                        // or not battery data was present.
                        deviceStatusDispatcher.refreshStatusDidComplete();
                    }
                }

                // A connection noticed during the refresh produces only a CONNECTED status event;
                // the machine state is not touched.
                @Override
                public void cardReaderConnected() {
                    synchronized (stateLock) {
                        deviceStatusDispatcher.deviceConnectionStateChanged(cardReader, ECLDeviceConnectionState.CONNECTED);
                    }
                }

                @Override
                public void started() {
                    // intentionally blank
                }

                @Override
                public void completed() {
                    // intentionally blank
                }

                @Override
                public void alreadyThere() {
                    // intentionally blank
                }

                @Override
                public void inProgress() {
                    // intentionally blank
                }

                @Override
                public void failed(ECCError error) {
                    synchronized (stateLock) {
                        List<ECCError> errors = new ArrayList<>();
                        errors.add(error);
                        deviceStatusDispatcher.refreshStatusDidFail(cardReader, errors);
                    }
                }

                @Override
                public void progress(ECLTransactionProgress progress) {
                    synchronized (stateLock) {
                        // Progress from a status refresh goes to the card reader listeners, not
                        // the device status listeners.
                        cardReaderListenerDispatcher.cardReaderProgress(cardReader, progress);
                    }
                }
            };

            synchronized (stateLock) {
                currentState.refreshDeviceStatus(cardReader, stateListener);
            }

        });
    }

    /**
     * Set card reader daily reboot time.
     *
     * @param cardReader    the card reader.
     * @param rebootTime    daily reboot time
     * @param listener      the listener
     */
    public void setDailyRebootTime(final CardReader cardReader, final ECLTime rebootTime, final ECLCardReaderSetDailyRebootTimeListener listener) {
        commerceDispatcher.postRunnable(() -> {
            CardReaderSetDailyRebootTimeDispatcher dispatchListener = new CardReaderSetDailyRebootTimeDispatcher(listener, listenerDispatcher);
            // Captured before the secure-channel check, but only used once the state's call starts
            // the operation.
            final CardReaderState2 previousState = currentState;
            if (!cardReader.isConnectionSecured()) {
                dispatchListener.cardReaderSetDailyRebootTimeError(cardReader, unsecuredChannelError);
                return;
            }

            StateMachineStateListener stateListener = new StateMachineStateListener() {
                @Override
                public void started() {
                    synchronized (stateLock) {
                        dispatchListener.cardReaderProgress(cardReader, ECLTransactionProgress.SET_DAILY_REBOOT_TIME_STARTED);
                        setState(onDemandOperationInProgressState);
                    }
                }

                @Override
                public void completed() {
                    synchronized (stateLock) {
                        // COMPLETED progress goes out first, then the saved state is restored,
                        // then success is reported.
                        dispatchListener.cardReaderProgress(cardReader, ECLTransactionProgress.SET_DAILY_REBOOT_TIME_COMPLETED);
                        setState(previousState);
                        dispatchListener.cardReaderSetDailyRebootTimeSuccess(cardReader);
                    }
                }

                @Override
                public void alreadyThere() {
                    // no-op
                }

                @Override
                public void inProgress() {
                    // no-op
                }

                @Override
                public void failed(ECCError error) {
                    synchronized (stateLock) {
                        setState(previousState);
                        dispatchListener.cardReaderSetDailyRebootTimeError(cardReader, error);
                    }
                }

                @Override
                public void progress(ECLTransactionProgress progress) {
                    synchronized (stateLock) {
                        dispatchListener.cardReaderProgress(cardReader, progress);
                    }
                }
            };

            synchronized (stateLock) {
                currentState.setDailyRebootTime(cardReader, rebootTime, stateListener);
            }

        });
    }

    /**
     * Listener object used to receive states from the Card Reader
     */
    private class TransactionListener extends StateMachineTransactionStateListener {
        /**
         * One listener per started or restarted transaction; it reaches the machine's
         * transactionListener field only through started.
         */
        private final CardReader cardReader;
        private final CardReaderTransactionDispatcher dispatchListener;
        /**
         * Holds the last error set for this transaction, from setError, transactionFailed,
         * transactionFailedFromExternal or the private failed; the disconnect listener reads it to
         * avoid overwriting an earlier error.
         */
        private ECCError error;
        /**
         * A state chosen during failure or completion handling and applied by completed; it is
         * cleared once used, so it affects only one completion.
         */
        private CardReaderState2 nextState;

        public TransactionListener(final CardReader cardReader, final CardReaderTransactionDispatcher dispatchListener) {
            this.cardReader = cardReader;
            this.dispatchListener = dispatchListener;
        }

        @Override
        public void setError(ECCError error) {
            this.error = error;
        }

        @Override
        public ECCError getError() {
            return error;
        }

        @Override
        public void transactionStarted(ECLCardReaderTransactionInterface transactionInterface) {
            synchronized (stateLock) {
                // The reader's active transaction set here is what canContinueTransaction compares
                // each later request against.
                cardReader.setActiveTransaction(transactionInterface);
                dispatchListener.cardReaderTransactionStarted(cardReader, transactionInterface);
            }
        }

        @Override
        public void needsConfigurationSessionKeys(ECLCardReaderTransactionInterface transactionInterface, EnumSet<ECLSessionKeyType> sessionKeyTypes) {
            synchronized (stateLock) {
                // The state switches before the app is asked, so the app's answer, which comes
                // back through a posted call under the same lock, finds the waiting state in
                // place.
                setState(waitingRequestedSessionKeysState);
                dispatchListener.cardReaderProgress(cardReader, ECLTransactionProgress.DEVICE_CONFIGURATION_SESSION_KEYS_REQUESTED_STARTED);
                dispatchListener.cardReaderConfigurationNeedsSessionKeys(cardReader, transactionInterface, sessionKeyTypes);
            }
        }


        @Override
        public void needsApplicationSelection(ECLCardReaderTransactionInterface transactionInterface, List<ECLEmvApplication> emvApplications) {
            synchronized (stateLock) {
                setState(waitingApplicationSelectionState);
                dispatchListener.cardReaderProgress(cardReader, ECLTransactionProgress.APPLICATION_SELECTION_STARTED);
                dispatchListener.cardReaderNeedsApplicationSelection(cardReader, transactionInterface, emvApplications);
            }
        }

        @Override
        public void needsPaymentTypeSelection(ECLCardReaderTransactionInterface transactionInterface, EnumSet<ECLPaymentType> paymentTypes) {
            synchronized (stateLock) {
                setState(waitingPaymentTypeSelectionState);
                dispatchListener.cardReaderProgress(cardReader, ECLTransactionProgress.EXTERNAL_PAYMENT_TYPE_SELECTION_STARTED);
                dispatchListener.cardReaderNeedsPaymentTypeSelection(cardReader, transactionInterface, paymentTypes);
            }
        }

        @Override
        public void needsAccountTypeSelection(ECLCardReaderTransactionInterface transactionInterface, EnumSet<ECLAccountType> accountTypes) {
            synchronized (stateLock) {
                setState(waitingAccountTypeSelectionState);
                dispatchListener.cardReaderProgress(cardReader, ECLTransactionProgress.EXTERNAL_ACCOUNT_TYPE_SELECTION_STARTED);
                dispatchListener.cardReaderNeedsAccountTypeSelection(cardReader, transactionInterface, accountTypes);
            }
        }

        @Override
        public void providedExtraChargeLookupData(ECLCardReaderTransactionInterface transactionInterface, ECLExtraChargeLookupData extraChargeLookupData) {
            synchronized (stateLock) {
                setState(extraChargeLookupWaitState);
                // Example: CREDIT_SURCHARGE lookup data produces BIN_LOOKUP_STARTED; any other
                // extra-charge type produces SERVICE_FEE_LOOKUP_STARTED.
                dispatchListener.cardReaderProgress(cardReader, extraChargeLookupData.getExtraChargeLookupType() == ECLExtraChargeType.CREDIT_SURCHARGE ? ECLTransactionProgress.BIN_LOOKUP_STARTED : ECLTransactionProgress.SERVICE_FEE_LOOKUP_STARTED);
                dispatchListener.cardReaderNeedsExtraChargeLookup(cardReader, transactionInterface, extraChargeLookupData);
            }
        }

        @Override
        public void providedMagStripeCardData(ECLCardReaderTransactionInterface transactionInterface, ECLMagStripeCardData cardData) {
            synchronized (stateLock) {
                // The card data goes to the app with the machine already waiting, so a disconnect
                // from here on takes the mag stripe branch of the disconnect listener.
                setState(magStripeTransactionWaitingOnResponseState);
                dispatchListener.cardReaderProvidedSwipeData(cardReader, transactionInterface, cardData);
            }
        }

        @Override
        public void providedEMVCardData(ECLCardReaderTransactionInterface transactionInterface, ECLEmvCardData cardData) {
            synchronized (stateLock) {
                setState(emvTransactionWaitingOnResponseState);
                dispatchListener.cardReaderProvidedEmvData(cardReader, transactionInterface, cardData);
            }
        }

        @Override
        public void handlingEmvTransactionOutcome() {
            synchronized (stateLock) {
                // From here a reader drop is handled through disconnectAfterEmvConfirmation
                // instead of disconnectAfterEmvResponse.
                setState(emvTransactionAuthorizationConfirmedState);
            }
        }

        /**
         * Lets the current state allow, disallow or ignore the authorization. A disallowed approval is
         * marked as offline not allowed.
         *
         * @param transaction the transaction
         * @param outcome     the outcome
         */
        @Override
        public void providedAuthorizationConfirmation(final ECLCardReaderTransactionInterface transaction, final ECLTransactionOutcome outcome) {
            synchronized (stateLock) {
                CardReaderStateMachine.this.currentState.confirmAuthorization(cardReader, new TransactionAuthorizationListener() {
                    @Override
                    public void allow() {
                        // no-op
                    }

                    @Override
                    public void disallow() {
                        // Example: an outcome whose result counts as approved becomes
                        // OFFLINE_NOT_ALLOWED with ECLTransactionOfflineNotSupported; a declined
                        // or null outcome is left untouched.
                        if (outcome != null && (ECLTransactionAuthorizationResult.isApproved(outcome.getAuthorizationResult()))) {
                            outcome.updateResult(ECLTransactionAuthorizationResult.OFFLINE_NOT_ALLOWED);
                            outcome.setError(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionOfflineNotSupported));
                        }
                    }

                    @Override
                    public void ignore() {
                        // no-op
                    }
                }, transaction, outcome);
            }
        }

        @Override
        public void signatureRequired(ECLCardReaderTransactionInterface transaction, ECLTransactionOutcome outcome, ECLSignatureRequestReason signatureRequestReason) {
            synchronized (stateLock) {
                // Signature and gratuity callbacks are forwarded to the app unchanged and do not
                // alter the state.
                dispatchListener.cardReaderSignatureRequired(cardReader, transaction, outcome, signatureRequestReason);
            }
        }

        @Override
        public void signatureProvided(ECLCardReaderTransactionInterface transaction, ECLTransactionOutcome outcome, ECLSignatureData signatureData) {
            synchronized (stateLock) {
                dispatchListener.cardReaderSignatureProvided(cardReader, transaction, outcome, signatureData);
            }
        }

        @Override
        public void gratuityAmountProvided(ECLCardReaderTransactionInterface transaction, ECLTransactionOutcome outcome, ECLMoney gratuityAmount) {
            synchronized (stateLock) {
                dispatchListener.cardReaderGratuityAmountProvided(cardReader, transaction, outcome, gratuityAmount);
            }
        }

        @Override
        public void started() {
            synchronized (stateLock) {
                // From this point the continue, submit and select calls accept requests for this
                // transaction; before it they only log.
                transactionListener = this;
                dispatchListener.cardReaderProgress(cardReader, ECLTransactionProgress.CARD_READER_TRANSACTION_STARTED);
                setState(transactionStartedState);
            }
        }

        /**
         * The current state decides whether there is anything to finish; this method never calls
         * completed itself, so the state change comes from a later completed callback.
         */
        @Override
        public void transactionCompleted(final ECLCardReaderTransactionInterface transaction, final ECLTransactionOutcome outcome) {
            TransactionCompletedListener completedListener = new TransactionCompletedListener() {
                @Override
                public void completed() {
                    commerceLogger.debug("TransactionCompletedListener.transactionCompleted completed");
                    // Only a disconnect-type commerce error changes the pending state; the outcome
                    // must be non-null here since its error is read without a check.
                    if ((outcome.getError() != null) && (outcome.getError() instanceof ECLCommerceError)) {
                        if (((ECLCommerceError) outcome.getError()).isCardReaderDisconnectError()) {
                            nextState = disconnectedState;
                        }
                    }
                    // COMPLETED progress precedes the completion call, so the app sees progress
                    // first.
                    dispatchListener.cardReaderProgress(cardReader, ECLTransactionProgress.CARD_READER_TRANSACTION_COMPLETED);
                    dispatchListener.cardReaderTransactionCompleted(cardReader, transaction, outcome);
                }

                @Override
                public void nothingToComplete() {
                    commerceLogger.debug("TransactionCompletedListener.nothingToComplete nothing to complete");
                }
            };
            synchronized (stateLock) {
                currentState.completeTransaction(cardReader, transaction, outcome, completedListener);
            }

        }

        @Override
        public void completed() {
            synchronized (stateLock) {
                commerceLogger.debug("TransactionListener.completed completed");
                CardReaderState2 newState;
                // Worked cases: a pending disconnectedState clears the listener and active
                // transaction; a pending EMV waiting state keeps both so the app's later outcome
                // still passes canContinueTransaction; no pending state goes to initializedState
                // if the reader is connected and initialized, otherwise disconnectedState, and
                // clears both.
                if (nextState != null) {
                    newState = nextState;
                    nextState = null;
                    if (newState == disconnectedState) {
                        transactionListener = null;
                        cardReader.setActiveTransaction(null);
                    }
                } else {
                    if (cardReader.isConnectedAndInitialized()) {
                        newState = initializedState;
                    } else {
                        newState = disconnectedState;
                    }
                    transactionListener = null;
                    cardReader.setActiveTransaction(null);
                }
                setState(newState);
            }
        }

        @Override
        public void alreadyThere() {
            synchronized (stateLock) {
                failed(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionInProgress));
            }
        }

        @Override
        public void inProgress() {
            synchronized (stateLock) {
                failed(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionInProgress));
            }
        }

        @Override
        public void progress(ECLTransactionProgress progress) {
            dispatchListener.cardReaderProgress(cardReader, progress);
        }

        @Override
        public void failed(ECCError error) {
            synchronized (stateLock) {
                failed(null, error);
                // Reports the error, then completes the transaction unless the error is null or
                // carries the operation-in-progress or unsecured-channel code; any non-null error
                // is cast to ECLCommerceError.
                if ((error != null) && (((ECLCommerceError) error).getCode() != ECLCommerceError.Codes.ECLCardReaderOperationInProgress) && (((ECLCommerceError) error).getCode() != ECLCommerceError.Codes.ECLOperationNotAllowedUnsecuredChannel)) {
                    TransactionListener.this.completed();
                }
            }
        }

        /**
         * Handles a failure reported from outside the card reader.
         */
        @Override
        public void transactionFailedFromExternal(final ECLCardReaderTransactionInterface transactionInterface, final ECCError error) {
            // Bypasses the state's failure decision: a disconnect error schedules
            // disconnectedState and the error is reported, but completed is not called here.
            synchronized (stateLock) {
                this.error = error;
                handleError(transactionInterface, error);
            }
        }

        @Override
        public void cancelWhileWaitingForEmvResponse(ECLCardReaderTransactionInterface transactionInterface, boolean cancelWithoutWaitingForResponse) {
            // Only a cancel that waits for the reader's response changes the state; this callback
            // does not take stateLock.
            if (!cancelWithoutWaitingForResponse) {
                setState(canceledEmvTransactionWaitingOnResponseState);
            }
        }

        @Override
        public void cardReaderLanguageChanged(ECLLanguageInformation language) {
            synchronized (stateLock) {
                dispatchListener.cardReaderLanguageChanged(cardReader, language);
            }
        }

        /**
         * Handles a transaction failure.
         *
         * @param transactionInterface the transactionInterface initiating the error
         * @param error how the transaction failed
         */
        @Override
        public void transactionFailed(final ECLCardReaderTransactionInterface transactionInterface, final ECCError error) {
            synchronized (stateLock) {
                this.error = error;
                // The current state chooses between handling the failure now and deferring it
                // while an EMV response is awaited.
                CardReaderStateMachine.this.currentState.transactionFailed(error, new TransactionFailedListener() {
                    @Override
                    public void failed() {
                        handleError(transactionInterface, error);
                    }

                    @Override
                    public void waitingForEmvResponse() {
                        // While waiting, a cancel is reported at once without scheduling a state;
                        // a disconnect error schedules the disconnect-while-waiting state and any
                        // other error the error-while-waiting state, with no error dispatched here
                        // for those two.
                        boolean useDisconnectState = false;
                        if (error instanceof ECLCommerceError) {
                            if (((ECLCommerceError) error).getCode() == ECLCommerceError.Codes.ECLTransactionCanceled) {
                                TransactionListener.this.failed(transactionInterface, error);
                                return;
                            }
                            if (((ECLCommerceError) error).isCardReaderDisconnectError()) {
                                useDisconnectState = true;
                            }
                        }

                        if (useDisconnectState) {
                            nextState = disconnectWhileEmvTransactionWaitingOnResponseState;
                        } else {
                            nextState = errorWhileEmvTransactionWaitingOnResponseState;
                        }
                    }
                });
            }
        }

        /**
         * Records and reports the error with COMPLETED progress; it neither changes the state nor
         * calls completed.
         */
        private void failed(ECLCardReaderTransactionInterface transactionInterface, ECCError error) {
            this.error = error;
            dispatchListener.cardReaderProgress(cardReader, ECLTransactionProgress.CARD_READER_TRANSACTION_COMPLETED);
            dispatchListener.cardReaderTransactionError(cardReader, transactionInterface, error);
        }

        private void handleError(ECLCardReaderTransactionInterface transactionInterface, ECCError error) {
            // Only disconnect-type commerce errors schedule a state; other errors leave the
            // pending state as it was.
            if ((error instanceof ECLCommerceError) && ((ECLCommerceError) error).isCardReaderDisconnectError()) {
                nextState = disconnectedState;
            }
            failed(transactionInterface, error);
        }
    }

    /**
     * Passed to a state's completeTransaction; the machine's completed implementation dispatches
     * the outcome and may schedule disconnectedState.
     */
    abstract static class TransactionCompletedListener {
        /**
         * Called if there is something to be done.
         */
        public abstract void completed();

        /**
         * Called if there is nothing to be done.
         */
        public abstract void nothingToComplete();
    }

    /**
     * Passed to a state's transactionFailed; failed reports the error now, waitingForEmvResponse
     * defers it by scheduling a state.
     */
    abstract static class TransactionFailedListener {
        /**
         * Called when the failure is to be handled now.
         */
        public abstract void failed();

        /**
         * Called when the state is waiting for an EMV response.
         */
        public abstract void waitingForEmvResponse();
    }

    /**
     * Passed to a state's confirmAuthorization; in this class only disallow has an effect, turning
     * an approved outcome into an offline-not-allowed one.
     */
    abstract static class TransactionAuthorizationListener {
        /**
         * Allow the authorization
         */
        public abstract void allow();

        /**
         * Disallow the authorization
         */
        public abstract void disallow();

        /**
         * Ignore the authorization.
         */
        public abstract void ignore();
    }

    /**
     * Passed to a state's handleDisconnect from the disconnect listener; the implementation there
     * unregisters and clears the listener in all four callbacks.
     */
    abstract static class DisconnectedStateListener {
        /**
         * State is now disconnected.
         */
        public abstract void disconnected();

        /**
         * Disconnected while waiting for an EMV response.
         */
        public abstract void disconnectAfterEmvResponse();

        /**
         * Disconnected after the EMV authorization was confirmed.
         */
        public abstract void disconnectAfterEmvConfirmation();

        /**
         * Disconnected while waiting for a mag stripe response.
         */
        public abstract void disconnectAfterMagStripeResponse();
    }

    /**
     * Adds card data delivery to the basic state listener; the data callbacks come before
     * completed, which restores the state.
     */
    abstract static class RetrieveCardDataStateListener extends StateMachineStateListener {
        public abstract void providedEMVCardData(ECLEmvCardData cardData);

        public abstract void providedMagStripeCardData(ECLMagStripeCardData cardData);
    }

    abstract static class RetrievePinStateListener extends StateMachineStateListener {
        public abstract void providedPin(ECLCardReaderPin pinResult);
    }

    abstract static class RetrieveSignatureStateListener extends StateMachineStateListener {
        public abstract void providedSignature(ECLSignatureData signatureData);
    }

    abstract static class ConfirmAmountStateListener extends StateMachineStateListener {
        public abstract void providedResult(boolean confirmation);
    }

    /**
     * The update listener's extra callback is forwarded as a manual reboot request.
     */
    abstract static class UpdateListener extends StateMachineStateListener {
        public abstract void requiresManualReboot();
    }

    abstract static class UpdateKeysStateListener extends StateMachineStateListener {
        public abstract void updatedKeys(ECLCardReaderKeysResult keysResult);
    }

    /**
     * Both extra callbacks only emit device status events; none of them changes the machine state.
     */
    abstract static class DeviceStatusStateListener extends StateMachineStateListener {
        public abstract void cardReaderConnected();

        public abstract void providedDeviceStatus(CardReaderDeviceStatus status);
    }

    abstract static class CalculateMacValueStateListener extends StateMachineStateListener {
        public abstract void calculatedMacValue(ECLMacValueData macValueData);
    }

    abstract static class ValidateMacValueStateListener extends StateMachineStateListener {
        public abstract void validatedMacValue(boolean matches);
    }

    abstract static class LoadSessionKeysStateListener extends StateMachineStateListener {
        public abstract void loadedSessionKeys();
    }

    /**
     * Groups progress values by the operation that emits them; isProgressHandled answers whether a
     * progress value belongs to an operation. Example: PIN_PAD_RESETTING is handled by RESET and
     * not by TRANSACTION.
     */
    public enum CardReaderOperation {
        /**
         * Includes EXTERNAL_APPLICATION_SELECTION_STARTED and SMARTCARD_REVERSING, which this
         * class does not emit directly; they can arrive through progress callbacks.
         */
        TRANSACTION(Arrays.asList(ECLTransactionProgress.APPLICATION_SELECTION_STARTED,
                ECLTransactionProgress.EXTERNAL_APPLICATION_SELECTION_STARTED,
                ECLTransactionProgress.SMARTCARD_REVERSING,
                ECLTransactionProgress.CARD_READER_TRANSACTION_STARTED,
                ECLTransactionProgress.CARD_READER_TRANSACTION_COMPLETED)),
        RESET(Collections.singletonList(ECLTransactionProgress.PIN_PAD_RESETTING)),
        REBOOT(Collections.singletonList(ECLTransactionProgress.PIN_PAD_REBOOTING)),
        RETRIEVE_CARD_DATA(Arrays.asList(ECLTransactionProgress.CARD_SWIPED,
                ECLTransactionProgress.CARD_TAPPED,
                ECLTransactionProgress.CARD_MANUALLY_ENTERED,
                ECLTransactionProgress.SMARTCARD_TAPPED,
                ECLTransactionProgress.SMARTCARD_INSERTED,
                ECLTransactionProgress.CARD_ENTRY_PROMPTED,
                ECLTransactionProgress.CARD_READ_ERROR)),
        RETRIEVE_PIN(Arrays.asList(ECLTransactionProgress.PIN_ENTRY_STARTED,
                ECLTransactionProgress.PIN_ENTRY_COMPLETED,
                ECLTransactionProgress.PIN_ENTRY_ABORTED)),
        RETRIEVE_SIGNATURE(Arrays.asList(ECLTransactionProgress.PIN_PAD_SIGNATURE_DRAWING_STARTED,
                ECLTransactionProgress.PIN_PAD_SIGNATURE_DRAWING_COMPLETED)),
        CONFIRM_AMOUNT(Arrays.asList(ECLTransactionProgress.AMOUNT_CONFIRMATION_STARTED,
                ECLTransactionProgress.AMOUNT_CONFIRMATION_COMPLETED,
                ECLTransactionProgress.AMOUNT_CONFIRMATION_ABORTED)),
        /**
         * These key update progress values are not emitted directly by updateKeys here; they reach
         * listeners through its progress callback.
         */
        UPDATE_KEYS(Arrays.asList(ECLTransactionProgress.DEVICE_KEYS_UPDATE_STARTED,
                ECLTransactionProgress.DEVICE_KEYS_UPDATE_COMPLETED,
                ECLTransactionProgress.DEVICE_KEYS_UPDATE_ABORTED));

        /**
         * The lists are shared constants: Arrays.asList lists are fixed-size but allow set,
         * singletonList is immutable, and getProgressList returns the stored list itself.
         */
        private final List<ECLTransactionProgress> progressList;

        CardReaderOperation(List<ECLTransactionProgress> progressList) {
            this.progressList = progressList;
        }

        public List<ECLTransactionProgress> getProgressList() {
            return progressList;
        }

        public boolean isProgressHandled(ECLTransactionProgress progress) {
            // A linear search over at most seven entries, using the enum's identity equality.
            return getProgressList().contains(progress);
        }
    }

}

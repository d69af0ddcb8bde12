/*
 * Declares the operations a card reader driver must offer, from connecting and pairing through
 * each step of a card transaction to PIN, signature, MAC and key work. Most methods return nothing
 * and hand their result to a listener argument. The listener type depends on the request:
 * StateMachineStateListener for connection-level work, StateMachineTransactionStateListener for
 * transaction steps, and a dedicated CardReaderStateMachine listener for data retrieval, MAC and
 * key operations. Each transaction step except the first is given the CardReaderTransaction it
 * belongs to. A few methods answer synchronously: the getters, the boolean queries and the
 * language methods.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLDeviceConnectionChangeReason;
import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLPaymentType;
import com.fenterio.commerce.datatype.ECLTime;

import java.util.EnumSet;
import java.util.List;

/**
 * The driver of one kind of card reader, as the CardReader and its state machine use it. Each
 * operation reports through the state machine listener it is given.
 * CardReaderImplInterfaceDefaultImplementation is the base drivers extend.
 */
interface CardReaderImplInterface {

    /**
     * Told when the reader disconnects on its own, and when it is reconnecting.
     */
    interface DisconnectListener {

        void onDisconnect(ECLDeviceConnectionChangeReason reason);

        void onReconnectingDevice();
    }

    String getName();

    String getSerialNumber();

    boolean indicatesCannotConnect(ECCError error);

    boolean supportStatusDuringCardRead();

    ECLDeviceConnectionChangeReason getConnectedReason();

    boolean canUpdateWhileDisconnected();

    /**
     * Answers synchronously rather than through a listener; the two flags are chosen by the caller
     * on each call.
     */
    ECLCardReaderAttributes getAttributesForInitializedCardReader(boolean reconnectCardReaderIfNeeded, boolean versionInfoOnly);

    /**
     * The only method here that declares a checked exception, so every caller must catch or
     * propagate ECLCommerceException.
     */
    boolean isUpToDate() throws ECLCommerceException;

    boolean isConnectionSecured();

    /**
     * Paired with removeDisconnectListener; the interface holds no list itself, so how duplicate
     * or unknown listeners are treated is left to the implementation.
     */
    void addDisconnectListener(DisconnectListener listener);

    void removeDisconnectListener(DisconnectListener listener);

    void connect(StateMachineStateListener listener);

    void initialize(StateMachineStateListener listener);

    void disconnect(StateMachineStateListener listener);

    /**
     * Reports through UpdateListener rather than StateMachineStateListener, and takes a
     * forceUpdate flag that the other connection methods lack.
     */
    void update(CardReaderStateMachine.UpdateListener listener, boolean forceUpdate);

    void reset(StateMachineStateListener listener);

    void reboot(StateMachineStateListener listener);

    /**
     * The only transaction method that receives the CardReader and the
     * ECLCardReaderTransactionDetails; every later step receives a CardReaderTransaction instead.
     */
    void startTransaction(CardReader cardReader, StateMachineTransactionStateListener listener, ECLCardReaderTransactionDetails details);

    /**
     * Each outcome or selection below comes as a pair, a success handler and an Error handler
     * taking an ECCError, and both report to the same transaction listener.
     */
    void handleExtraChargeLookupOutcome(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECLExtraChargeLookupOutcome response);

    void handleErrorBeforeInteraction(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECCError error);

    void handleEmvTransactionOutcome(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECLEmvCardTransactionOutcome response);

    void handleEmvTransactionOutcomeError(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECCError error);

    /**
     * A third EMV outcome path, kept apart from handleEmvTransactionOutcomeError for errors of
     * transport communication.
     */
    void handleEmvTransactionTransportCommunicationError(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECCError error);

    void handleMagStripeTransactionOutcome(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECLCardTransactionOutcome response);

    void handleMagStripeTransactionOutcomeError(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECCError error);

    void handleEmvApplicationSelection(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECLEmvApplication application);

    void handleEmvApplicationSelectionError(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECCError error);

    void handlePaymentTypeSelection(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECLPaymentType paymentType);

    void handlePaymentTypeSelectionError(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECCError error);

    void handleAccountTypeSelection(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECLAccountType accountType);

    void handleAccountTypeSelectionError(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECCError error);

    /**
     * There is one cancel method per waiting point. The three that wait on an outcome add the
     * cancelWithoutWaitingForResponse flag; cancelling before the reader has started takes no
     * flag.
     */
    void cancelTransactionWaitingForStartOnCardReader(StateMachineTransactionStateListener listener, CardReaderTransaction transaction);

    void cancelTransactionWaitingOnBinLookupOutcome(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, boolean cancelWithoutWaitingForResponse);

    void cancelTransactionWaitingOnEmvOutcome(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, boolean cancelWithoutWaitingForResponse);

    void cancelTransactionWaitingOnMagStripeOutcome(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, boolean cancelWithoutWaitingForResponse);

    /**
     * Takes the same transaction and flag as cancelTransactionWaitingOnMagStripeOutcome but no
     * listener, and answers at once; it is the only such query among the cancel methods.
     */
    boolean canCancelTransactionWaitingOnMagStripeOutcome(CardReaderTransaction transaction, boolean cancelWithoutWaitingForResponse);

    void cancelTransactionAfterEmvAuthorization(StateMachineTransactionStateListener listener, CardReaderTransaction transaction);

    /**
     * Same as cancelTransactionAfterEmvAuthorization but also hands the driver the
     * ECLTransactionOutcome to act on.
     */
    void cancelTransactionAfterEmvAuthorizationWithOutcome(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECLTransactionOutcome outcome);

    void cancelEmvApplicationSelection(StateMachineTransactionStateListener listener, CardReaderTransaction transaction);

    void retrieveCardData(CardReaderStateMachine.RetrieveCardDataStateListener listener, EnumSet<ECLCardEntryType> requestedCardEntryModes);

    void cancelRetrieveCardData(CardReaderStateMachine.RetrieveCardDataStateListener listener);

    void retrievePin(CardReaderStateMachine.RetrievePinStateListener listener, ECLMagStripeCardData magStripeCardData);

    void retrieveSignature(CardReaderStateMachine.RetrieveSignatureStateListener listener);

    void confirmAmount(CardReaderStateMachine.ConfirmAmountStateListener listener, ECLMoney amount, ECLTransactionType transactionType, boolean resetCardReader);

    void showForm(StateMachineStateListener listener, ECLCardReaderInterface.Form form);

    void updateKeys(CardReaderStateMachine.UpdateKeysStateListener listener, List<ECLPublicKeyData> publicKeysData, String emvKeyDate);

    /**
     * Unlike most methods here, the listener comes last, after the MAC type, data and encoding
     * flag; loadSessionKeys and setDailyRebootTime follow the same order.
     */
    void calculateMacValue(ECLMacValueData.MacType macType, ECCSensitiveData data, boolean base64Encoded, CardReaderStateMachine.CalculateMacValueStateListener listener);

    /**
     * Takes the same arguments as calculateMacValue plus the MAC value to compare against.
     */
    void validateMacValue(ECLMacValueData.MacType macType, ECCSensitiveData data, boolean base64Encoded, ECCSensitiveData originalMac, CardReaderStateMachine.ValidateMacValueStateListener listener);

    void loadSessionKeys(List<ECLSessionKey> sessionKeys, CardReaderStateMachine.LoadSessionKeysStateListener listener);

    void setDailyRebootTime(ECLTime rebootTime, StateMachineStateListener listener);

    /**
     * Synchronous read, whereas setDailyRebootTime reports through its listener.
     */
    ECLTime getDailyRebootTime();

    /**
     * A boolean query beside pair; the interface does not make pair depend on it.
     */
    boolean isCapableOfPairing();

    void pair(StateMachineStateListener listener);

    void setIsProduction(boolean isProduction);

    void deviceWillBeReleased();

    void refreshStatus(CardReaderStateMachine.DeviceStatusStateListener listener);

    /**
     * Both language setters return an ECLLanguageInformation, while
     * currentLanguageNotNeededAnymore returns nothing.
     */
    ECLLanguageInformation setCurrentLanguage(ECLLanguageInformation languageInformation);

    ECLLanguageInformation resetCurrentLanguage();

    void currentLanguageNotNeededAnymore();

    void clearSessionKeys();

    /**
     * Needs both the transaction listener and the CardReaderTransaction, like the handle methods,
     * plus the reason for the restart.
     */
    void restartCardRead(ECLCardReaderInterface.RestartCardReadReason reason, StateMachineTransactionStateListener listener, CardReaderTransaction transaction);

    void setSignatureVerification(boolean signatureVerified);

}

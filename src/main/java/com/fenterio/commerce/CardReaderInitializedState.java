/*
 * Handles each card-reader request that arrives while the reader is initialized, as one concrete
 * CardReaderState of CardReaderStateMachine. Every override gets the CardReader and a listener. A
 * forwarding method signals the listener and then hands that same listener to the object from
 * cardReader.getImpl(), which reports the rest of the outcome. Connect and initialize requests are
 * answered at once without the impl, and update results become ECLCardReaderListener callbacks.
 * Operations not overridden here keep CardReaderState's behavior.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLDeviceConnectionChangeReason;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLTime;

import java.util.EnumSet;
import java.util.List;

/**
 * State for an initialized reader. Almost every request is forwarded to getImpl() after the
 * listener is told started(), and isValid reports true.
 */
class CardReaderInitializedState extends CardReaderState {
    /**
     * No override in this class calls createError; each call builds a new ECLNone error rather
     * than sharing one instance.
     */
    @Override
    protected ECCError createError() {
        return new ECLCommerceError(ECLCommerceError.Codes.ECLNone);
    }

    /**
     * The reader is already connected and initialized, so the listener hears alreadyThere and the
     * impl is never contacted.
     */
    @Override
    public void connect(CardReader cardReader, StateMachineStateListener listener) {
        listener.alreadyThere();
    }

    @Override
    public void handleDisconnect(CardReader cardReader, CardReaderStateMachine.DisconnectedStateListener listener) {
        listener.disconnected();
    }

    @Override
    public void initialize(CardReader cardReader, StateMachineStateListener listener) {
        listener.alreadyThere();
    }

    @Override
    public void disconnect(CardReader cardReader, StateMachineStateListener listener) {
        // started() comes before the impl call, so the listener sees the start before any callback
        // the impl makes on it.
        listener.started();
        cardReader.getImpl().disconnect(listener);
    }

    @Override
    public void update(CardReader cardReader, CardReaderStateMachine.UpdateListener listener, boolean forceFullUpdate) {
        listener.started();
        // forceFullUpdate passes through unchanged; this state adds no rule of its own about full
        // versus partial updates.
        cardReader.getImpl().update(listener, forceFullUpdate);
    }

    @Override
    public void updateCompleted(CardReader cardReader, ECLCardReaderListener listener) {
        // Success is reported first, then the reader is announced as initialized again with reason
        // CONNECTED_CONFIGURATION_UPDATE; swapping the two calls would report initialization
        // before the update result.
        listener.cardReaderUpdateSucceeded(cardReader);
        listener.cardReaderInitialized(cardReader, ECLDeviceConnectionChangeReason.CONNECTED_CONFIGURATION_UPDATE);
    }

    @Override
    public void updateFailed(CardReader cardReader, ECLCardReaderListener listener, ECCError ecERROR) {
        listener.cardReaderUpdateError(cardReader, ecERROR);
    }

    @Override
    public void startTransaction(CardReader cardReader, StateMachineTransactionStateListener listener, ECLCardReaderTransactionDetails transactionDetails) {
        listener.started();
        // Unlike the other forwards, the impl also receives cardReader itself along with the
        // transaction details and the listener.
        cardReader.getImpl().startTransaction(cardReader, listener, transactionDetails);
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void retrieveCardData(CardReader cardReader, CardReaderStateMachine.RetrieveCardDataStateListener listener, EnumSet<ECLCardEntryType> cardData) {
        listener.started();
        cardReader.getImpl().retrieveCardData(listener, cardData);
    }

    @Override
    public void cancelRetrieveCardData(CardReader cardReader, CardReaderStateMachine.RetrieveCardDataStateListener listener) {
        // cancelRetrieveCardData without entry types only applies to a card read already running. Here
        // none is, so it fails; the card-read-in-progress state cancels the read instead.
        listener.failed(new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderNoCardReadInProgress));
    }

    @Override
    public void retrievePin(CardReader cardReader, CardReaderStateMachine.RetrievePinStateListener listener, ECLMagStripeCardData cardData) {
        listener.started();
        // The mag-stripe card data goes to the impl unchanged; this state neither checks nor
        // copies it.
        cardReader.getImpl().retrievePin(listener, cardData);
    }

    @Override
    public void retrieveSignature(CardReader cardReader, CardReaderStateMachine.RetrieveSignatureStateListener listener) {
        listener.started();
        cardReader.getImpl().retrieveSignature(listener);
    }

    @Override
    public void confirmAmount(CardReader cardReader, CardReaderStateMachine.ConfirmAmountStateListener listener, ECLMoney amount, ECLTransactionType type, boolean paused) {
        listener.started();
        cardReader.getImpl().confirmAmount(listener, amount, type, paused);
    }

    @Override
    public void showForm(CardReader cardReader, StateMachineStateListener listener, ECLCardReaderInterface.Form screen) {
        listener.started();
        cardReader.getImpl().showForm(listener, screen);
    }

    @Override
    public void updateKeys(CardReader cardReader, CardReaderStateMachine.UpdateKeysStateListener listener, List<ECLPublicKeyData> keys, String encryptionType) {
        listener.started();
        cardReader.getImpl().updateKeys(listener, keys, encryptionType);
    }

    @Override
    public void calculateMacValue(CardReader cardReader, ECLMacValueData.MacType macType, ECCSensitiveData macData, boolean isMacDataPreEncoded, CardReaderStateMachine.CalculateMacValueStateListener listener) {
        listener.started();
        // In this impl call the listener comes last, after the MAC arguments, whereas retrievePin,
        // showForm and similar calls pass it first.
        cardReader.getImpl().calculateMacValue(macType, macData, isMacDataPreEncoded, listener);
    }

    @Override
    public void validateMacValue(CardReader cardReader, ECLMacValueData.MacType macType, ECCSensitiveData macData, boolean isMacDataPreEncoded, ECCSensitiveData originalMacValue, CardReaderStateMachine.ValidateMacValueStateListener listener) {
        listener.started();
        // originalMacValue goes in after isMacDataPreEncoded and before the listener, in the same
        // order as this method's own parameters.
        cardReader.getImpl().validateMacValue(macType, macData, isMacDataPreEncoded, originalMacValue, listener);
    }

    @Override
    public void loadSessionKeys(CardReader cardReader, List<ECLSessionKey> sessionKeys, CardReaderStateMachine.LoadSessionKeysStateListener listener) {
        listener.started();
        cardReader.getImpl().loadSessionKeys(sessionKeys, listener);
    }

    @Override
    public void reset(CardReader cardReader, StateMachineStateListener listener) {
        listener.started();
        cardReader.getImpl().reset(listener);
    }

    @Override
    public void reboot(CardReader cardReader, StateMachineStateListener listener) {
        listener.started();
        cardReader.getImpl().reboot(listener);
    }

    @Override
    public void pair(CardReader cardReader, StateMachineStateListener pairingListener) {
        // Unlike the other forwarding methods, pair calls no started(); the listener goes
        // straight to the impl.
        cardReader.getImpl().pair(pairingListener);
    }

    @Override
    public void refreshDeviceStatus(CardReader cardReader, CardReaderStateMachine.DeviceStatusStateListener listener) {
        listener.started();
        // The request is named refreshDeviceStatus here but maps to the impl's refreshStatus.
        cardReader.getImpl().refreshStatus(listener);
    }

    @Override
    public void setDailyRebootTime(CardReader cardReader, ECLTime time, StateMachineStateListener listener) {
        listener.started();
        // The time comes before the listener, matching this method's own parameter order.
        cardReader.getImpl().setDailyRebootTime(time, listener);
    }

}

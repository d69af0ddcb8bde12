/*
 * Card reader facade that hands connection, transaction, card-data, key and status requests to a
 * CardReaderStateMachine together with itself, so the current state can reach the
 * CardReaderImplInterface through getImpl. Simple queries such as name, serial number, update and
 * pairing capability go straight to the impl. Cancellation is coordinated through
 * transactionStarted and cancelPending: startTransaction marks a transaction as started, a cancel
 * arriving before setActiveTransaction supplies the transaction is deferred, and
 * setActiveTransaction then carries it out. getDailyRebootTime and
 * getAttributesForInitializedCardReader bypass the state machine and answer the listener
 * synchronously after checking isConnectionSecured.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLPaymentType;
import com.fenterio.commerce.datatype.ECLTime;
import com.fenterio.commerce.datatype.logging.CommerceLogger;

import java.util.EnumSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CardReader implements ECLCardReaderInterface {
    private static final Logger logger = LoggerFactory.getLogger( CardReader.class );
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger( logger );
    /**
     * One shared error instance, returned for every request refused because the connection is not
     * secured.
     */
    private static final ECLCommerceError unsecuredChannelError = new ECLCommerceError( ECLCommerceError.Codes.ECLOperationNotAllowedUnsecuredChannel );

    /**
     * Set by startTransaction and cleared once the transaction is supplied via
     * setActiveTransaction or stops with an error; while true and no transaction is known, a
     * cancel is deferred.
     */
    private volatile boolean transactionStarted = false;
    /**
     * Marks a cancel that arrived between startTransaction and setActiveTransaction;
     * setActiveTransaction acts on it and clears it.
     */
    private volatile boolean cancelPending = false;

    private final CardReaderImplInterface cardReaderImpl;
    /**
     * The state machine receives this dispatcher once at construction, so assigning the field
     * later affects only pairing listeners wrapped afterwards.
     */
    protected ECLDispatcher dispatcher;
    private final CardReaderStateMachine stateMachine;
    /**
     * Null until setActiveTransaction supplies a transaction; its presence decides whether a
     * cancel runs at once or is deferred.
     */
    private ECLCardReaderTransactionInterface activeTransaction;
    private ECLDevicePairingListener pairingListener;

    public CardReader( ECLDispatcher dispatcher, CardReaderImplInterface cardReaderImpl ) {
        this.cardReaderImpl = cardReaderImpl;
        this.dispatcher = dispatcher;
        // Each reader owns its own state machine, sharing the dispatcher given here.
        this.stateMachine = new CardReaderStateMachine( dispatcher );
    }

    public boolean supportsStatusDuringCardRead() {return getImpl().supportStatusDuringCardRead();}

    public boolean canUpdateWhileDisconnected() {
        return getImpl().canUpdateWhileDisconnected();
    }

    @Override
    public boolean indicatesCannotConnect( ECCError error ) {
        return getImpl().indicatesCannotConnect( error );
    }

    @Override
    public boolean isBeingUpdated() {
        // Updating status comes from the state machine, not from the impl.
        return stateMachine.isUpdating();
    }

    @Override
    public boolean isConnectionSecured() {
        // Both listener queries answered here without the state machine check this first.
        return getImpl().isConnectionSecured();
    }

    @Override
    public void addConnectionListener( ECLCardReaderListener cardReaderListener ) {
        this.stateMachine.addCardReaderListener( cardReaderListener );
    }

    @Override
    public void removeConnectionListener( ECLCardReaderListener cardReaderListener ) {
        this.stateMachine.removeCardReaderListener( cardReaderListener );
    }

    @Override
    public void connectAndInitialize( boolean updateIfNecessary ) {
        this.stateMachine.connectCardReader( this, updateIfNecessary );
    }

    @Override
    public void disconnect() {
        this.stateMachine.disconnectCardReader( this );
    }

    @Override
    public void update( boolean force ) {
        this.stateMachine.updateCardReader( this, force );
    }

    @Override
    public void reset() {
        this.stateMachine.resetCardReader( this );
    }

    @Override
    public void reboot() {
        this.stateMachine.rebootCardReader( this );
    }

    @Override
    public synchronized void startTransaction( ECLCardReaderTransactionListener cardReaderTransactionListener, ECLCardReaderTransactionDetails transactionDetails ) {
        // Clearing cancelPending here drops any deferred cancel left from an earlier transaction,
        // so it cannot cancel this one.
        this.transactionStarted = true;
        this.cancelPending = false;
        this.stateMachine.startTransaction( this, cardReaderTransactionListener, transactionDetails );
    }

    @Override
    public synchronized void stopTransactionDueToError( ECLCardReaderTransactionInterface transactionInterface, ECCError error ) {
        // Clearing both flags means a later setActiveTransaction will not carry out a cancel
        // requested for the failed transaction.
        this.transactionStarted = false;
        this.cancelPending = false;
        this.stateMachine.reportTransactionError( this, transactionInterface, error );
    }

    @Override
    public void receivedExtraChargeLookupOutcomeForTransaction( ECLCardReaderTransactionInterface transactionInterface, ECLExtraChargeLookupOutcome binLookupOutcome ) {
        this.stateMachine.submitExtraChargeLookupOutcome( this, transactionInterface, binLookupOutcome );
    }

    @Override
    public void receivedEmvOutcomeForTransaction( ECLCardReaderTransactionInterface transactionInterface, ECLEmvCardTransactionOutcome emvCardTransactionOutcome ) {
        this.stateMachine.submitEmvTransactionOutcome( this, transactionInterface, emvCardTransactionOutcome );
    }

    @Override
    public void receivedMagStripeOutcomeForTransaction( ECLCardReaderTransactionInterface transactionInterface, ECLCardTransactionOutcome magStripeOutcome ) {
        this.stateMachine.submitMagStripeTransactionOutcome( this, transactionInterface, magStripeOutcome );
    }

    @Override
    public void applicationSelectedForTransaction( ECLCardReaderTransactionInterface transactionInterface, ECLEmvApplication emvApplication ) {
        this.stateMachine.selectEmvApplication( this, transactionInterface, emvApplication );
    }

    @Override
    public void paymentTypeSelectedForTransaction( ECLCardReaderTransactionInterface transactionInterface, ECLPaymentType paymentType ) {
        this.stateMachine.selectPaymentType( this, transactionInterface, paymentType );
    }

    @Override
    public void accountTypeSelectedForTransaction( ECLCardReaderTransactionInterface transactionInterface, ECLAccountType accountType ) {
        this.stateMachine.selectAccountType( this, transactionInterface, accountType );
    }

    @Override
    public void retrievedAccountSessionKeysForTransaction( ECLCardReaderTransactionInterface transactionInterface, List<ECLSessionKey> sessionKeys ) {
        this.stateMachine.loadTransactionSessionKeys( this, transactionInterface, sessionKeys );
    }

    /**
     * Returns the state machine's error when a transaction is active. Otherwise returns null in
     * both remaining cases, so null does not mean a cancel took place: if a transaction was
     * started but not yet supplied, the cancel is remembered in cancelPending, and otherwise
     * nothing happens. goToDisconnect and force are passed on only in the first case; a deferred
     * cancel later runs with goToDisconnect false and force false.
     */
    public synchronized ECCError cancelActiveTransactionOrPending( boolean goToDisconnect, boolean force ) {
        final ECLCardReaderTransactionInterface activeTransaction = this.activeTransaction;
        if (null != activeTransaction) {
            return this.stateMachine.cancelTransaction( this, activeTransaction, goToDisconnect, force);
        } else if (this.transactionStarted) {
            commerceLogger.debug("no active txn yet, will cancel once we get called back with one");
            this.cancelPending = true;
            return null;
        } else {
            commerceLogger.debug("no txn to cancel");
            return null;
        }
    }

    /**
     * Cancels with force false; this is the call setActiveTransaction uses for a deferred cancel.
     */
    public synchronized ECCError cancelActiveTransaction(boolean goToDisconnect) {
        return this.cancelActiveTransactionOrPending( goToDisconnect, false );
    }

    @Override
    public synchronized void cancelTransaction( ECLCardReaderTransactionInterface transactionInterface ) {
        // Unlike cancelActiveTransaction, this cancels the given transaction with force true and
        // goToDisconnect false, ignores the pending flags, and discards the returned error.
        this.stateMachine.cancelTransaction( this, transactionInterface, false, true );
    }

    @Override
    public void retrieveCardData( ECLCardReaderRetrieveCardDataListener cardReaderRetrieveCardDataListener, EnumSet<ECLCardEntryType> cardEntries ) {
        this.stateMachine.retrieveCardData( this, cardEntries, cardReaderRetrieveCardDataListener );
    }

    @Override
    public void cancelRetrieveCardData( ECLCardReaderCancelRetrieveCardDataListener cancelRetrieveCardDataListener ) {
        this.stateMachine.cancelRetrieveCardData( this, cancelRetrieveCardDataListener );
    }

    @Override
    public void restartCardRead( RestartCardReadReason restartCardReadReason, ECLCardReaderTransactionListener cardReaderTransactionListener, ECLCardReaderTransactionInterface transactionInterface ) {
        this.stateMachine.restartCardRead(this, restartCardReadReason, cardReaderTransactionListener, transactionInterface);
    }

    @Override
    public void retrievePin( ECLCardReaderRetrievePinListener retrievePinListener, ECLMagStripeCardData cardData ) {
        this.stateMachine.retrievePin( this, cardData, retrievePinListener );
    }

    @Override
    public void retrieveSignature( ECLCardReaderRetrieveSignatureListener retrieveSignatureListener ) {
        this.stateMachine.retrieveSignature( this, retrieveSignatureListener );
    }

    @Override
    public void confirmAmount( ECLCardReaderConfirmAmountListener confirmAmountListener, ECLMoney amount, ECLTransactionType transactionType, boolean resetCardReader ) {
        this.stateMachine.confirmAmount( this, confirmAmountListener, amount, transactionType, resetCardReader );
    }

    @Override
    public void showForm( ECLCardReaderShowFormListener cardReaderShowFormListener, Form form ) {
        this.stateMachine.showForm( this, cardReaderShowFormListener, form );
    }

    @Override
    public void updateKeys( ECLCardReaderUpdateKeysListener updateKeysListener, List<ECLPublicKeyData> keysData, String emvKeyDate ) {
        this.stateMachine.updateKeys( this, keysData, emvKeyDate, updateKeysListener );
    }

    @Override
    public void calculateMacValue( ECLMacValueData.MacType macType, ECCSensitiveData macData, boolean isDataPreEncoded, ECLCardReaderCalculateMacValueListener macValueListener ) {
        this.stateMachine.calculateMacValue( this, macType, macData, isDataPreEncoded, macValueListener );
    }

    @Override
    public void validateMacValue( ECLMacValueData.MacType macType, ECCSensitiveData macData, boolean isDataPreEncoded, ECCSensitiveData originalMacValue, ECLCardReaderValidateMacValueListener listener ) {
        this.stateMachine.validateMacValue( this, macType, macData, isDataPreEncoded, originalMacValue, listener );
    }

    @Override
    public void loadSessionKeys( List<ECLSessionKey> sessionKeys, ECLCardReaderLoadSessionKeysListener listener ) { this.stateMachine.loadSessionKeys( this, sessionKeys, listener ); }

    @Override
    public void setDailyRebootTime( ECLTime time, ECLCardReaderSetDailyRebootTimeListener listener ) { this.stateMachine.setDailyRebootTime( this, time, listener ); }

    @Override
    public void getDailyRebootTime( ECLCardReaderGetDailyRebootTimeListener listener ) {
        // Answered from the impl without the state machine; on an unsecured connection the impl is
        // not queried and the listener gets the shared error.
        if ( this.isConnectionSecured() ) {
        listener.cardReaderGetDailyRebootTimeSuccess(this, this.getImpl().getDailyRebootTime() );
    } else {
        listener.cardReaderGetDailyRebootTimeError( this, unsecuredChannelError);
        }
    }

    public ECLLanguageInformation setLanguage(ECLLanguageInformation language) {
        return this.getImpl().setCurrentLanguage(language);
    }

    public ECLLanguageInformation resetLanguage() {
        return this.getImpl().resetCurrentLanguage();
    }

    public void releaseLanguage() {
        (new Thread(() -> {
            CardReader.this.getImpl().currentLanguageNotNeededAnymore();
        })).start();
    }

    ECLCardReaderTransactionInterface getActiveTransaction() {
        return this.activeTransaction;
    }

    synchronized void setActiveTransaction(ECLCardReaderTransactionInterface transactionInterface) {
        commerceLogger.debug(transactionInterface != null ? "set active txn" : "set active txn to null");
        this.activeTransaction = transactionInterface;
        this.transactionStarted = false;
        // a cancel requested before the transaction was known is carried out now
        if (this.cancelPending) {
            // The lock is reentrant, so this synchronized call runs inside the current one.
            // Because transactionStarted is already cleared, a deferred cancel with a null
            // transaction only logs that there is nothing to cancel and is then dropped.
            this.cancelActiveTransaction(false);
            this.cancelPending = false;
        }
    }

    @Override
    public boolean isConnectedAndInitialized() {
        // Delegates to the state machine; the connected, connecting, disconnected and
        // disconnecting states each return false from isValid.
        return this.stateMachine.isCurrentStateValid();
    }

    @Override
    public void getAttributesForInitializedCardReader( boolean reconnectCardReaderIfNeeded, boolean versionInfoOnly, ECLCardReaderGetAttributesForInitializedCardReaderListener listener ) {
        // A null result from the impl is reported as a fresh ECLCardReaderError; an unsecured
        // connection gets the shared error without querying the impl.
        if ( this.isConnectionSecured() ) {
        ECLCardReaderAttributes cardReaderAttributes = null;
        cardReaderAttributes = this.getImpl().getAttributesForInitializedCardReader( reconnectCardReaderIfNeeded, versionInfoOnly);
        if ( null != cardReaderAttributes ) {
            listener.cardReaderGetAttributesForInitializedCardReaderSuccess(this, cardReaderAttributes );
        } else {
            ECLCommerceError error = new ECLCommerceError( ECLCommerceError.Codes.ECLCardReaderError );
            listener.cardReaderGetAttributesForInitializedCardReaderError(this, error );
        }
    } else {
        listener.cardReaderGetAttributesForInitializedCardReaderError( this, unsecuredChannelError);
        }
    }

    @Override
    public boolean isUpToDate() throws ECLCommerceException {
        return this.getImpl().isUpToDate();
    }

    @Override
    public String getName() {
        // Name and serial number come straight from the impl field, the same object getImpl
        // returns.
        return this.cardReaderImpl.getName();
    }

    @Override
    public String getSerialNumber() {
        return this.cardReaderImpl.getSerialNumber();
    }

    @Override
    public boolean isNameEqual( String name ) {
        // The comparison is case-insensitive and is called on the argument, so a null name throws
        // NullPointerException.
        return name.equalsIgnoreCase( this.getName() );
    }

    /**
     * Gives state handlers access to the impl; they receive this reader in the state machine's
     * calls.
     */
    CardReaderImplInterface getImpl() {
        return this.cardReaderImpl;
    }

    @Override
    public boolean isCapableOfPairing() {
        return this.getImpl().isCapableOfPairing();
    }

    @Override
    public void pair( ECLDevicePairingListener listener ) {
        // Pairing goes through the state machine with the caller's listener; the listener stored
        // by addDevicePairingListener is not used here.
        this.stateMachine.pairCardReader( this, listener );
    }

    @Override
    public void addDevicePairingListener( ECLDevicePairingListener listener ) {
        // Each call replaces the stored listener, wrapping it together with this reader's
        // dispatcher; getPairingListener returns the wrapper.
        this.pairingListener = new DevicePairingListenerDispatcher( listener, this.dispatcher );
    }

    public ECLDevicePairingListener getPairingListener() {
        return this.pairingListener;
    }

    void setProduction( boolean production ) {
        this.getImpl().setIsProduction( production );
    }

    @Override
    public void deviceWillBeReleased() {
        this.getImpl().deviceWillBeReleased();
    }

    @Override
    public void addStatusListener( ECLDeviceStatusListener listener ) {
        this.stateMachine.addDeviceStatusListener(listener);
    }

    @Override
    public void removeStatusListener( ECLDeviceStatusListener listener ) {
        this.stateMachine.removeDeviceStatusListener(listener);
    }

    @Override
    public void refreshStatus() {
        this.stateMachine.refreshDeviceStatus( this );
    }

    @Override
    public void setSignatureVerification( boolean signatureVerified ) {
        this.getImpl().setSignatureVerification( signatureVerified );
    }

    public void clearSessionKeys() {
        this.getImpl().clearSessionKeys();
    }
}

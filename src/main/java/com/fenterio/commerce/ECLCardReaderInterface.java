/*
 * Declares what a caller can do with one card reader: connect, update, reset or reboot it, run a
 * card transaction, and run single operations outside a transaction. Connection events go to
 * ECLCardReaderListener objects registered with addConnectionListener, and every other operation
 * takes its own listener. A transaction starts with startTransaction. The listener's request
 * callbacks have matching ...ForTransaction methods here that take the same types back, together
 * with the ECLCardReaderTransactionInterface that names the transaction.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLPaymentType;
import com.fenterio.commerce.datatype.ECLTime;

import java.util.EnumSet;
import java.util.List;

/**
 * A card reader: connection, updates, card transactions and on-demand operations (card data, PIN,
 * signature, amount confirmation, forms, MAC values, session keys, daily reboot time).
 */
public interface ECLCardReaderInterface extends ECLDeviceInterface {

    /**
     * Predefined screens a card reader can show.
     */
    enum Form {
        /**
         * Each constant can be passed to showForm, and ECLCardReaderShowFormListener reports the
         * same Form back on success or on error.
         */
        PROCESSING,
        THANK_YOU,
        WAIT,
        APPROVED,
        CANCELED,
        DECLINED
    }

    /**
     * Why a card read is started again within the same transaction.
     */
    enum RestartCardReadReason {
        /**
         * Passed to restartCardRead together with the running transaction and its listener.
         */
        SURCHARGE_CONFIRMATION_IN_POS_CHANGE_CARD
    }

    String getName();

    String getSerialNumber();

    /**
     * Lets a caller test an ECCError from this reader, such as one given to
     * cardReaderConnectionOrInitializationError.
     */
    boolean indicatesCannotConnect(ECCError error);

    boolean isBeingUpdated();

    boolean isConnectionSecured();

    boolean isConnectedAndInitialized();

    /**
     * The only state query here that is declared to throw ECLCommerceException.
     */
    boolean isUpToDate() throws ECLCommerceException;

    /**
     * A registered listener receives connection, initialization, update, reboot, reset and
     * disconnection callbacks until it is removed with removeConnectionListener.
     */
    void addConnectionListener(ECLCardReaderListener cardReaderListener);

    void removeConnectionListener(ECLCardReaderListener cardReaderListener);

    void connectAndInitialize(boolean updateIfNecessary);

    void disconnect();

    void update(boolean force);

    void reset();

    void reboot();

    void setSignatureVerification(boolean signatureVerified);

    /**
     * The listener's cardReaderTransactionStarted hands out the ECLCardReaderTransactionInterface
     * that the methods below take to name the transaction.
     */
    void startTransaction(ECLCardReaderTransactionListener cardReaderTransactionListener, ECLCardReaderTransactionDetails transactionDetails);

    void stopTransactionDueToError(ECLCardReaderTransactionInterface transactionInterface, ECCError error);

    void cancelTransaction(ECLCardReaderTransactionInterface transactionInterface);

    /**
     * This method and the next six carry the caller's response for one transaction back to the
     * reader; their argument types match the listener's callbacks, so ECLExtraChargeLookupOutcome
     * answers cardReaderNeedsExtraChargeLookup.
     */
    void receivedExtraChargeLookupOutcomeForTransaction(ECLCardReaderTransactionInterface transactionInterface, ECLExtraChargeLookupOutcome extraChargeLookupOutcome);

    void receivedEmvOutcomeForTransaction(ECLCardReaderTransactionInterface transactionInterface, ECLEmvCardTransactionOutcome emvCardTransactionOutcome);

    void receivedMagStripeOutcomeForTransaction(ECLCardReaderTransactionInterface transactionInterface, ECLCardTransactionOutcome magStripeOutcome);

    void applicationSelectedForTransaction(ECLCardReaderTransactionInterface transactionInterface, ECLEmvApplication emvApplication);

    void paymentTypeSelectedForTransaction(ECLCardReaderTransactionInterface transactionInterface, ECLPaymentType paymentType);

    void accountTypeSelectedForTransaction(ECLCardReaderTransactionInterface transactionInterface, ECLAccountType accountType);

    /**
     * Answers cardReaderConfigurationNeedsSessionKeys with keys of the requested ECLSessionKeyType
     * values.
     */
    void retrievedAccountSessionKeysForTransaction(ECLCardReaderTransactionInterface transactionInterface, List<ECLSessionKey> sessionKeys);

    void restartCardRead(RestartCardReadReason restartCardReadReason, ECLCardReaderTransactionListener cardReaderTransactionListener, ECLCardReaderTransactionInterface transactionInterface);

    /**
     * cardEntries names the entry types to read. Data arrives on the listener as
     * ECLMagStripeOnlyData for a swipe or ECLEmvCardData for an EMV read.
     */
    void retrieveCardData(ECLCardReaderRetrieveCardDataListener listener, EnumSet<ECLCardEntryType> cardEntries);

    void cancelRetrieveCardData(ECLCardReaderCancelRetrieveCardDataListener listener);

    void retrievePin(ECLCardReaderRetrievePinListener listener, ECLMagStripeCardData cardData);

    void retrieveSignature(ECLCardReaderRetrieveSignatureListener listener);

    /**
     * The result the listener receives returns the amount and transaction type together with the
     * cardholder's answer.
     */
    void confirmAmount(ECLCardReaderConfirmAmountListener listener, ECLMoney amount, ECLTransactionType transactionType, boolean resetCardReader);

    void showForm(ECLCardReaderShowFormListener listener, Form form);

    void updateKeys(ECLCardReaderUpdateKeysListener listener, List<ECLPublicKeyData> keysData, String emvKeyDate);

    /**
     * isDataPreEncoded states whether macData is already encoded, and the listener receives the
     * result as ECLMacValueData.
     */
    void calculateMacValue(ECLMacValueData.MacType macType, ECCSensitiveData macData, boolean isDataPreEncoded, ECLCardReaderCalculateMacValueListener listener);

    /**
     * macData is checked against originalMacValue, and the listener receives a boolean verdict.
     */
    void validateMacValue(ECLMacValueData.MacType macType, ECCSensitiveData macData, boolean isDataPreEncoded, ECCSensitiveData originalMacValue, ECLCardReaderValidateMacValueListener listener);

    /**
     * Takes the list type that ECLAccountInterface.retrieveAccountSessionKeys delivers.
     */
    void loadSessionKeys(List<ECLSessionKey> sessionKeys, ECLCardReaderLoadSessionKeysListener listener);

    void setDailyRebootTime(ECLTime time, ECLCardReaderSetDailyRebootTimeListener listener);

    void getDailyRebootTime(ECLCardReaderGetDailyRebootTimeListener listener);

    /**
     * versionInfoOnly and reconnectCardReaderIfNeeded are flags, and the attributes arrive on the
     * listener.
     */
    void getAttributesForInitializedCardReader(boolean reconnectCardReaderIfNeeded, boolean versionInfoOnly, ECLCardReaderGetAttributesForInitializedCardReaderListener listener);
}

/*
 * Declares what each state of the card reader state machine must answer. Every request arrives
 * with the CardReader the state acts on and the listener for that request. Transactions are
 * identified by the public ECLCardReaderTransactionInterface, where the driver interface uses
 * CardReaderTransaction. States override the calls they handle: the two disconnected
 * waiting-on-response states report isValid as false, complete a late outcome directly through the
 * listener, and fail the transaction on transactionError.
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
 * A state of the CardReaderStateMachine. The machine forwards each request to its current state,
 * which either hands it to the card reader implementation or refuses it through the listener.
 * CardReaderState is the base of all states.
 */
interface CardReaderState2 {

    /**
     * @return true while the reader's configuration or keys are being updated
     */
    boolean isUpdating();

    /**
     * @return true while the reader is connected and initialized
     */
    boolean isValid();

    void initialize(CardReader cardReader, StateMachineStateListener listener);

    void connect(CardReader cardReader, StateMachineStateListener listener);

    /**
     * Reacts to a disconnect that has already happened and reports to a DisconnectedStateListener,
     * whereas disconnect is a request and reports to a StateMachineStateListener.
     */
    void handleDisconnect(CardReader cardReader, CardReaderStateMachine.DisconnectedStateListener listener);

    void disconnect(CardReader cardReader, StateMachineStateListener listener);

    /**
     * The end of an update is reported to the application's ECLCardReaderListener rather than to a
     * state machine listener.
     */
    void updateCompleted(CardReader cardReader, ECLCardReaderListener listener);

    void updateFailed(CardReader cardReader, ECLCardReaderListener listener, ECCError error);

    void update(CardReader cardReader, CardReaderStateMachine.UpdateListener listener, boolean forceUpdate);

    void pair(CardReader cardReader, StateMachineStateListener pairingListener);

    void reset(CardReader cardReader, StateMachineStateListener resetListener);

    void reboot(CardReader cardReader, StateMachineStateListener rebootListener);

    /**
     * The only transaction call that takes ECLCardReaderTransactionDetails; the others receive the
     * transaction it created.
     */
    void startTransaction(CardReader cardReader,
                          StateMachineTransactionStateListener startTransactionListener,
                          ECLCardReaderTransactionDetails details);

    /**
     * In the disconnected waiting-on-response states this fails the transaction at once through
     * listener.transactionFailed.
     */
    void transactionError(CardReader cardReader,
                          ECLCardReaderTransactionInterface transaction,
                          ECCError error,
                          StateMachineTransactionStateListener listener);

    void submitExtraChargeLookupOutcome(CardReader cardReader,
                                        ECLCardReaderTransactionInterface transaction,
                                        ECLExtraChargeLookupOutcome outcome,
                                        StateMachineTransactionStateListener listener);

    /**
     * In the disconnected EMV state the outcome takes the listener's error, an approved outcome is
     * reversed when the details allow reversal, and the transaction completes without the reader.
     */
    void submitEmvTransactionOutcome(CardReader cardReader,
                                     ECLCardReaderTransactionInterface transaction,
                                     ECLEmvCardTransactionOutcome outcome,
                                     StateMachineTransactionStateListener listener);

    /**
     * In the disconnected mag-stripe state the outcome is passed straight to
     * listener.transactionCompleted.
     */
    void submitMagStripeTransactionOutcome(CardReader cardReader,
                                           ECLCardReaderTransactionInterface transaction,
                                           ECLCardTransactionOutcome outcome,
                                           StateMachineTransactionStateListener listener);

    void selectEmvApplication(CardReader cardReader,
                              ECLCardReaderTransactionInterface transaction,
                              ECLEmvApplication emvApplication,
                              StateMachineTransactionStateListener listener);

    void selectPaymentType(CardReader cardReader,
                           ECLCardReaderTransactionInterface transaction,
                           ECLPaymentType paymentType,
                           StateMachineTransactionStateListener listener);

    void selectAccountType(CardReader cardReader,
                           ECLCardReaderTransactionInterface transaction,
                           ECLAccountType accountType,
                           StateMachineTransactionStateListener listener);

    /**
     * Session keys received within a transaction; loadSessionKeys further down takes keys outside
     * any transaction and reports to LoadSessionKeysStateListener.
     */
    void handleSessionKeys(CardReader cardReader,
                           ECLCardReaderTransactionInterface transaction,
                           List<ECLSessionKey> sessionKeys,
                           StateMachineTransactionStateListener listener);

    /**
     * canCancelTransaction takes the same reader, transaction and flag but no listener, so a
     * caller can ask before cancelling.
     */
    void cancelTransaction(CardReader cardReader,
                           ECLCardReaderTransactionInterface transaction,
                           StateMachineTransactionStateListener listener,
                           boolean cancelWithoutWaitingForResponse);

    /**
     * Takes no CardReader. In the disconnected EMV state it ignores the error and only calls
     * listener.failed().
     */
    void transactionFailed(ECCError error, CardReaderStateMachine.TransactionFailedListener listener);

    boolean canCancelTransaction(CardReader cardReader,
                                 ECLCardReaderTransactionInterface transaction,
                                 boolean cancelWithoutWaitingForResponse);

    void completeTransaction(CardReader cardReader,
                             ECLCardReaderTransactionInterface transaction,
                             ECLTransactionOutcome outcome,
                             CardReaderStateMachine.TransactionCompletedListener listener);

    /**
     * Its argument order differs from completeTransaction: the listener comes before the
     * transaction and outcome.
     */
    void confirmAuthorization(CardReader cardReader,
                              CardReaderStateMachine.TransactionAuthorizationListener listener,
                              ECLCardReaderTransactionInterface transaction,
                              ECLTransactionOutcome outcome);

    void retrieveCardData(CardReader cardReader,
                          CardReaderStateMachine.RetrieveCardDataStateListener listener,
                          EnumSet<ECLCardEntryType> cardEntries);

    void cancelRetrieveCardData(CardReader cardReader, CardReaderStateMachine.RetrieveCardDataStateListener listener);

    void retrievePin(CardReader cardReader,
                     CardReaderStateMachine.RetrievePinStateListener listener,
                     ECLMagStripeCardData swipeCardData);

    void retrieveSignature(CardReader cardReader, CardReaderStateMachine.RetrieveSignatureStateListener listener);

    void confirmAmount(CardReader cardReader,
                       CardReaderStateMachine.ConfirmAmountStateListener listener,
                       ECLMoney amount,
                       ECLTransactionType transactionType,
                       boolean resetCardReader);

    /**
     * isDataPreEncoded sits where CardReaderImplInterface.calculateMacValue has base64Encoded, and
     * here too the listener comes last.
     */
    void calculateMacValue(CardReader cardReader,
                           ECLMacValueData.MacType macType,
                           ECCSensitiveData macData,
                           boolean isDataPreEncoded,
                           CardReaderStateMachine.CalculateMacValueStateListener listener);

    void validateMacValue(CardReader cardReader,
                          ECLMacValueData.MacType macType,
                          ECCSensitiveData macData,
                          boolean isDataPreEncoded,
                          ECCSensitiveData originalMacValue,
                          CardReaderStateMachine.ValidateMacValueStateListener listener);

    void loadSessionKeys(CardReader cardReader,
                         List<ECLSessionKey> sessionKeys,
                         CardReaderStateMachine.LoadSessionKeysStateListener listener);

    void showForm(CardReader cardReader, StateMachineStateListener listener, ECLCardReaderInterface.Form form);

    void updateKeys(CardReader cardReader,
                    CardReaderStateMachine.UpdateKeysStateListener listener,
                    List<ECLPublicKeyData> keysData,
                    String emvKeyDate);

    /**
     * Reports to the same DeviceStatusStateListener that the driver's refreshStatus takes.
     */
    void refreshDeviceStatus(CardReader cardReader, CardReaderStateMachine.DeviceStatusStateListener listener);

    /**
     * Takes the reboot time before the listener, matching the driver's setDailyRebootTime.
     */
    void setDailyRebootTime(CardReader cardReader, ECLTime time, StateMachineStateListener listener);
}

/*
 * Implements every member of CardReaderImplInterface with no behaviour: each void method has an
 * empty body and each value method returns null or false. A class that extends it can override
 * only the members it needs and inherits these defaults for the rest. None of the methods calls
 * the listener it is given, so a caller waiting for a state-machine callback receives none from
 * here. Callers receive null for the name, serial number, connection reason, reader attributes,
 * reboot time and language information.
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

class CardReaderImplInterfaceDefaultImplementation implements CardReaderImplInterface
{

    @Override
    public String getName()
    {
        // No name is available by default, so null is returned.
        return null;
    }

    @Override
    public String getSerialNumber()
    {
        return null;
    }

    @Override
    public boolean indicatesCannotConnect(ECCError error)
    {
        // Returning false means no error is treated as a cannot-connect indication.
        return false;
    }

    @Override
    public boolean supportStatusDuringCardRead()
    {
        // Status reporting during a card read is reported as unsupported.
        return false;
    }

    @Override
    public ECLDeviceConnectionChangeReason getConnectedReason()
    {
        return null;
    }

    /**
     * Updating while disconnected is reported as not possible.
     */
    @Override
    public boolean canUpdateWhileDisconnected()
    {
        return false;
    }

    @Override
    public ECLCardReaderAttributes getAttributesForInitializedCardReader(boolean reconnectCardReaderIfNeeded, boolean versionInfoOnly)
    {
        // Both flags are ignored and no attributes are produced, even for an initialized reader.
        return null;
    }

    @Override
    public boolean isUpToDate() throws ECLCommerceException
    {
        // Returns false without ever throwing the declared ECLCommerceException.
        return false;
    }

    @Override
    public boolean isConnectionSecured()
    {
        // The connection is reported as not secured.
        return false;
    }

    /**
     * Listeners are not stored, so removeDisconnectListener has nothing to remove and no
     * disconnect notification is ever sent.
     */
    @Override
    public void addDisconnectListener(DisconnectListener listener)
    {
    }

    @Override
    public void removeDisconnectListener(DisconnectListener listener)
    {
    }

    /**
     * Connect, initialize, disconnect, reset and reboot below do no work and never call the
     * listener back.
     */
    @Override
    public void connect(StateMachineStateListener listener)
    {
    }

    @Override
    public void initialize(StateMachineStateListener listener)
    {
    }

    @Override
    public void disconnect(StateMachineStateListener listener)
    {
    }

    /**
     * The forceUpdate flag has no effect, and no update runs.
     */
    @Override
    public void update(CardReaderStateMachine.UpdateListener listener, boolean forceUpdate)
    {
    }

    @Override
    public void reset(StateMachineStateListener listener)
    {
    }

    @Override
    public void reboot(StateMachineStateListener listener)
    {
    }

    /**
     * Starting a transaction sends nothing to a reader and reports no progress to the listener.
     */
    @Override
    public void startTransaction(CardReader cardReader, StateMachineTransactionStateListener listener, ECLCardReaderTransactionDetails details)
    {
    }

    /**
     * The handle methods from here to the account-type selection error receive outcomes,
     * selections and errors forwarded by the transaction states, and each one discards them.
     */
    @Override
    public void handleExtraChargeLookupOutcome(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECLExtraChargeLookupOutcome response)
    {
    }

    @Override
    public void handleErrorBeforeInteraction(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECCError error)
    {
    }

    @Override
    public void handleEmvTransactionOutcome(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECLEmvCardTransactionOutcome response)
    {
    }

    @Override
    public void handleEmvTransactionOutcomeError(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECCError error)
    {
    }

    /**
     * Transport communication failures routed here by the waiting states are discarded like any
     * other error.
     */
    @Override
    public void handleEmvTransactionTransportCommunicationError(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECCError error)
    {
    }

    @Override
    public void handleMagStripeTransactionOutcome(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECLCardTransactionOutcome response)
    {
    }

    @Override
    public void handleMagStripeTransactionOutcomeError(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECCError error)
    {
    }

    @Override
    public void handleEmvApplicationSelection(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECLEmvApplication application)
    {
    }

    @Override
    public void handleEmvApplicationSelectionError(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECCError error)
    {
    }

    @Override
    public void handlePaymentTypeSelection(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECLPaymentType paymentType)
    {
    }

    @Override
    public void handlePaymentTypeSelectionError(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECCError error)
    {
    }

    @Override
    public void handleAccountTypeSelection(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECLAccountType accountType)
    {
    }

    @Override
    public void handleAccountTypeSelectionError(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECCError error)
    {
    }

    /**
     * The cancel methods down to cancelEmvApplicationSelection ignore their arguments, including
     * any cancelWithoutWaitingForResponse flag.
     */
    @Override
    public void cancelTransactionWaitingForStartOnCardReader(StateMachineTransactionStateListener listener, CardReaderTransaction transaction)
    {
    }

    @Override
    public void cancelTransactionWaitingOnBinLookupOutcome(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, boolean cancelWithoutWaitingForResponse)
    {
    }

    @Override
    public void cancelTransactionWaitingOnEmvOutcome(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, boolean cancelWithoutWaitingForResponse)
    {
    }

    @Override
    public void cancelTransactionWaitingOnMagStripeOutcome(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, boolean cancelWithoutWaitingForResponse)
    {
    }

    /**
     * False reports that a transaction waiting on a magnetic-stripe outcome cannot be cancelled,
     * whatever the flag.
     */
    @Override
    public boolean canCancelTransactionWaitingOnMagStripeOutcome(CardReaderTransaction transaction, boolean cancelWithoutWaitingForResponse)
    {
        return false;
    }

    @Override
    public void cancelTransactionAfterEmvAuthorization(StateMachineTransactionStateListener listener, CardReaderTransaction transaction)
    {
    }

    /**
     * The outcome passed in by the error-while-waiting state, possibly already reversed, is not
     * used.
     */
    @Override
    public void cancelTransactionAfterEmvAuthorizationWithOutcome(StateMachineTransactionStateListener listener, CardReaderTransaction transaction, ECLTransactionOutcome outcome)
    {
    }

    @Override
    public void cancelEmvApplicationSelection(StateMachineTransactionStateListener listener, CardReaderTransaction transaction)
    {
    }

    /**
     * No card data is read for any of the requested entry modes.
     */
    @Override
    public void retrieveCardData(CardReaderStateMachine.RetrieveCardDataStateListener listener, EnumSet<ECLCardEntryType> requestedCardEntryModes)
    {
    }

    @Override
    public void cancelRetrieveCardData(CardReaderStateMachine.RetrieveCardDataStateListener listener)
    {
    }

    /**
     * No PIN is collected, and the magnetic-stripe data is not read.
     */
    @Override
    public void retrievePin(CardReaderStateMachine.RetrievePinStateListener listener, ECLMagStripeCardData magStripeCardData)
    {
    }

    @Override
    public void retrieveSignature(CardReaderStateMachine.RetrieveSignatureStateListener listener)
    {
    }

    /**
     * The amount is not shown for confirmation, and the reader is not reset, whatever
     * resetCardReader says.
     */
    @Override
    public void confirmAmount(CardReaderStateMachine.ConfirmAmountStateListener listener, ECLMoney amount, ECLTransactionType transactionType, boolean resetCardReader)
    {
    }

    @Override
    public void showForm(StateMachineStateListener listener, ECLCardReaderInterface.Form form)
    {
    }

    /**
     * Public keys and the key date are not stored.
     */
    @Override
    public void updateKeys(CardReaderStateMachine.UpdateKeysStateListener listener, List<ECLPublicKeyData> publicKeysData, String emvKeyDate)
    {
    }

    /**
     * No MAC is calculated or validated here or in validateMacValue; the sensitive data, MAC type
     * and base64Encoded flag are unused.
     */
    @Override
    public void calculateMacValue(ECLMacValueData.MacType macType, ECCSensitiveData data, boolean base64Encoded, CardReaderStateMachine.CalculateMacValueStateListener listener)
    {
    }

    @Override
    public void validateMacValue(ECLMacValueData.MacType macType, ECCSensitiveData data, boolean base64Encoded, ECCSensitiveData originalMac, CardReaderStateMachine.ValidateMacValueStateListener listener)
    {
    }

    /**
     * Session keys are neither loaded here nor cleared by clearSessionKeys.
     */
    @Override
    public void loadSessionKeys(List<ECLSessionKey> sessionKeys, CardReaderStateMachine.LoadSessionKeysStateListener listener)
    {
    }

    /**
     * The reboot time is not kept, so getDailyRebootTime returns null even after a call here.
     */
    @Override
    public void setDailyRebootTime(ECLTime rebootTime, StateMachineStateListener listener)
    {
    }

    @Override
    public ECLTime getDailyRebootTime()
    {
        return null;
    }

    /**
     * Pairing is reported as unsupported, and pair does nothing.
     */
    @Override
    public boolean isCapableOfPairing()
    {
        return false;
    }

    @Override
    public void pair(StateMachineStateListener listener)
    {
    }

    @Override
    public void setIsProduction(boolean isProduction)
    {
    }

    @Override
    public void deviceWillBeReleased()
    {
    }

    @Override
    public void refreshStatus(CardReaderStateMachine.DeviceStatusStateListener listener)
    {
    }

    /**
     * The given language is not applied, and null is returned instead of language information.
     */
    @Override
    public ECLLanguageInformation setCurrentLanguage(ECLLanguageInformation languageInformation)
    {
        return null;
    }

    @Override
    public ECLLanguageInformation resetCurrentLanguage()
    {
        return null;
    }

    @Override
    public void currentLanguageNotNeededAnymore()
    {
    }

    @Override
    public void clearSessionKeys()
    {
    }

    /**
     * A card-read restart is not performed for any reason value, and the transaction is left
     * unchanged.
     */
    @Override
    public void restartCardRead(ECLCardReaderInterface.RestartCardReadReason reason, StateMachineTransactionStateListener listener, CardReaderTransaction transaction)
    {
    }

    /**
     * The verification result is discarded.
     */
    @Override
    public void setSignatureVerification(boolean signatureVerified)
    {
    }

}

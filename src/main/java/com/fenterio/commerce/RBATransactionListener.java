/*
 * Defines the callbacks through which the commerce layer receives transaction-time results from an
 * Ingenico card reader. Every callback has an empty body except onError, so a subclass overrides
 * only the events it handles and must implement onError. Most operations come as a pair, one
 * callback carrying the result data and one carrying an ECLCommerceError.
 */
package com.fenterio.commerce;

import com.fenterio.terminal.ingenico.IngenicoCardData;

import java.util.Map;

/**
 * Unoverridden callbacks silently discard their event, so a subclass that misses an override gets
 * no signal.
 */
abstract class RBATransactionListener
{
    /**
     * The card data arrives together with the serial number of the reporting device and the
     * transaction number.
     */
    public void onAuthorizationRequest(String deviceSerialNumber,
                                       String transactionNumber,
                                       IngenicoCardData cardData)
    {
    }

    /**
     * The EMV request arrives only as a string-to-string map of TLV entries, with no card data
     * object.
     */
    public void onEmvAuthorizationRequest(Map<String, String> tlv)
    {
    }

    public void onCardReadDataAvailable(IngenicoCardData cardData)
    {
    }

    public void onCardReadFailure(ECLCommerceError ECLCommerceError)
    {
    }

    public void onPinEntryDataAvailable(ECLCardReaderPin cardReaderPIN)
    {
    }

    public void onPinEntryFailure(ECLCommerceError ECLCommerceError)
    {
    }

    public void onSignatureCaptureDataAvailable(ECLSignatureData signatureData)
    {
    }

    public void onSignatureCaptureFailure(ECLCommerceError ECLCommerceError)
    {
    }

    /**
     * Only a boolean result is passed; a failure to get it arrives separately through
     * onConfirmAmountFailure.
     */
    public void onConfirmAmount(boolean isAccepted)
    {
    }

    public void onConfirmAmountFailure(ECLCommerceError ECLCommerceError)
    {
    }
    
    public void onRebootDeviceStarting()
    {
    }
    
    public void onRebootDeviceFailure(ECLCommerceError ECLCommerceError)
    {
    }
    
    public void onResetDeviceStateSuccess()
    {
    }

    public void onResetDeviceStateFailure(ECLCommerceError ECLCommerceError)
    {
    }

    public void onFormShown(ECLCardReaderInterface.Form form)
    {
    }

    public void onShowFormError(ECLCardReaderInterface.Form form, ECLCommerceError ECLCommerceError)
    {
    }

    public void onKeysUpdateCompleted(ECLCardReaderKeysResult result)
    {
    }

    public void onKeysUpdateFailure(ECLCommerceError ECLCommerceError)
    {
    }

    /**
     * The body is on one line but, like the others, does nothing by default.
     */
    public void onDeviceStatusCompleted(CardReaderDeviceStatus connectionStatusResult) { }

    public void onDeviceStatusFailure(ECLCommerceError ECLCommerceError)
    {
    }

    public void onCalculateMacValueCompleted(ECLMacValueData macValueData)
    {
    }

    public void onCalculateMacValueFailure(ECLCommerceError ECLCommerceError)
    {
    }

    /**
     * A result of false means the comparison ran and the values differed; a failure to validate
     * arrives through onValidateMacValueFailure.
     */
    public void onValidateMacValueCompleted(boolean macMatches)
    {
    }

    public void onValidateMacValueFailure(ECLCommerceError ECLCommerceError)
    {
    }

    public void onLoadSessionKeysCompleted()
    {
    }

    public void onLoadSessionKeysFailure(ECLCommerceError ECLCommerceError)
    {
    }

    /**
     * The flag tells the listener whether the reboot happens immediately.
     */
    public void onSetDailyRebootTimeCompleted(boolean rebootingNow)
    {
    }

    public void onSetDailyRebootTimeFailure(ECLCommerceError ECLCommerceError)
    {
    }

    /**
     * The only abstract callback, so every concrete subclass has to handle general errors.
     */
    public abstract void onError(ECLCommerceError ECLCommerceError);
}

/*
 * Base class for transaction-level callbacks from the card reader, covering card reads, PIN entry,
 * signature capture, amount confirmation, reboot and reset, forms, key updates and device status.
 * Every callback except onError has an empty body, so a subclass overrides only the events it
 * cares about. It must implement onError.
 */
package com.fenterio.commerce;

import com.fenterio.terminal.roam.RuaWrapperStatus;
import com.fenterio.terminal.roam.dto.RuaCardData;

import java.util.Map;

/**
 * Package-private, so subclasses and callers live in this package; instances exist only through a
 * subclass.
 */
abstract class RuaTransactionListener {
    public void onAuthorizationRequest(String invoiceNumber, String processData, RuaCardData ruaCardData) {
    }

    public void onEmvAuthorizationRequest(Map<String, String> tagValuePairs) {
    }

    public void onCardReadDataAvailable(RuaCardData ruaCardData) {
    }

    public void onCardReadFailure(ECLCommerceError error) {
    }

    public void onCancelCardReadCompleted() {
    }

    public void onCancelCardReadFailed(ECLCommerceError error) {
    }

    public void onPinEntryDataAvailable(ECLCardReaderPin pin) {
    }

    public void onPinEntryFailure(ECLCommerceError error) {
    }

    public void onSignatureCaptureDataAvailable(ECLSignatureData signatureData) {
    }

    public void onSignatureCaptureFailure(ECLCommerceError error) {
    }

    /**
     * Receives the result of an amount confirmation; failures arrive separately through
     * onConfirmAmountFailure.
     */
    public void onConfirmAmount(boolean confirmed) {
    }

    public void onConfirmAmountFailure(ECLCommerceError error) {
    }

    public void onRebootDeviceStarting() {
    }

    public void onRebootDeviceFailure(ECLCommerceError error) {
    }

    public void onResetDeviceStateSuccess() {
    }

    public void onResetDeviceStateFailure(ECLCommerceError error) {
    }

    public void onFormShown(ECLCardReaderInterface.Form formShown) {
    }

    public void onShowFormError(ECLCardReaderInterface.Form formShown, ECLCommerceError error) {
    }

    public void onEmvCapkUpdateCompleted(ECLCardReaderKeysResult keysResult) {
    }

    public void onEmvCapkUpdateFailure(ECLCommerceError error) {
    }

    public void onDeviceStatusCompleted(CardReaderDeviceStatus cardReaderDeviceStatus) {
    }

    public void onDeviceStatusFailure(ECLCommerceError error) {
    }

    public void onStatusUpdate(RuaWrapperStatus ruaWrapperStatus) {
    }

    /**
     * The only abstract callback: every concrete listener must handle general errors, while
     * ignoring all other events is allowed.
     */
    public abstract void onError(ECLCommerceError error);
}

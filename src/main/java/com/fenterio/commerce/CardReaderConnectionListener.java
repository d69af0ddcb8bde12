/*
 * Adapts the card reader's full listener interface to two abstract callbacks, onCardReaderReady
 * and onCardReaderLost, for subclasses to implement. attachCardReader registers this object with a
 * new reader, after unregistering it from any previous one, so only one reader reports here at a
 * time. When a reader finishes initializing, an optional serial-number listener gets a non-empty
 * serial before onCardReaderReady runs. A connection or initialization error and a disconnect both
 * end in onCardReaderLost, and every other reader event is ignored.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLDeviceConnectionChangeReason;

abstract class CardReaderConnectionListener implements ECLCardReaderListener {
    /**
     * Called when the card reader has been initialized.
     * @param cardReader the initialized card reader
     */
    public abstract void onCardReaderReady(ECLDeviceInterface cardReader);

    /**
     * Called when the card reader is lost.
     */
    public abstract void onCardReaderLost();

    /**
     * The reader this listener is registered with. It is null until attachCardReader is given a
     * card reader, and null again after detachCardReader.
     */
    private ECLCardReaderInterface cardReader;
    private ECLCardReaderSerialNumberListener serialNumberListener;

    void attachCardReader(ECLDeviceInterface cardReader) {
        // A device that is not an ECLCardReaderInterface is ignored, and any current registration
        // stays as it is.
        if (cardReader instanceof ECLCardReaderInterface) {
            // Detach the previous card reader
            detachCardReader();
            this.cardReader = (ECLCardReaderInterface)cardReader;
            this.cardReader.addConnectionListener(this);
        }
    }

    private void detachCardReader() {
        if (cardReader != null) {
            // The listener is unregistered before the field is cleared, so the old reader stops
            // calling back into this object. Nothing happens when no reader is attached.
            cardReader.removeConnectionListener(this);
            cardReader = null;
        }
    }

    void setSerialNumberListener(ECLCardReaderSerialNumberListener listener) {
        // This may be null, in which case cardReaderInitialized skips serial reporting.
        this.serialNumberListener = listener;
    }

    @Override
    public void cardReaderConnectedAndWillInitialize(ECLCardReaderInterface cardReader) {

    }

    @Override
    public void cardReaderInitialized(ECLCardReaderInterface cardReader, ECLDeviceConnectionChangeReason connectedReason) {
        // The serial is sent before onCardReaderReady, so the serial listener always sees it
        // first. A null or empty serial is not forwarded, but the ready callback still runs.
        if (serialNumberListener != null) {
            String serialNumber = cardReader.getSerialNumber();
            if ((serialNumber != null) && !serialNumber.isEmpty()) {
                serialNumberListener.cardReaderSerialNumber(serialNumber);
            }
        }
        onCardReaderReady(cardReader);
    }

    @Override
    public void cardReaderConnectionOrInitializationError(ECLCardReaderInterface cardReader, ECCError error) {
        // Errors and disconnects both go to onCardReaderLost, so subclasses cannot tell them
        // apart. The stored cardReader field is not cleared on either path.
        onCardReaderLost();
    }

    @Override
    public void cardReaderReconnect(ECLCardReaderInterface cardReader) {

    }

    @Override
    public void cardReaderWillUpdateConfiguration(ECLCardReaderInterface cardReader) {

    }

    @Override
    public void cardReaderUpdateSucceeded(ECLCardReaderInterface cardReader) {

    }

    @Override
    public void cardReaderUpdateError(ECLCardReaderInterface cardReader, ECCError error) {

    }

    @Override
    public void cardReaderWillReboot(ECLCardReaderInterface cardReader) {

    }

    @Override
    public void cardReaderShouldManuallyReboot(ECLCardReaderInterface cardReader, boolean didUpdate) {

    }

    @Override
    public void cardReaderRebootError(ECLCardReaderInterface cardReader, ECCError error) {

    }

    @Override
    public void cardReaderWillReset(ECLCardReaderInterface cardReader) {

    }

    @Override
    public void cardReaderDidReset(ECLCardReaderInterface cardReader) {

    }

    @Override
    public void cardReaderResetError(ECLCardReaderInterface cardReader, ECCError error) {

    }

    @Override
    public void cardReaderDisconnected(ECLCardReaderInterface cardReader, boolean isStillTransacting, ECLDeviceConnectionChangeReason reason) {
        onCardReaderLost();
    }

    @Override
    public void cardReaderProgress(ECLCardReaderInterface cardReader, ECLTransactionProgress progress) {

    }
}

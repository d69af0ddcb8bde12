/*
 * Callbacks that a card reader sends to each listener registered with addConnectionListener. Each
 * one names the reader first. Connection or initialization, update, reboot and reset each have
 * their own error callback carrying an ECCError. Initialization and disconnection carry an
 * ECLDeviceConnectionChangeReason.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLDeviceConnectionChangeReason;

/**
 * Receives the connection, update, reboot and reset events of a card reader.
 */
public interface ECLCardReaderListener {
    void cardReaderConnectedAndWillInitialize(ECLCardReaderInterface cardReader);

    void cardReaderInitialized(ECLCardReaderInterface cardReader, ECLDeviceConnectionChangeReason reason);

    void cardReaderConnectionOrInitializationError(ECLCardReaderInterface cardReader, ECCError error);

    void cardReaderReconnect(ECLCardReaderInterface cardReader);

    void cardReaderWillUpdateConfiguration(ECLCardReaderInterface cardReader);

    void cardReaderUpdateSucceeded(ECLCardReaderInterface cardReader);

    void cardReaderUpdateError(ECLCardReaderInterface cardReader, ECCError error);

    void cardReaderWillReboot(ECLCardReaderInterface cardReader);

    /**
     * The reader must be rebooted by hand; didUpdate tells whether an update was applied first.
     */
    void cardReaderShouldManuallyReboot(ECLCardReaderInterface cardReader, boolean didUpdate);

    void cardReaderRebootError(ECLCardReaderInterface cardReader, ECCError error);

    void cardReaderWillReset(ECLCardReaderInterface cardReader);

    void cardReaderDidReset(ECLCardReaderInterface cardReader);

    void cardReaderResetError(ECLCardReaderInterface cardReader, ECCError error);

    /**
     * isStillTransacting tells whether a transaction was running when the reader disconnected.
     */
    void cardReaderDisconnected(ECLCardReaderInterface cardReader, boolean isStillTransacting,
            ECLDeviceConnectionChangeReason reason);

    /**
     * The per-operation listeners declare the same progress callback with ECLTransactionProgress.
     */
    void cardReaderProgress(ECLCardReaderInterface cardReader, ECLTransactionProgress progress);
}

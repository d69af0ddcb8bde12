/*
 * Wraps a device pairing listener so that each pairing callback reaches it through the
 * dispatcher's postRunnable instead of a direct call. The success, failure and progress callbacks
 * are posted unconditionally. The LED pairing sequence is posted only when the wrapped listener
 * also implements the LED listener interface, and is otherwise logged as an error.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.logging.CommerceLogger;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DevicePairingListenerDispatcher implements ECLDeviceLedPairingListener {

    private static final Logger logger = LoggerFactory.getLogger(DevicePairingListenerDispatcher.class);
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);

    private ECLDevicePairingListener listener;
    private ECLDispatcher dispatcher;

    DevicePairingListenerDispatcher(ECLDevicePairingListener listener, ECLDispatcher dispatcher) {
        this.listener = listener;
        this.dispatcher = dispatcher;
    }

    @Override
    public void devicePairingSucceeded(ECLDeviceInterface device) {
        // The lambda captures the device reference now, and the listener receives that same
        // reference when the runnable is run.
        dispatcher.postRunnable(() -> listener.devicePairingSucceeded(device));
    }

    @Override
    public void devicePairingFailed(ECLDeviceInterface device, ECCError error) {
        dispatcher.postRunnable(() -> listener.devicePairingFailed(device, error));
    }

    @Override
    public void devicePairingProgress(ECLDeviceInterface device, ECLTransactionProgress progress) {
        dispatcher.postRunnable(() -> listener.devicePairingProgress(device, progress));
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void deviceLedPairingSequence(ECLDeviceInterface device, List ledSequence, ECLLedDevicePairingConfirmationInterface confirmationInterface) {
        // The type check runs at call time, before anything is posted. When it fails, nothing is
        // posted and the confirmation interface is never handed on, so nothing in this class
        // confirms the sequence.
        if (listener instanceof ECLDeviceLedPairingListener) {
            ECLDeviceLedPairingListener ledPairingListener = (ECLDeviceLedPairingListener) listener;
            dispatcher.postRunnable(() -> ledPairingListener.deviceLedPairingSequence(device, ledSequence, confirmationInterface));
        } else {
            commerceLogger.error("led pairing sequence confirmation needed, but no suitable interface was implemented");
        }
    }
}

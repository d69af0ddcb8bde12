/*
 * Broadcasts device connection, power and status-refresh events to all registered listeners,
 * posting one runnable per event to the ECLDispatcher. Registration skips duplicates by equals.
 * Unlike the card reader listeners dispatcher, the list is a plain ArrayList with no lock, and
 * each runnable iterates the live list rather than a snapshot.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

import java.util.ArrayList;
import java.util.List;

// Collection of device status listeners
class DeviceStatusListenersDispatcher implements ECLDeviceStatusListener {

    ECLDispatcher dispatcher;
    /**
     * Every runnable iterates this list directly, so a listener that adds or removes a listener
     * from within its callback can make the ArrayList iterator throw
     * ConcurrentModificationException.
     */
    List<ECLDeviceStatusListener> listeners;

    DeviceStatusListenersDispatcher(ECLDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        listeners = new ArrayList<>();
    }

    /**
     * contains uses equals, so re-adding an equal listener is ignored, and that listener still
     * receives each event once.
     */
    void addListener(ECLDeviceStatusListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void removeListener(ECLDeviceStatusListener listener) {
        listeners.remove(listener);
    }

    // ECLDeviceStatusListener methods
    public void deviceConnectionStateChanged(final ECLDeviceInterface cardReaderinterface,
                                             final ECLDeviceConnectionState deviceConnectionState) {
        dispatcher.postRunnable(() -> {
            // The list is read when the runnable runs, so a listener added after the event was
            // reported but before it runs is included.
            for (ECLDeviceStatusListener listener : listeners) {
                listener.deviceConnectionStateChanged(cardReaderinterface, deviceConnectionState);
            }
        });
    }

    public void devicePowerStateChanged(final ECLDeviceInterface cardReaderinterface,
                                        final ECLDevicePowerState devicePowerState) {
        dispatcher.postRunnable(() -> {
            for (ECLDeviceStatusListener listener : listeners) {
                listener.devicePowerStateChanged(cardReaderinterface, devicePowerState);
            }
        });
    }

    public void refreshStatusDidFail(final ECLDeviceInterface cardReaderinterface,
                                     final List<ECCError> errors) {
        dispatcher.postRunnable(() -> {
            for (ECLDeviceStatusListener listener : listeners) {
                listener.refreshStatusDidFail(cardReaderinterface, errors);
            }
        });
    }

    public void refreshStatusDidComplete() {
        dispatcher.postRunnable(() -> {
            for (ECLDeviceStatusListener listener : listeners) {
                listener.refreshStatusDidComplete();
            }
        });
    }

}

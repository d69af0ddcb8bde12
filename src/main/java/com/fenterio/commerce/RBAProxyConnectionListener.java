/*
 * Fans out connection events from the Ingenico wrapper to every registered RBAConnectionListener,
 * turning wrapper types into commerce types along the way. Registration and delivery can run on
 * different threads: the listener list is touched only while holding the lock, and each event is
 * delivered to a snapshot taken by getCopyOfConnectionListeners. Listener callbacks therefore run
 * without the lock held. A listener that registers or unregisters while an event is being
 * delivered only affects later events.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLDeviceConnectionChangeReason;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.ingenico.ConnectivitySettings;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperConnectionListener;
import com.fenterio.terminal.ingenico.dto.IngenicoDeviceInformation;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RBAProxyConnectionListener implements IngenicoRbaWrapperConnectionListener
{
    private static final Logger logger = LoggerFactory.getLogger(RBAProxyConnectionListener.class);
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);

    // Guards access to connectionListeners.
    private final Object lock = new Object();

    /**
     * Duplicates are allowed: a listener added twice is notified twice per event, and each remove
     * call drops only its first occurrence.
     */
    private List<RBAConnectionListener> connectionListeners = new ArrayList<>();

    void addConnectionListener(RBAConnectionListener connectionListener)
    {
        commerceLogger.debug("RBAProxyConnectionListener::addConnectionListener - require lock");
        synchronized (lock)
        {
            commerceLogger.debug("RBAProxyConnectionListener::addConnectionListener - lock acquired");
            connectionListeners.add(connectionListener);
        }
    }

    void removeConnectionListener(RBAConnectionListener connectionListener)
    {
        commerceLogger.debug("RBAProxyConnectionListener::removeConnectionListener - require lock");
        synchronized (lock)
        {
            commerceLogger.debug("RBAProxyConnectionListener::removeConnectionListener - lock acquired");
            connectionListeners.remove(connectionListener);
        }
    }

    @Override
    public void uponReconnectingDevice(ECLConnectionType connectionType)
    {
        commerceLogger.debug("RBAProxyConnectionListener::uponReconnectingDevice");
        // Iterating a snapshot keeps a listener that changes the list from causing a
        // ConcurrentModificationException here.
        List<RBAConnectionListener> copyOfConnectionListeners = getCopyOfConnectionListeners();
        for (RBAConnectionListener connectionListener : copyOfConnectionListeners)
        {
            connectionListener.onReconnectingDevice(connectionType);
        }
    }

    @Override
    public void onDeviceConnect(IngenicoDeviceInformation ingenicoDeviceInformation, ConnectivitySettings deviceConnectionSetting, ECLDeviceConnectionChangeReason reason)
    {
        commerceLogger.debug("RBAProxyConnectionListener::onDeviceConnect reason: " + reason);
        // Conversion happens once, and the same attributes object, which is null when the device
        // information is null, goes to every listener.
        ECLCardReaderAttributes cra = RBADeviceInformationToCardReaderAttributes.convert(ingenicoDeviceInformation);

        List<RBAConnectionListener> copyOfConnectionListeners = getCopyOfConnectionListeners();
        for (RBAConnectionListener connectionListener : copyOfConnectionListeners)
        {
            connectionListener.onDeviceConnect(cra, deviceConnectionSetting, reason);
        }
    }

    @Override
    public void onDeviceConnectFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError)
    {
        // A null error throws a NullPointerException here, before any listener is notified.
        commerceLogger.debug("RBAProxyConnectionListener::onDeviceConnectFailure - error = {}", ingenicoRbaWrapperError.getCode());
        List<RBAConnectionListener> copyOfConnectionListeners = getCopyOfConnectionListeners();
        for (RBAConnectionListener connectionListener : copyOfConnectionListeners)
        {
            // The error is converted again for each listener rather than once per event.
            connectionListener.onDeviceConnectFailure(RBAWrapperErrorToCommerceError.convert(ingenicoRbaWrapperError));
        }
    }

    @Override
    public void onDeviceDisconnect(boolean willReconnect, ECLDeviceConnectionChangeReason deviceDisconnectReason)
    {
        commerceLogger.debug("RBAProxyConnectionListener::onDeviceDisconnect reason: " + deviceDisconnectReason);
        List<RBAConnectionListener> copyOfConnectionListeners = getCopyOfConnectionListeners();
        for (RBAConnectionListener connectionListener : copyOfConnectionListeners)
        {
            // The disconnect flag and reason are forwarded unchanged.
            connectionListener.onDisconnect(willReconnect, deviceDisconnectReason);
        }
    }

    @Override
    public void onDeviceDisconnectForUpdate()
    {
        commerceLogger.debug("RBAProxyConnectionListener::onDeviceDisconnectForUpdate");
        List<RBAConnectionListener> copyOfConnectionListeners = getCopyOfConnectionListeners();
        for (RBAConnectionListener connectionListener : copyOfConnectionListeners)
        {
            connectionListener.onDisconnectForUpdate();
        }
    }

    /**
     * Copying under the lock and returning the copy lets the callers iterate outside the lock, so
     * a slow or re-entrant listener cannot block registration.
     */
    private List<RBAConnectionListener> getCopyOfConnectionListeners()
    {
        List<RBAConnectionListener> copyOfConnectionListeners;
        commerceLogger.debug("RBAProxyConnectionListener::getCopyOfRbaConnectionListeners - require lock");
        synchronized (lock)
        {
            commerceLogger.debug("RBAProxyConnectionListener::getCopyOfRbaConnectionListeners - lock acquired");
            copyOfConnectionListeners = new ArrayList<>(connectionListeners);
        }
        return copyOfConnectionListeners;
    }
}

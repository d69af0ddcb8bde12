/*
 * Fans RUA wrapper connection events out to registered RuaConnectionListeners, converting RUA
 * types into commerce types on the way. The listener list is guarded by listenersLock. Each event
 * copies the list under the lock and then calls the listeners outside it. A listener can therefore
 * add or remove listeners during a callback without a concurrent-modification error, and such
 * changes only affect later events.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.roam.RuaWrapperConnectionListener;
import com.fenterio.terminal.roam.dto.RuaDeviceInformation;
import com.fenterio.terminal.roam.error.RuaWrapperError;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RuaProxyConnectionListener implements RuaWrapperConnectionListener {
    // Get the slf4j logger for this class.
    private static final Logger slf4jlogger = LoggerFactory.getLogger(RuaProxyConnectionListener.class);
    // Apply an ECL wrapper to that to make this a valid Commerce logger.
    private static final CommerceLogger logger = CommerceLogger.getLogger(slf4jlogger);
    /**
     * This private lock object guards connectionListeners alone, so outside code that synchronizes
     * on this instance cannot block it.
     */
    private final Object listenersLock = new Object();
    private List<RuaConnectionListener> connectionListeners = new ArrayList<>();

    /**
     * The list allows duplicates, so a listener added twice receives each event twice.
     */
    void addConnectionListener(RuaConnectionListener listener) {
        logger.debug("RuaProxyConnectionListener::addConnectionListener - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyConnectionListener::addConnectionListener - lock acquired");

            connectionListeners.add(listener);
        }
    }

    void removeConnectionListener(RuaConnectionListener listener) {
        logger.debug("RuaProxyConnectionListener::removeConnectionListener - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyConnectionListener::removeConnectionListener - lock acquired");

            // ArrayList.remove drops only the first matching entry. A listener added twice needs
            // two removals, and removing one that was never added does nothing.
            connectionListeners.remove(listener);
        }
    }


    @Override
    public void onDeviceConnect(RuaDeviceInformation ruaDeviceInfo) {
        logger.info("RuaProxyConnectionListener: onDeviceConnect");
        // Conversion runs once, before the lock, so every listener receives the same attributes
        // object. That object is null when ruaDeviceInfo is null.
        ECLCardReaderAttributes cardReaderAttributes = RuaDeviceInformationToCardReaderAttributes.convert(ruaDeviceInfo);
        logger.debug("RuaProxyConnectionListener::onDeviceConnect - require lock");
        List<RuaConnectionListener> localList;
        synchronized (listenersLock) {
            logger.debug("RuaProxyConnectionListener::onDeviceConnect - lock acquired");

            localList = new ArrayList<>(connectionListeners);
        }
        for(RuaConnectionListener connectionListener : localList) {
            connectionListener.onDeviceConnect(cardReaderAttributes);
        }
    }

    @Override
    public void onDeviceConnectFailure(RuaWrapperError ruaWrapperError) {
        logger.info("RuaProxyConnectionListener: onDeviceConnectFailure - error = {}", ruaWrapperError.getCode());
        List<RuaConnectionListener> localList;
        logger.debug("RuaProxyConnectionListener::onDeviceConnectFailure - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyConnectionListener::onDeviceConnectFailure - lock acquired");
            localList = new ArrayList<>(connectionListeners);
        }
        for(RuaConnectionListener connectionListener : localList) {
            // The error conversion runs inside the loop, once per listener.
            connectionListener.onDeviceConnectFailure(RuaWrapperErrorToCommerceError.convert(ruaWrapperError));
        }
    }

    @Override
    public void onDeviceDisconnect() {
        logger.info("RuaProxyConnectionListener: onDeviceDisconnect");
        List<RuaConnectionListener> localList;
        logger.debug("RuaProxyConnectionListener::onDeviceDisconnect - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyConnectionListener::onDeviceDisconnect - lock acquired");

            localList = new ArrayList<>(connectionListeners);
        }
        for(RuaConnectionListener connectionListener : localList) {
            // The disconnect event is forwarded as onDisconnect with no arguments.
            connectionListener.onDisconnect();
        }
    }
}

/*
 * Fans out card reader update events from the wrapper layer to every registered commerce-level
 * update listener, translating the wrapper's update type and error into commerce types first.
 * Listeners are added and removed under a private lock. Each event handler copies the list while
 * holding that lock, then calls the listeners from the copy after releasing it. A listener can
 * therefore add or remove listeners during a callback without disturbing the loop, and no listener
 * code runs while the lock is held.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.roam.RuaWrapperUpdateListener;
import com.fenterio.terminal.roam.error.RuaWrapperError;
import com.fenterio.terminal.roam.models.UpdateType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RuaProxyUpdateListener implements RuaWrapperUpdateListener {

    private final static Logger slf4jlogger = LoggerFactory.getLogger(RuaProxyUpdateListener.class);
    private final static CommerceLogger logger = CommerceLogger.getLogger(slf4jlogger);

    /**
     * Guards every read and write of updateListeners; handlers hold it only long enough to take a
     * snapshot.
     */
    private final Object listenersLock = new Object();
    /**
     * Keeps insertion order and allows duplicates, so a listener added twice is called twice for
     * each event.
     */
    private List<RuaUpdateListener> updateListeners;

    public RuaProxyUpdateListener() {
        updateListeners = new ArrayList<>();
    }

    /**
     * Add update listener.
     *
     * @param updateListener the update listener
     */
    void addUpdateListener(RuaUpdateListener updateListener) {
        logger.debug("RuaProxyUpdateListener::addUpdateListener - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyUpdateListener::addUpdateListener - lock acquired");
            updateListeners.add(updateListener);
        }
    }

    /**
     * Remove update listener.
     *
     * @param updateListener the update listener
     */
    void removeUpdateListener(RuaUpdateListener updateListener) {
        logger.debug("RuaProxyUpdateListener::removeUpdateListener - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyUpdateListener::removeUpdateListener - lock acquired");
            // ArrayList.remove(Object) matches by equals and drops only the first occurrence;
            // removing a listener that was never added does nothing.
            updateListeners.remove(updateListener);
        }
    }

    @Override
    public void onDeviceUpdateStarting(UpdateType updateType) {
        logger.info("RuaProxyUpdateListener: onDeviceUpdateStarting");

        // Stays null for any update type not matched below, including a null argument, and
        // listeners then receive null.
        ECLCommerceCardReaderUpdateType commerceUpdateType = null;
        if (updateType == UpdateType.BOTH) {
            commerceUpdateType = ECLCommerceCardReaderUpdateType.BOTH;
        } else if (updateType == UpdateType.FENTERIO) {
            commerceUpdateType = ECLCommerceCardReaderUpdateType.FENTERIO;
        } else if (updateType == UpdateType.FIRMWARE) {
            commerceUpdateType = ECLCommerceCardReaderUpdateType.FIRMWARE;
        }

        List<RuaUpdateListener> safeListeners;
        logger.debug("RuaProxyUpdateListener::onDeviceUpdateStarting - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyUpdateListener::onDeviceUpdateStarting - lock acquired");
            // The snapshot keeps a listener that calls add or remove during its callback from
            // changing the list being iterated, which would otherwise throw
            // ConcurrentModificationException.
            safeListeners = new ArrayList<>(updateListeners);
        }
        // An unchecked exception thrown by one listener propagates out of this loop, and the
        // listeners after it are not called for this event.
        for (RuaUpdateListener updateListener : safeListeners) {
            updateListener.onDeviceUpdateStarting(commerceUpdateType);
        }
    }

    @Override
    public void onDeviceUpdateRequiresManualReboot() {
        logger.info("RuaProxyUpdateListener: onDeviceUpdateRequiresManualReboot");

        List<RuaUpdateListener> safeListeners;
        logger.debug("RuaProxyUpdateListener::onDeviceUpdateRequiresManualReboot - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyUpdateListener::onDeviceUpdateRequiresManualReboot - lock acquired");
            safeListeners = new ArrayList<>(updateListeners);
        }
        for (RuaUpdateListener updateListener : safeListeners) {
            updateListener.onDeviceUpdateRequiresManualReboot();
        }
    }

    @Override
    public void onDeviceUpdateFailure(RuaWrapperError error) {
        logger.info("RuaProxyUpdateListener: onDeviceUpdateFailure - error = {}", error.getCode());

        List<RuaUpdateListener> safeListeners;
        logger.debug("RuaProxyUpdateListener::onDeviceUpdateFailure - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyUpdateListener::onDeviceUpdateFailure - lock acquired");
            safeListeners = new ArrayList<>(updateListeners);
        }
        for (RuaUpdateListener updateListener : safeListeners) {
            // The error is converted again for each listener, so every listener receives its own
            // ECLCommerceError instance.
            updateListener.onDeviceUpdateFailure(RuaWrapperErrorToCommerceError.convert(error));
        }
    }

    @Override
    public void onDeviceUpdateSuccess() {
        logger.info("RuaProxyUpdateListener: onDeviceUpdateSuccess");

        List<RuaUpdateListener> safeListeners;
        logger.debug("RuaProxyUpdateListener::onDeviceUpdateSuccess - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyUpdateListener::onDeviceUpdateSuccess - lock acquired");
            safeListeners = new ArrayList<>(updateListeners);
        }
        for (RuaUpdateListener updateListener : safeListeners) {
            updateListener.onDeviceUpdateSuccess();
        }
    }
}

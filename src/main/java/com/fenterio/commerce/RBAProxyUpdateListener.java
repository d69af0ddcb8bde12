/*
 * Relays device update events from the Ingenico wrapper to every registered RBAUpdateListener. The
 * lock guards the listener list; each callback copies the list while holding the lock and then
 * notifies the copy outside it, so listeners may register or unregister during a notification
 * without affecting the one in progress. onDeviceUpdateStarting translates the wrapper's update
 * type into the commerce update type, and onDeviceUpdateFailure converts the wrapper error. The
 * remaining callbacks pass through with no arguments.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperUpdateListener;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.models.UpdateType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RBAProxyUpdateListener implements IngenicoRbaWrapperUpdateListener
{
    private static final Logger logger = LoggerFactory.getLogger(RBAProxyUpdateListener.class);
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);

    /**
     * Guards every read and write of updateListeners.
     */
    private final Object lock = new Object();

    /**
     * Duplicates are kept: a listener added twice receives each event twice, and one remove drops
     * only its first occurrence.
     */
    private List<RBAUpdateListener> updateListeners = new ArrayList<>();
    void addUpdateListener(RBAUpdateListener updateListener)
    {
        commerceLogger.debug("RBAProxyUpdateListener::addUpdateListener - require lock");
        synchronized (lock)
        {
            commerceLogger.debug("RBAProxyUpdateListener::addUpdateListener - lock acquired");
            updateListeners.add(updateListener);
        }
    }

    void removeUpdateListener(RBAUpdateListener updateListener)
    {
        commerceLogger.debug("RBAProxyUpdateListener::removeUpdateListener - require lock");
        synchronized (lock)
        {
            commerceLogger.debug("RBAProxyUpdateListener::removeUpdateListener - lock acquired");
            updateListeners.remove(updateListener);
        }
    }

    @Override
    public void onDeviceUpdateStarting(UpdateType updateType)
    {
        commerceLogger.info("RBAProxyUpdateListener: onDeviceUpdateStarting");
        // The local variable shares the enum's name, so FENTERIO and FIRMWARE below are read as
        // static members through that variable. This compiles and never dereferences the possibly
        // null value.
        ECLCommerceCardReaderUpdateType ECLCommerceCardReaderUpdateType = null;
        // CUSTOM updates are reported to listeners as FENTERIO.
        if (updateType == UpdateType.FENTERIO || updateType == UpdateType.CUSTOM)
        {
            ECLCommerceCardReaderUpdateType = ECLCommerceCardReaderUpdateType.FENTERIO;
        }
        else if (updateType == UpdateType.FIRMWARE)
        {
            ECLCommerceCardReaderUpdateType = ECLCommerceCardReaderUpdateType.FIRMWARE;
        }

        // Any update type other than FENTERIO, CUSTOM or FIRMWARE, null included, leaves the value
        // null, and that null is what listeners receive.
        List<RBAUpdateListener> copyOfUpdateListeners;
        commerceLogger.debug("RBAProxyUpdateListener::onDeviceUpdateStarting - require lock");
        synchronized (lock)
        {
            commerceLogger.debug("RBAProxyUpdateListener::onDeviceUpdateStarting - lock acquired");
            // The snapshot is taken under the lock so the loop below runs without it and cannot be
            // disturbed by concurrent add or remove calls.
            copyOfUpdateListeners = new ArrayList<>(updateListeners);
        }

        for (RBAUpdateListener updateListener : copyOfUpdateListeners)
        {
            updateListener.onDeviceUpdateStarting(ECLCommerceCardReaderUpdateType);
        }
    }

    @Override
    public void onDeviceUpdateFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError)
    {
        // A null error throws a NullPointerException in this log call, so no listener is notified.
        commerceLogger.info("RBAProxyUpdateListener: onDeviceUpdateFailure - error = {}",
                ingenicoRbaWrapperError.getCode());
        List<RBAUpdateListener> copyOfUpdateListeners;
        commerceLogger.debug("RBAProxyUpdateListener::onDeviceUpdateFailure - require lock");
        synchronized (lock)
        {
            commerceLogger.debug("RBAProxyUpdateListener::onDeviceUpdateFailure - lock acquired");
            copyOfUpdateListeners = new ArrayList<>(updateListeners);
        }
        for (RBAUpdateListener updateListener : copyOfUpdateListeners)
        {
            // The conversion runs once per listener inside the loop.
            updateListener.onDeviceUpdateFailure(RBAWrapperErrorToCommerceError.convert(ingenicoRbaWrapperError));
        }
    }

    @Override
    public void onDeviceUpdateSuccess()
    {
        commerceLogger.info("RBAProxyUpdateListener: onDeviceUpdateSuccess");
        List<RBAUpdateListener> copyOfUpdateListeners;
        commerceLogger.debug("RBAProxyUpdateListener::onDeviceUpdateSuccess - require lock");
        synchronized (lock)
        {
            commerceLogger.debug("RBAProxyUpdateListener::onDeviceUpdateSuccess - lock acquired");
            copyOfUpdateListeners = new ArrayList<>(updateListeners);
        }
        for (RBAUpdateListener updateListener : copyOfUpdateListeners)
        {
            updateListener.onDeviceUpdateSuccess();
        }
    }

    /**
     * Each of the three reboot notifications maps one-to-one onto the listener method of the same
     * name, with no translation.
     */
    @Override
    public void onDeviceRebootAfterFenterioUpdate()
    {
        commerceLogger.info("RBAProxyUpdateListener: onDeviceRebootAfterFenterioUpdate");
        List<RBAUpdateListener> copyOfUpdateListeners;
        commerceLogger.debug("RBAProxyUpdateListener::onDeviceRebootAfterFenterioUpdate - require lock");
        synchronized (lock)
        {
            commerceLogger.debug("RBAProxyUpdateListener::onDeviceRebootAfterFenterioUpdate - lock acquired");
            copyOfUpdateListeners = new ArrayList<>(updateListeners);
        }
        for (RBAUpdateListener updateListener : copyOfUpdateListeners)
        {
            updateListener.onDeviceRebootAfterFenterioUpdate();
        }
    }

    @Override
    public void onDeviceRebootAfterEMVKeyUpdate()
    {
        commerceLogger.info("RBAProxyUpdateListener: onDeviceRebootAfterEMVKeyUpdate");
        List<RBAUpdateListener> copyOfUpdateListeners;
        commerceLogger.debug("RBAProxyUpdateListener::onDeviceRebootAfterEMVKeyUpdate - require lock");
        synchronized (lock)
        {
            commerceLogger.debug("RBAProxyUpdateListener::onDeviceRebootAfterEMVKeyUpdate - lock acquired");
            copyOfUpdateListeners = new ArrayList<>(updateListeners);
        }
        for (RBAUpdateListener updateListener : copyOfUpdateListeners)
        {
            updateListener.onDeviceRebootAfterEMVKeyUpdate();
        }
    }

    @Override
    public void onDeviceRebootAfterFirmwareUpdate()
    {
        commerceLogger.info("RBAProxyUpdateListener: onDeviceRebootAfterFirmwareUpdate");
        List<RBAUpdateListener> copyOfUpdateListeners;
        commerceLogger.debug("RBAProxyUpdateListener::onDeviceRebootAfterFirmwareUpdate - require lock");
        synchronized (lock)
        {
            commerceLogger.debug("RBAProxyUpdateListener::onDeviceRebootAfterFirmwareUpdate - lock acquired");
            copyOfUpdateListeners = new ArrayList<>(updateListeners);
        }
        for (RBAUpdateListener updateListener : copyOfUpdateListeners)
        {
            updateListener.onDeviceRebootAfterFirmwareUpdate();
        }
    }
}

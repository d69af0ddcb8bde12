/*
 * Fans out card-reader callbacks from the RUA wrapper to every registered RuaTransactionListener,
 * turning wrapper data into commerce types on the way. Registration, removal and disconnect all
 * work on one shared list guarded by listenersLock. Each callback copies that list while holding
 * the lock and then notifies the listeners from the copy without it. Wrapper errors are translated
 * once per callback through RuaWrapperErrorToCommerceError, and device status is mapped field by
 * field into a CardReaderDeviceStatus before anyone sees it.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.roam.RoamRuaWrapperOperationListener;
import com.fenterio.terminal.roam.RuaWrapperStatus;
import com.fenterio.terminal.roam.dto.RuaAmountVerificationResponse;
import com.fenterio.terminal.roam.dto.RuaAuthorizationRequest;
import com.fenterio.terminal.roam.dto.RuaCardReadResponse;
import com.fenterio.terminal.roam.dto.RuaDeviceStatusResponse;
import com.fenterio.terminal.roam.dto.RuaEmvAuthorizationRequest;
import com.fenterio.terminal.roam.dto.RuaEmvCapkUpdateResponse;
import com.fenterio.terminal.roam.error.RuaWrapperError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards RUA wrapper operation callbacks (device status / transaction
 * operations) to the registered transaction listeners.
 */
class RuaProxyOperationsListener implements RoamRuaWrapperOperationListener {

    /**
     * Raw SLF4J logger, used only to build the CommerceLogger below.
     */
    private static final Logger slf4jlogger = LoggerFactory.getLogger(RuaProxyOperationsListener.class);
    private static final CommerceLogger logger = CommerceLogger.getLogger(slf4jlogger);

    /**
     * Private monitor that guards every read and write of transactionListeners, so outside code
     * cannot hold it and stall dispatch.
     */
    private final Object listenersLock = new Object();
    /**
     * Shared registry that each callback snapshots. ArrayList keeps insertion order, so listeners
     * are notified in the order they were added. It also allows duplicates: a listener added twice
     * receives each event twice.
     */
    private List<RuaTransactionListener> transactionListeners = new ArrayList<RuaTransactionListener>();

    /**
     * Only registers the listener; nothing is replayed to it. A listener added while a callback is
     * already running misses that event, because the callback is iterating over its own copy.
     */
    void addTransactionListener(RuaTransactionListener listener) {
        logger.debug("RuaProxyOperationsListener::addTransactionListener - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyOperationsListener::addTransactionListener - lock acquired");
            transactionListeners.add(listener);
        }
    }

    /**
     * Tears down the registry and sends the given error once to each listener registered at that
     * moment. The list is emptied, so later wrapper callbacks reach no one until listeners are
     * added again.
     */
    void disconnected(final ECLCommerceError error) {
        logger.debug("RuaProxyOperationsListener::disconnected - require lock");
        List<RuaTransactionListener> copyOfList;
        synchronized (listenersLock) {
            logger.debug("RuaProxyOperationsListener::disconnected - lock acquired");
            // Copy and clear happen inside one locked block, so no listener can be both notified
            // here and left registered, and none can be notified twice by concurrent disconnects.
            copyOfList = new ArrayList<RuaTransactionListener>(transactionListeners);
            transactionListeners.clear();
        }
        // Runs outside the lock so a listener can re-register from onError without deadlock. If
        // one listener throws, the ones after it get no error, and they are already off the list.
        for(RuaTransactionListener listener : copyOfList) {
            listener.onError(error);
        }
    }

    /**
     * ArrayList.remove drops only the first matching entry, so a listener added twice stays
     * registered once. Removing one that is absent does nothing. A listener removed during
     * dispatch can still receive the event in progress from the snapshot.
     */
    void removeTransactionListener(RuaTransactionListener listener) {
        logger.debug("RuaProxyOperationsListener::removeTransactionListener - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyOperationsListener::removeTransactionListener - lock acquired");
            transactionListeners.remove(listener);
        }
    }

    /**
     * Passes only the device serial number, POS transaction number and card data from the request
     * to each listener, in list order.
     */
    @Override
    public void onAuthorizationRequest(RuaAuthorizationRequest ruaAuthorizationRequest) {
        logger.info("RuaProxyOperationsListener: onAuthorizationRequest");
        List<RuaTransactionListener> copyOfList;
        logger.debug("RuaProxyOperationsListener::onAuthorizationRequest - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyOperationsListener::onAuthorizationRequest - lock acquired");
            // Same copy-under-lock step as every callback below. It lets listeners add or remove
            // themselves from inside a callback without a ConcurrentModificationException on the
            // shared list.
            copyOfList = new ArrayList<RuaTransactionListener>(transactionListeners);
        }
        Iterator<RuaTransactionListener> iterator = copyOfList.iterator();
        while (iterator.hasNext()) {
            RuaTransactionListener transactionListener = iterator.next();
            // Each listener receives the same three values, read from the request again on every
            // pass.
            transactionListener.onAuthorizationRequest(ruaAuthorizationRequest.getDeviceSerialNumber(), ruaAuthorizationRequest.getPosTransactionNumber(), ruaAuthorizationRequest.getCardData());
            iterator.remove();
        }
    }

    /**
     * Only logs the EMV authorization request; no listener is called and the request is not read.
     */
    @Override
    public void onEmvAuthorizationRequest(RuaEmvAuthorizationRequest ruaEmvAuthorizationRequest) {
        logger.info("RuaProxyOperationsListener: onEmvAuthorizationRequest");
    }

    /**
     * Hands only the card data from the read response to each listener.
     */
    @Override
    public void onCardReadDataAvailable(RuaCardReadResponse ruaCardReadResponse) {
        logger.info("RuaProxyOperationsListener: onCardReadDataAvailable");
        List<RuaTransactionListener> copyOfList;
        logger.debug("RuaProxyOperationsListener::onCardReadDataAvailable - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyOperationsListener::onCardReadDataAvailable - lock acquired");
            copyOfList = new ArrayList<RuaTransactionListener>(transactionListeners);
        }
        for(RuaTransactionListener transactionListener : copyOfList) {
            // A listener that throws stops delivery to the listeners after it, because nothing
            // here catches the exception.
            transactionListener.onCardReadDataAvailable(ruaCardReadResponse.getCardData());
        }
    }

    /**
     * Reports a failed card read to every listener as a commerce error.
     */
    @Override
    public void onCardReadFailure(RuaWrapperError ruaWrapperError) {
        logger.info("RuaProxyOperationsListener: onCardReadFailure, RUA Error Code - {}", ruaWrapperError.getCode());
        List<RuaTransactionListener> copyOfList;
        logger.debug("RuaProxyOperationsListener::onCardReadFailure - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyOperationsListener::onCardReadFailure - lock acquired");
            copyOfList = new ArrayList<RuaTransactionListener>(transactionListeners);
        }
        // The error is converted once, before the loop, so every listener gets the same
        // ECLCommerceError instance.
        ECLCommerceError error = RuaWrapperErrorToCommerceError.convert(ruaWrapperError);
        for(RuaTransactionListener transactionListener : copyOfList) {
            transactionListener.onCardReadFailure(error);
        }
    }

    /**
     * Reports a completed CAPK key update, carrying only the updated date from the response.
     */
    @Override
    public void onEmvCapkUpdateCompleted(RuaEmvCapkUpdateResponse ruaEmvCapkUpdateResponse) {
        logger.info("RuaProxyOperationsListener: onEmvCapkUpdateCompleted");
        List<RuaTransactionListener> copyOfList;
        logger.debug("RuaProxyOperationsListener::onEmvCapkUpdateCompleted - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyOperationsListener::onEmvCapkUpdateCompleted - lock acquired");
            copyOfList = new ArrayList<RuaTransactionListener>(transactionListeners);
        }
        // A single result object, built once, is shared by all listeners, so a listener that
        // changes it would affect the ones after it.
        ECLCardReaderKeysResult updateResult = new ECLCardReaderKeysResult(ruaEmvCapkUpdateResponse.getUpdatedDate());
        for(RuaTransactionListener transactionListener : copyOfList) {
            transactionListener.onEmvCapkUpdateCompleted(updateResult);
        }
    }

    /**
     * Passes cancel completion through with no payload.
     */
    @Override
    public void onCancelCardReadCompleted() {
        logger.info("RuaProxyOperationsListener: onCancelCardReadCompleted");
        List<RuaTransactionListener> copyOfList;
        logger.debug("RuaProxyOperationsListener::onCancelCardReadCompleted - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyOperationsListener::onCancelCardReadCompleted - lock acquired");
            copyOfList = new ArrayList<RuaTransactionListener>(transactionListeners);
        }
        for(RuaTransactionListener transactionListener : copyOfList) {
            transactionListener.onCancelCardReadCompleted();
        }
    }

    /**
     * A failed cancel reaches listeners through onCardReadFailure, the same callback used for a
     * failed read, so listeners receive the converted error with nothing marking it as a cancel
     * failure.
     */
    @Override
    public void onCancelCardReadFailed(RuaWrapperError ruaWrapperError) {
        logger.info("RuaProxyOperationsListener: onCancelCardReadFailed, RUA Error Code - {}", ruaWrapperError.getCode());
        List<RuaTransactionListener> copyOfList;
        logger.debug("RuaProxyOperationsListener::onCancelCardReadFailed - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyOperationsListener::onCancelCardReadFailed - lock acquired");
            copyOfList = new ArrayList<RuaTransactionListener>(transactionListeners);
        }
        ECLCommerceError error = RuaWrapperErrorToCommerceError.convert(ruaWrapperError);
        for(RuaTransactionListener transactionListener : copyOfList) {
            transactionListener.onCardReadFailure(error);
        }
    }

    /**
     * Reports a failed key update with the converted error.
     */
    @Override
    public void onEmvCapkUpdateFailure(RuaWrapperError ruaWrapperError) {
        logger.info("RuaProxyOperationsListener: onEmvCapkUpdateFailure, RUA Error Code - {}", ruaWrapperError.getCode());
        List<RuaTransactionListener> copyOfList;
        logger.debug("RuaProxyOperationsListener::onEmvCapkUpdateFailure - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyOperationsListener::onEmvCapkUpdateFailure - lock acquired");
            copyOfList = new ArrayList<RuaTransactionListener>(transactionListeners);
        }
        ECLCommerceError error = RuaWrapperErrorToCommerceError.convert(ruaWrapperError);
        for(RuaTransactionListener transactionListener : copyOfList) {
            transactionListener.onEmvCapkUpdateFailure(error);
        }
    }

    /**
     * Passes the customer's accept or decline of the amount to each listener as a boolean.
     */
    @Override
    public void onAmountVerificationAvailable(RuaAmountVerificationResponse ruaAmountVerificationResponse) {
        logger.info("RuaProxyOperationsListener: onAmountVerificationAvailable, response = {}" , ruaAmountVerificationResponse.didAcceptAmount());
        List<RuaTransactionListener> copyOfList;
        logger.debug("RuaProxyOperationsListener::onAmountVerificationAvailable - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyOperationsListener::onAmountVerificationAvailable - lock acquired");
            copyOfList = new ArrayList<RuaTransactionListener>(transactionListeners);
        }
        for(RuaTransactionListener transactionListener : copyOfList) {
            // didAcceptAmount is read again for each listener rather than stored once.
            transactionListener.onConfirmAmount(ruaAmountVerificationResponse.didAcceptAmount());
        }
    }

    /**
     * Amount verification failure maps to onConfirmAmountFailure with the converted error.
     */
    @Override
    public void onAmountVerificationFailure(RuaWrapperError ruaWrapperError) {
        logger.info("RuaProxyOperationsListener: onAmountVerificationFailure, RUA Error Code - {}", ruaWrapperError.getCode());
        List<RuaTransactionListener> copyOfList;
        logger.debug("RuaProxyOperationsListener::onAmountVerificationFailure - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyOperationsListener::onAmountVerificationFailure - lock acquired");
            copyOfList = new ArrayList<RuaTransactionListener>(transactionListeners);
        }
        ECLCommerceError error = RuaWrapperErrorToCommerceError.convert(ruaWrapperError);
        for(RuaTransactionListener transactionListener : copyOfList) {
            transactionListener.onConfirmAmountFailure(error);
        }
    }

    /**
     * Signals that a reboot is starting; nothing is passed along with it.
     */
    @Override
    public void onRebootDeviceStarting() {
        logger.info("RuaProxyOperationsListener: onRebootDeviceStarting");
        List<RuaTransactionListener> copyOfList;
        logger.debug("RuaProxyOperationsListener::onRebootDeviceStarting - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyOperationsListener::onRebootDeviceStarting - lock acquired");
            copyOfList = new ArrayList<RuaTransactionListener>(transactionListeners);
        }
        for(RuaTransactionListener transactionListener : copyOfList) {
            transactionListener.onRebootDeviceStarting();
        }
    }

    /**
     * Reboot failure is converted and sent to every listener.
     */
    @Override
    public void onRebootDeviceFailure(RuaWrapperError ruaWrapperError) {
        logger.info("RuaProxyOperationsListener: onRebootDeviceFailure, RUA Error Code - {}", ruaWrapperError.getCode());
        List<RuaTransactionListener> copyOfList;
        logger.debug("RuaProxyOperationsListener::onRebootDeviceFailure - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyOperationsListener::onRebootDeviceFailure - lock acquired");
            copyOfList = new ArrayList<RuaTransactionListener>(transactionListeners);
        }
        ECLCommerceError error = RuaWrapperErrorToCommerceError.convert(ruaWrapperError);
        for(RuaTransactionListener transactionListener : copyOfList) {
            transactionListener.onRebootDeviceFailure(error);
        }
    }

    /**
     * Signals a successful device state reset with no payload.
     */
    @Override
    public void onResetDeviceStateSuccess() {
        logger.info("RuaProxyOperationsListener: onResetDeviceStateSuccess");
        List<RuaTransactionListener> copyOfList;
        logger.debug("RuaProxyOperationsListener::onResetDeviceStateSuccess - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyOperationsListener::onResetDeviceStateSuccess - lock acquired");
            copyOfList = new ArrayList<RuaTransactionListener>(transactionListeners);
        }
        for(RuaTransactionListener transactionListener : copyOfList) {
            transactionListener.onResetDeviceStateSuccess();
        }
    }

    /**
     * Reset failure is converted once and sent to every listener.
     */
    @Override
    public void onResetDeviceStateFailure(RuaWrapperError ruaWrapperError) {
        logger.info("RuaProxyOperationsListener: onResetDeviceStateFailure, RUA Error Code - {}", ruaWrapperError.getCode());
        List<RuaTransactionListener> copyOfList;
        logger.debug("RuaProxyOperationsListener::onResetDeviceStateFailure - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyOperationsListener::onResetDeviceStateFailure - lock acquired");
            copyOfList = new ArrayList<RuaTransactionListener>(transactionListeners);
        }
        ECLCommerceError error = RuaWrapperErrorToCommerceError.convert(ruaWrapperError);
        for(RuaTransactionListener transactionListener : copyOfList) {
            transactionListener.onResetDeviceStateFailure(error);
        }
    }

    /**
     * The wrapper status object goes to listeners as is; unlike the other callbacks, it is not
     * converted.
     */
    @Override
    public void onStatusUpdate(RuaWrapperStatus ruaWrapperStatus) {
        logger.info("RuaProxyOperationsListener: onStatusUpdate, RUA status - {}", ruaWrapperStatus);
        List<RuaTransactionListener> copyOfList;
        logger.debug("RuaProxyOperationsListener::onStatusUpdate - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyOperationsListener::onStatusUpdate - lock acquired");
            copyOfList = new ArrayList<RuaTransactionListener>(transactionListeners);
        }
        for(RuaTransactionListener transactionListener : copyOfList) {
            transactionListener.onStatusUpdate(ruaWrapperStatus);
        }
    }

    /**
     * Device status is converted once, before the loop, so a conversion failure reaches no
     * listener.
     */
    @Override
    public void onDeviceStatusCompleted(RuaDeviceStatusResponse deviceStatusResult) {
        logger.info("RBAProxyOperationsListener: onDeviceStatusCompleted");
        List<RuaTransactionListener> copyOfList;
        logger.debug("RuaProxyOperationsListener::onDeviceStatusCompleted - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyOperationsListener::onDeviceStatusCompleted - lock acquired");
            copyOfList = new ArrayList<RuaTransactionListener>(transactionListeners);
        }
        // Conversion runs outside the lock; it reads only the response.
        CardReaderDeviceStatus status = convertCardReaderConnectionStatus(deviceStatusResult);
        for(RuaTransactionListener transactionListener : copyOfList) {
            transactionListener.onDeviceStatusCompleted(status);
        }
    }

    /**
     * Reports a failed device status query with the converted error.
     */
    @Override
    public void onDeviceStatusFailure(RuaWrapperError ruaWrapperError) {
        logger.info("RBAProxyOperationsListener:onDeviceStatusFailure, RBA Error Code - {}", ruaWrapperError.getCode());
        List<RuaTransactionListener> copyOfList;
        logger.debug("RuaProxyOperationsListener::onDeviceStatusFailure - require lock");
        synchronized (listenersLock) {
            logger.debug("RuaProxyOperationsListener::onDeviceStatusFailure - lock acquired");
            copyOfList = new ArrayList<RuaTransactionListener>(transactionListeners);
        }
        ECLCommerceError error = RuaWrapperErrorToCommerceError.convert(ruaWrapperError);
        for(RuaTransactionListener transactionListener : copyOfList) {
            transactionListener.onDeviceStatusFailure(error);
        }
    }

    /**
     * Builds a CardReaderDeviceStatus from the connection status, battery level, charging state
     * and charge level in the response. Each switch has no default: a value with no case keeps the
     * starting value, UNSET for connection and battery level and UNKNOWN for charging state. A
     * null enum from any getter throws NullPointerException when switched on.
     */
    private CardReaderDeviceStatus convertCardReaderConnectionStatus(RuaDeviceStatusResponse deviceStatusResult) {

        // Connection Status
        ECLDeviceConnectionState connectionStatus = ECLDeviceConnectionState.UNSET;
        // Maps each RUA connection value one to one onto the ECL value of the same name. For
        // example, CONNECTING becomes ECLDeviceConnectionState.CONNECTING.
        switch (deviceStatusResult.getDeviceStatusInformation().getConnectionStatus()) {
            case CONNECTED:
                connectionStatus = ECLDeviceConnectionState.CONNECTED;
                break;
            case DISCONNECTED:
                connectionStatus = ECLDeviceConnectionState.DISCONNECTED;
                break;
            case CONNECTING:
                connectionStatus = ECLDeviceConnectionState.CONNECTING;
                break;
            case UNKNOWN:
                connectionStatus = ECLDeviceConnectionState.UNKNOWN;
                break;
        }

        // Battery Level
        ECLDeviceBatteryChargeLevelState batteryLevel = ECLDeviceBatteryChargeLevelState.UNSET;
        // The coarse battery band is mapped here; the numeric charge level is copied across
        // unchanged in the constructor call below.
        switch (deviceStatusResult.getDeviceStatusInformation().getBatteryLevel()) {
            case FULL:
                batteryLevel = ECLDeviceBatteryChargeLevelState.FULL;
                break;
            case GOOD:
                batteryLevel = ECLDeviceBatteryChargeLevelState.GOOD;
                break;
            case LOW:
                batteryLevel = ECLDeviceBatteryChargeLevelState.LOW;
                break;
            case CRITICAL:
                batteryLevel = ECLDeviceBatteryChargeLevelState.CRITICAL;
                break;
            case UNKNOWN:
                batteryLevel = ECLDeviceBatteryChargeLevelState.UNKNOWN;
                break;
        }

         // Charging State
        ECLDeviceBatteryChargingState batteryChargingState = ECLDeviceBatteryChargingState.UNKNOWN;
        // The starting value is UNKNOWN rather than UNSET, so an unmatched charging state cannot
        // be told apart from an explicit UNKNOWN.
        switch (deviceStatusResult.getDeviceStatusInformation().getBatteryChargingState()) {
            case CHARGING:
                batteryChargingState = ECLDeviceBatteryChargingState.CHARGING;
                break;
            case CHARGING_USB:
                batteryChargingState = ECLDeviceBatteryChargingState.CHARGING_USB;
                break;
            case CHARGING_AC:
                batteryChargingState = ECLDeviceBatteryChargingState.CHARGING_AC;
                break;
            case DISCHARGING:
                batteryChargingState = ECLDeviceBatteryChargingState.DISCHARGING;
                break;
            case UNKNOWN:
                batteryChargingState = ECLDeviceBatteryChargingState.UNKNOWN;
                break;
        }

        // Arguments go in constructor order: connection, raw charge level, battery band, charging
        // state. getDeviceStatusInformation is called once more here for the charge level.
        return new CardReaderDeviceStatus(connectionStatus,
                deviceStatusResult.getDeviceStatusInformation().getChargeLevel(),
                batteryLevel,
                batteryChargingState);
    }
}

/*
 * Relies on a subclass to do the detecting: it calls postOnDetectionStarted and
 * postOnDetectionStopped to track the detecting flag, and updateDeviceManager once the model is
 * known. initialize records the status handler and marks detection as running before the
 * one-argument initialize runs. From then on, each delegating method checks currentDeviceManager
 * and falls back to a fixed default while it is null. Search, pairing and audio-jack power-on are
 * never delegated; they answer the caller's listener at once.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A device manager that finds out which reader is attached and then hands every call to that
 * reader's manager (currentDeviceManager), which shares this manager's communication manager.
 * Until a reader is detected, calls that need one do nothing or report "not ready".
 */
public abstract class AutoDetectDeviceManager extends BaseDeviceManager {

    private static final String logTag = "AutoDetectDeviceManager";

    /**
     * Never null: the constructor puts an empty list in place of null. A list that is passed in is
     * kept by reference, not copied.
     */
    protected final List<DeviceType> preferredDeviceTypes;
    /**
     * Null until updateDeviceManager finds a manager, and null again after either release.
     */
    protected DeviceManager currentDeviceManager;
    /**
     * Set by both initialize and registerDeviceStatusHandler, so it holds the caller's latest
     * handler even before a reader is detected.
     */
    protected DeviceStatusHandler statusHandler;
    /**
     * True from initialize or postOnDetectionStarted until postOnDetectionStopped or a release.
     */
    protected boolean isDetectionInProgress;

    protected AutoDetectDeviceManager(List<DeviceType> preferredDeviceTypes) {
        this.preferredDeviceTypes = preferredDeviceTypes == null ? new ArrayList<DeviceType>() : preferredDeviceTypes;
    }

    /**
     * Whether every preferred reader model can be reached over this manager's link.
     */
    public abstract boolean isCommunicationTypeSupportedByPreferredDevices();

    /**
     * The handler and the flag are set first, so they are already in place while the one-argument
     * initialize runs.
     */
    @Override
    public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler) {
        statusHandler = deviceStatusHandler;
        isDetectionInProgress = true;
        return initialize(context);
    }

    /**
     * Makes the manager of the detected model current and activates the device on it.
     */
    protected void updateDeviceManager(Device device, DeviceType deviceType) {
        // A copy of the found device that keeps its connection type, name, identifier and
        // parameters but carries the detected model as its type.
        Device detected = new Device(deviceType, device.getConnectionType(), device.getName(), device.getIdentifier(),
                device.getParameters());
        // The new manager is given this manager's landiCommunicationManager, and it replaces
        // whatever manager was current before.
        currentDeviceManager = RoamReaderUnifiedAPI.getDeviceManager(deviceType, landiCommunicationManager);
        // With no manager for the model, the field stays null, the device is not activated, and
        // every delegating call keeps returning its default.
        if (currentDeviceManager == null) {
            LogUtils.writeError(logTag, "no device manager for " + deviceType);
            return;
        }
        currentDeviceManager.activateDevice(detected);
    }

    protected void postOnDetectionStarted() {
        isDetectionInProgress = true;
        LogUtils.writeInfo(logTag, "detection started");
    }

    protected void postOnDetectionStopped() {
        isDetectionInProgress = false;
        LogUtils.writeInfo(logTag, "detection stopped");
    }

    /**
     * The field is cleared before the delegate is released, so calls made meanwhile take the
     * defaults. The base class's result is returned, and the delegate's result is ignored.
     */
    @Override
    public boolean release() {
        DeviceManager current = currentDeviceManager;
        currentDeviceManager = null;
        isDetectionInProgress = false;
        if (current != null) {
            current.release();
        }
        return super.release();
    }

    /**
     * With a delegate, the handler goes to the delegate's release, which is left to report done;
     * the base release then runs right after that call. Without one, the synchronous release runs
     * and done is called here, if a handler was given.
     */
    @Override
    public void release(ReleaseHandler releaseHandler) {
        DeviceManager current = currentDeviceManager;
        if (current != null) {
            currentDeviceManager = null;
            isDetectionInProgress = false;
            current.release(releaseHandler);
            super.release();
        } else {
            release();
            if (releaseHandler != null) {
                releaseHandler.done();
            }
        }
    }

    @Override
    public Boolean activateDevice(Device device) {
        // Returns FALSE, not null, when no reader has been detected.
        return currentDeviceManager != null ? currentDeviceManager.activateDevice(device) : Boolean.FALSE;
    }

    @Override
    public void cancelSearch() {
        if (currentDeviceManager != null) {
            currentDeviceManager.cancelSearch();
        }
    }

    @Override
    public void confirmPairing(Boolean isPairingConfirmed) {
        if (currentDeviceManager != null) {
            currentDeviceManager.confirmPairing(isPairingConfirmed);
        }
    }

    @Override
    public CommunicationType getActiveCommunicationType() {
        // Until detection, the getters below answer UNKNOWN types, an empty new list, null
        // managers, not-supported display and keypad controls, and STATE_IDLE.
        return currentDeviceManager != null ? currentDeviceManager.getActiveCommunicationType() : CommunicationType.UNKNOWN;
    }

    @Override
    public List<Device> getAvailableDevices() {
        return currentDeviceManager != null ? currentDeviceManager.getAvailableDevices() : new ArrayList<Device>();
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        return currentDeviceManager != null ? currentDeviceManager.getConfigurationManager() : null;
    }

    @Override
    public DisplayControl getDisplayControl() {
        return currentDeviceManager != null ? currentDeviceManager.getDisplayControl() : getNotSupportedDisplayControl();
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return currentDeviceManager != null ? currentDeviceManager.getKeypadControl() : getNotSupportedKeyPadControl();
    }

    @Override
    public DeviceStatus getStatus() {
        return currentDeviceManager != null ? currentDeviceManager.getStatus() : DeviceStatus.STATE_IDLE;
    }

    @Override
    public TransactionManager getTransactionManager() {
        return currentDeviceManager != null ? currentDeviceManager.getTransactionManager() : null;
    }

    @Override
    public DeviceType getType() {
        return currentDeviceManager != null ? currentDeviceManager.getType() : DeviceType.UNKNOWN;
    }

    @Override
    public boolean isReady() {
        // False unless a delegate exists and it reports ready.
        return currentDeviceManager != null && currentDeviceManager.isReady();
    }

    @Override
    public void registerDeviceStatusHandler(DeviceStatusHandler deviceStatusHandler) {
        // The handler is stored even without a delegate, but is forwarded only to a delegate that
        // already exists.
        statusHandler = deviceStatusHandler;
        if (currentDeviceManager != null) {
            currentDeviceManager.registerDeviceStatusHandler(deviceStatusHandler);
        }
    }

    @Override
    public void requestPairing(AudioJackPairingListener audioJackPairingListener) {
        // Pairing is refused straight away without touching any delegate. A null listener throws.
        audioJackPairingListener.onPairNotSupported();
    }

    @Override
    public void requestPairing(AudioJackPairingListenerWithDevice audioJackPairingListenerWithDevice) {
        audioJackPairingListenerWithDevice.onPairNotSupported();
    }

    @Override
    public void searchDevices(Context context, SearchListener searchListener) {
        // Each search overload reports discovery complete at once, finds nothing and ignores its
        // other arguments.
        searchListener.onDiscoveryComplete();
    }

    @Override
    public void searchDevices(Context context, Boolean discoverBluetoothBondedDevices, SearchListener searchListener) {
        searchListener.onDiscoveryComplete();
    }

    @Override
    public void searchDevices(Context context, Boolean discoverBluetoothBondedDevices, Long discoveryDurationInMilliseconds,
                              SearchListener searchListener) {
        searchListener.onDiscoveryComplete();
    }

    @Override
    public void searchDevices(Context context, Boolean discoverBluetoothBondedDevices, Long discoveryDurationInMilliseconds,
                              Short lowRssi, Short highRssi, SearchListener searchListener) {
        searchListener.onDiscoveryComplete();
    }

    @Override
    public void searchDevices(Context context, Boolean discoverBluetoothBondedDevices, Long discoveryDurationInMilliseconds,
                              Short lowRssi, Short highRssi, List<CommunicationType> communicationTypes,
                              SearchListener searchListener) {
        searchListener.onDiscoveryComplete();
    }

    @Override
    public void startCalibration(Context context, CalibrationListener calibrationListener) {
        // Calibration calls are forwarded only when a delegate exists; otherwise they do nothing
        // and the listener is never called.
        if (currentDeviceManager != null) {
            currentDeviceManager.startCalibration(context, calibrationListener);
        }
    }

    @Override
    public void stopCalibration(Context context) {
        if (currentDeviceManager != null) {
            currentDeviceManager.stopCalibration(context);
        }
    }

    @Override
    public void stopInitialization() {
        // Does nothing before detection, because only a delegate's initialization is stopped.
        if (currentDeviceManager != null) {
            currentDeviceManager.stopInitialization();
        }
    }

    @Override
    public void turnOnDeviceViaAudioJack(Context context, TurnOnDeviceCallback turnOnDeviceCallback) {
        // Always answers notSupported and never delegates.
        turnOnDeviceCallback.notSupported();
    }
}

/*
 * This interface is the per-model manager that RoamReaderUnifiedAPI.getDeviceManager returns. A
 * caller finds readers with searchDevices or getAvailableDevices, picks one with activateDevice,
 * sets up the link with one of the initialize overloads, and then reaches commands through the
 * configuration, transaction, display and keypad getters. BaseDeviceManager supplies release() for
 * it and clears its own initialized flag there.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.EstateManagerCommand;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareChecksumType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One reader model's manager: finds readers, opens and releases the link to the activated one,
 * and hands out its configuration, transaction, display and keypad parts.
 */
public interface DeviceManager {
    /**
     * Interface fields are implicitly public static final; this one is 10000 ms, that is 10 s, as
     * a boxed Long.
     */
    Long DEFAULT_DISCOVERY_DURATION_IN_MILLISECONDS = 10000L;

    /**
     * The result is a boxed Boolean, so it can be null as well as true or false.
     */
    Boolean activateDevice(Device device);

    void cancelSearch();

    void confirmPairing(Boolean isPairingConfirmed);

    CommunicationType getActiveCommunicationType();

    List<Device> getAvailableDevices();

    ConfigurationManager getConfigurationManager();

    DisplayControl getDisplayControl();

    KeyPadControl getKeypadControl();

    DeviceStatus getStatus();

    TransactionManager getTransactionManager();

    DeviceType getType();

    /**
     * The five initialize overloads all take a Context and a DeviceStatusHandler. This one takes a
     * boxed Boolean noDelay, while two of the others take a primitive boolean. They also differ in
     * parameter count, so calls are not ambiguous.
     */
    boolean initialize(Context context, Boolean noDelay, DeviceStatusHandler deviceStatusHandler, LedPairingCallback ledPairingCallback);

    boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler);

    boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler, CalibrationParameters calibrationParameters);

    boolean initialize(Context context, boolean noDelay, DeviceStatusHandler deviceStatusHandler);

    /**
     * This overload adds an int connection timeout to the primitive noDelay form.
     */
    boolean initialize(Context context, boolean noDelay, int connectionTimeout, DeviceStatusHandler deviceStatusHandler);

    boolean isReady();

    /**
     * Sets the status handler separately from the one passed to initialize.
     */
    void registerDeviceStatusHandler(DeviceStatusHandler deviceStatusHandler);

    /**
     * In BaseDeviceManager this clears the initialized flag, releases the communication manager
     * and returns true.
     */
    boolean release();

    /**
     * This form returns nothing and takes a ReleaseHandler instead of returning a boolean.
     */
    void release(ReleaseHandler releaseHandler);

    void requestPairing(AudioJackPairingListener audioJackPairingListener);

    void requestPairing(AudioJackPairingListenerWithDevice audioJackPairingListener);

    /**
     * The five searchDevices overloads each take a Context and end with a SearchListener. The
     * wider ones add bonded-device inclusion, a duration, RSSI bounds as boxed Shorts, and a list
     * of communication types.
     */
    void searchDevices(Context context, Boolean includeBondedDevices, Long durationInMilliseconds, SearchListener searchListener);

    void searchDevices(Context context, Boolean includeBondedDevices, Long durationInMilliseconds, Short lowRssi, Short highRssi, List<CommunicationType> communicationTypes, SearchListener searchListener);

    void searchDevices(Context context, Boolean includeBondedDevices, Long durationInMilliseconds, Short lowRssi, Short highRssi, SearchListener searchListener);

    void searchDevices(Context context, Boolean includeBondedDevices, SearchListener searchListener);

    void searchDevices(Context context, SearchListener searchListener);

    /**
     * Calibration is started with a listener and stopped by stopCalibration with only the Context.
     */
    void startCalibration(Context context, CalibrationListener calibrationListener);

    void stopCalibration(Context context);

    void stopInitialization();

    void turnOnDeviceViaAudioJack(Context context, TurnOnDeviceCallback callback);
}

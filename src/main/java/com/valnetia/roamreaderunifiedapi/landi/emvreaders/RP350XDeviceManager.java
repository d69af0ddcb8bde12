/*
 * Singleton manager for the RP350x reader, which is reached only through the audio jack.
 * Capability reads, beeps and user interface options are sent as Landi commands whose results go
 * to the caller's response handler, while a language change is reported as not supported and there
 * is no display or keypad. Device search does no scanning and reports one fixed audio jack device.
 * initialize raises the volume and registers a headset plug receiver, and release unregisters it,
 * with the isRegisteredForHeadsetPlugStateUpdates flag keeping the two in step.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommand;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.EnumMap;
import java.util.List;

/**
 * This class lets devices work through the audiojack
 */

public final class RP350XDeviceManager extends LandiReader implements TransactionManager {
    /**
     * Shared by both getInstance overloads and reset to null in release.
     */
    private static DeviceManager instance;

    private RP350XDeviceManager(LandiCommunicationManager landiCommunicationManager) {
        this.landiCommunicationManager = landiCommunicationManager;
    }

    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new RP350XDeviceManager(new LandiCommunicationManager());
        }
        return instance;
    }

    /*************************************
     * TransactionManager Implementation*
     ************************************/

    @Override
    public void getDeviceCapabilities(DeviceResponseHandler responseHandler) {
        // Both commands take their bytes from LandiCommandHelper and use the shared mTimeout.
        new LandiCommand(Command.ReadCapabilities, LandiCommandHelper.getReadCapabilitiesCommand(), mTimeout)
                .execute(landiCommunicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void generateBeep(DeviceResponseHandler responseHandler) {
        new LandiCommand(Command.GenerateBeep, LandiCommandHelper.getGenerateBeepCommand(), mTimeout)
                .execute(landiCommunicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void setUserInterfaceOptions(Integer cardInsertionTimeout, LanguageCode merchantLanguageCode,
                                        Byte pinPadOptions, Byte readerBackLightOnTransaction,
                                        DeviceResponseHandler responseHandler) {
        // The timeout is given in seconds and sent in milliseconds in a 16-bit field, so 65
        // seconds (65000) passes and 66 (66000) fails. The language must be non-null and the
        // backlight flag 0 or 1; pinPadOptions is not checked.
        if (cardInsertionTimeout * 1000 <= 65535
                && merchantLanguageCode != null
                && (readerBackLightOnTransaction == 0  //0=>Turn Off //1=>Turn On
                || readerBackLightOnTransaction == 1)) {
            // For example, 30 seconds becomes 30000, which is written as "7530".
            String paddedCardInsertionTimeOut = String.format("%04X", cardInsertionTimeout * 1000);//Cast to Hex, pad 0 to left.
            String paddedData = String.format("%s%s%02X%02X",
                    paddedCardInsertionTimeOut, //Card Insertion Time Out Field in Hex
                    merchantLanguageCode.getISO689CodeInHex(), //Language selection.
                    pinPadOptions, //Pin pad options in Hex
                    readerBackLightOnTransaction //Backlight control in Hex
            );
            // The length is the byte count of the data, since two hex characters make one byte; 20
            // hex characters give "000A".
            String length = String.format("%04X", paddedData.length() / 2);
            new LandiCommand(Command.ConfigureUserInterfaceOptions, "FF810600" + String.format("%s%s00", length, paddedData),
                    mTimeout).execute(landiCommunicationManager,
                    new LandiCommandCallback(responseHandler));
        } else {
            // Invalid input sends no command; an error response with InvalidParameters is posted
            // to the handler instead.
            EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
            response.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, response);
        }
    }

    @Override
    public void changeSystemLanguage(LanguageCode languageCode, DeviceResponseHandler defaultTransactionResponseHandler) {
        // The reader has no language change, so the handler always gets NOT_SUPPORTED_BY_READER.
        notifyHandlerOfError(Command.ChangeSystemLanguage, ErrorCode.NOT_SUPPORTED_BY_READER, defaultTransactionResponseHandler);
    }

    @Override
    public DisplayControl getDisplayControl() {
        return getNotSupportedDisplayControl();
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return getNotSupportedKeyPadControl();
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP350x;
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler) {
        LogUtils.write("RP350XDeviceManager", "initialize");
        // If a receiver was registered with an earlier context, it is unregistered first so that
        // calling initialize again does not register it twice.
        if (this.context != null
                && isRegisteredForHeadsetPlugStateUpdates) {
            // Unregister the previous audio jack listener before registering it again
            unregisterAudioJackListener(this.context, mHeadsetPlugStateReceiver);
        }
        // Keeps the application context rather than the caller's, since the receiver stays
        // registered until release.
        this.context = context.getApplicationContext();
        currentDeviceStatusHandler = deviceStatusHandler;
        raiseVolume();
        registerAudioJackListener(this.context, mHeadsetPlugStateReceiver);
        isRegisteredForHeadsetPlugStateUpdates = true;
        // The base initialization gets the original context and handler after the audio jack
        // setup.
        return super.initialize(context, deviceStatusHandler);
    }

    @Override
    public boolean release() {
        LogUtils.write("RP350XDeviceManager", "release");
        // Unregisters only when the flag shows a registration, then resets the flag so a second
        // release does not unregister again.
        if (isRegisteredForHeadsetPlugStateUpdates) {
            unregisterAudioJackListener(context, mHeadsetPlugStateReceiver);
        }
        isRegisteredForHeadsetPlugStateUpdates = false;
        instance = null;
        return super.release();
    }

    @Override
    public void searchDevices(Context context, Boolean includeBondedDevices, Long durationInMilliseconds, SearchListener searchListener) {
        // Every searchDevices overload ignores its duration, RSSI, bonding and type filters and
        // delegates to the three-argument version.
        searchDevices(context, true, searchListener);
    }

    @Override
    public void searchDevices(Context context, SearchListener searchListener) {
        searchDevices(context, true, searchListener);
    }

    @Override
    public void searchDevices(Context context, Boolean includeBondedDevices, Long durationInMilliseconds, Short lowRssi, Short highRssi, SearchListener searchListener) {
        searchDevices(context, true, searchListener);
    }

    @Override
    public void searchDevices(Context context, Boolean includeBondedDevices, SearchListener searchListener) {
        // Reports one fixed audio jack device and then completion, synchronously on the caller's
        // thread.
        searchListener.onDeviceDiscovered(new Device(getType(), CommunicationType.AudioJack, "RP350x", "Audio Jack"));
        searchListener.onDiscoveryComplete();
    }

    @Override
    public void searchDevices(Context context, Boolean includeBondedDevices, Long durationInMilliseconds, Short lowRssi, Short highRssi, List<CommunicationType> communicationTypes, SearchListener searchListener) {
        searchDevices(context, true, searchListener);
    }

    /**
     * Only the audio jack interface is reported as supported; USB, Bluetooth, NFC and RKI are not.
     */
    @Override
    protected boolean supportsUSBInterface() {
        return false;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return false;
    }

    @Override
    protected boolean supportsAudioJackInterface() {
        return true;
    }

    @Override
    protected boolean supportsNFC() {
        return false;
    }

    @Override
    protected boolean supportsRKI() {
        return false;
    }

    /**
     * The given communication manager is used only when no instance exists yet.
     */
    public static DeviceManager getInstance(LandiCommunicationManager landiCommunicationManager) {
        if (instance == null) {
            instance = new RP350XDeviceManager(landiCommunicationManager);
        }
        return instance;
    }
}

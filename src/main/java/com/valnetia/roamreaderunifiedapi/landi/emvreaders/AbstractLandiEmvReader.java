/*
 * Implements the shared behaviour of EMV card readers reached through the Landi communication
 * manager, over audio jack, Bluetooth or USB as each subclass's support checks allow. Every device
 * search funnels into one searchDevices overload, which builds a search mode, starts the manager's
 * scan with this object as its listener and can also list bonded Bluetooth devices on a pool
 * thread. Both sources feed postAvailableDevice, which drops duplicates into availableDevices and
 * forwards new ones to the current SearchListener until discovery completes or is cancelled.
 * initialize stores an application context, swaps the headset-plug receiver and reopens an already
 * activated device. Device commands are LandiCommand objects run against the shared manager, while
 * estate-manager requests first pass through submitAidBatch.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import com.alnolix.tem.library.android.Config.ConfigParameters;
import com.alnolix.tem.library.android.TemLibrary;
import com.landicorp.emv.comm.api.CommParameter;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DeviceInfo;
import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.EstateManagerCommand;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommand;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.AJConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.BTConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.USBForcedUserModeConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.USBTLVConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class AbstractLandiEmvReader extends LandiReader implements CommunicationManagerBase.DeviceSearchListener {
    private static final String logTag2 = "a";


    /**
     * Devices found during the current search. It is created or cleared at the start of each
     * search, so it stays null until the first search runs.
     */
    protected List<Device> availableDevices;
    protected DisplayControl mDisplayControl;
    protected  KeyPadControl mKeyPadControl;
    /**
     * Receives discovery events for the search in progress. It is set by searchDevices and cleared
     * by cancelSearch, discoverComplete and release, so a finished or abandoned search gets no
     * further callbacks.
     */
    private SearchListener searchListener;


    @Override
    public void cancelSearch() {
        // The listener is dropped before the manager is stopped, so any discovery callback that
        // arrives while stopping reaches no one.
        searchListener = null;
        CommunicationManagerBase.stopSearchDevices();
    }

    @Override
    public void changeSystemLanguage(LanguageCode newLanguageCode, DeviceResponseHandler responseHandler) {
        // Language changes are not offered on these readers; the handler gets
        // NOT_SUPPORTED_BY_READER straight away and nothing is sent to the device.
        notifyHandlerOfError(Command.ChangeSystemLanguage, ErrorCode.NOT_SUPPORTED_BY_READER, responseHandler);
    }

    /**
     * Called by the communication manager when a scan ends; the listener is notified once and then
     * cleared, so a second completion call does nothing.
     */
    @Override
    public void discoverComplete() {
        LogUtils.writeInfo(logTag2, "discoveryComplete");
        if (searchListener != null) {
            searchListener.onDiscoveryComplete();
            searchListener = null;
        }
    }

    /**
     * Converts one manager-reported device into a Device for its channel and passes it to
     * postAvailableDevice, which ignores the null produced for a Bluetooth entry with no
     * identifier.
     */
    @Override
    public void discoverOneDevice(DeviceInfo device) {
        Map<Parameter, Object> deviceParameters = new EnumMap<Parameter, Object>(Parameter.class);
        Device foundDevice;
        // An audio-jack result is reported only when the subclass supports that interface;
        // otherwise it falls through to the USB branch below.
        if (supportsAudioJackInterface() && device.getDevChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
            foundDevice = new Device(getType(), CommunicationType.AudioJack, "AUDIOJACK", "AUDIOJACK");
        } else if (device.getDevChannel() == CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH) {
            if (device.getIdentifier() != null) {
                // The signal strength travels with the Bluetooth device in its parameter map so
                // listeners can rank or filter what they see.
                deviceParameters.put(Parameter.BluetoothDeviceRssi, device.getRSSI());
                foundDevice = new Device(getType(), CommunicationType.Bluetooth, device.getName(), device.getIdentifier(), deviceParameters);
            } else {
                foundDevice = null;
            }
        } else {
            // Any other channel is treated as USB: the manager's device name is used as the key
            // into UsbManager's device list, and if no entry matches, null is stored as the
            // UsbDeviceInfo value.
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            UsbDevice usbDevice = deviceList.get(device.getName());
            deviceParameters.put(Parameter.UsbDeviceInfo, usbDevice);
            foundDevice = new Device(getType(), CommunicationType.Usb, device.getName(), device.getIdentifier(), deviceParameters);
        }
        postAvailableDevice(foundDevice);
    }

    @Override
    public void enableFirmwareUpdateMode(DeviceResponseHandler responseHandler) {
        // Builds the firmware-update command through LandiCommandHelper and sends it with the
        // reader's standard timeout; the callback adapts the device's reply for the caller's
        // handler.
        new LandiCommand(Command.EnableFirmwareUpdateMode, LandiCommandHelper.getEnableFirmwareUpdateCommand(), mTimeout).execute(landiCommunicationManager, new LandiCommandCallback(responseHandler));
    }

    /**
     * Returns the adapter's bonded Bluetooth devices right away, with no scan and without touching
     * availableDevices; the list is empty when the platform has no Bluetooth adapter.
     */
    @Override
    public List<Device> getAvailableDevices() {
        List<Device> devices = new ArrayList<Device>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            for (BluetoothDevice bluetoothDevice : adapter.getBondedDevices()) {
                devices.add(new Device(this.getType(), CommunicationType.Bluetooth, bluetoothDevice.getName(), bluetoothDevice.getAddress()));
            }
        }
        return devices;
    }

    @Override
    public void getDeviceStatistics(DeviceResponseHandler responseHandler) {
        // Same pattern as enableFirmwareUpdateMode: a helper-built command, the shared timeout and
        // a callback wrapping the handler.
        new LandiCommand(Command.DeviceStatistics, LandiCommandHelper.getDeviceStatisticsCommand(), mTimeout).execute(landiCommunicationManager, new LandiCommandCallback(responseHandler));

    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler) {
        // Defaults to no calibration data; this call then reaches the four-argument overload with
        // a 30-second readiness timeout.
        return initialize(context, false, deviceStatusHandler);
    }

    @Override
    public void initializeEstateManager(String ipAddress, int portNumber, final DeviceResponseHandler responseHandler) {
        // submitAidBatch reports TemLibraryNotSupported to the handler and returns false, so the
        // handler's only response here is that error.
        if (submitAidBatch(Command.InitializeEstateManager, responseHandler)) {
            final ConfigParameters configParameters = new ConfigParameters();
            configParameters.setIpServer(ipAddress);
            configParameters.setPortServer(portNumber);
            configParameters.setCallingMethod(5);
            configParameters.setAuthorisedActivities(7);
            configParameters.setOfflineInstallMode(1);
            configParameters.setContractNumber("");
            configParameters.setSSLMode(0);
            configParameters.setCertClientPath("/etc/cert/ClientCert.pem");
            configParameters.setKeyClientPath("/etc/cert/ClientCertKey.pem");
            configParameters.setCertServerPath("/etc/cert/ServerCertPub.pem");
            configParameters.setApplicationId("ntpt3-mpos-client");
            configParameters.setApplicationVersion("0.2.4-r0");

            final EnumMap<Parameter, Object> responseMap = new EnumMap<>(Parameter.class);
            responseMap.put(Parameter.Command, Command.InitializeEstateManager);

            if (ipAddress == null || ipAddress.isEmpty()) {
                responseMap.put(Parameter.ResponseCode, ResponseCode.Error);
                responseMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                LogUtils.writeError(logTag2, "Invalid IP Address - TEM sandbox creation failed");
                responseHandler.onResponse(responseMap);
            }

            // The reader's serial number, obtained from the capabilities query, becomes the
            // terminal id given to TemLibrary.init.
            getDeviceCapabilities(new DeviceResponseHandler() {
                @Override
                public void onResponse(Map<Parameter, Object> result) {
                    //Use the serial number as TID and initialise the TEM library
                    if ((ResponseCode)result.get(Parameter.ResponseCode) == ResponseCode.Success){
                        String posSerialNumber = (String)result.get(Parameter.InterfaceDeviceSerialNumber);
                        TemLibrary.init(context,AbstractLandiEmvReader.this, posSerialNumber, configParameters);
                        LogUtils.write(logTag2, "TEM Library initialized with tid: " + posSerialNumber);
                        responseMap.put(Parameter.ResponseCode, ResponseCode.Success);
                    } else {
                        responseMap.put(Parameter.ResponseCode, ResponseCode.Error);
                        responseMap.put(Parameter.ErrorCode, result.get(Parameter.ErrorCode));
                        LogUtils.writeError(logTag2, "Failed to get serial number - TEM sandbox creation failed");
                    }
                    // The result goes to the handler on the UI thread, whether initialisation
                    // succeeded or failed.
                    postResponseOnUiThread(responseHandler, responseMap);
                }

                @Override
                public void onProgress(ProgressMessage message, String extraInfo) {
                    // No progress is reported during the operation
                }
            });
        }
    }


    /**
     * Single entry point for found devices from both the manager scan and the bonded-device task.
     * Null entries and devices already in the list, as judged by Device's equals, are dropped, so
     * each device reaches the listener at most once per search.
     */
    protected void postAvailableDevice(Device device) {
        if (device != null && !availableDevices.contains(device)) {
            LogUtils.write(logTag2, "postAvailableDevice::" + device.toString());
            availableDevices.add(device);
            if (searchListener != null) {
                searchListener.onDeviceDiscovered(device);
            }
        }
    }

    /**
     * Unregisters the headset-plug receiver only when the audio jack is the active transport and a
     * receiver was registered. The flag and listener are reset in every case before the base class
     * releases the connection.
     */
    @Override
    public boolean release() {
        LogUtils.write(logTag2, "release::" + getActivatedDeviceCommunicationType());
        if (supportsAudioJackInterface() && getActivatedDeviceCommunicationType() == CommunicationType.AudioJack) {
            if (isRegisteredForHeadsetPlugStateUpdates) {
                unregisterAudioJackListener(context, mHeadsetPlugStateReceiver);
            }
        }
        isRegisteredForHeadsetPlugStateUpdates = false;
        searchListener = null;
        return super.release();
    }

    @Override
    public void searchDevices(Context context, Boolean discoverBluetoothBondedDevices, Long discoveryDurationInMilliseconds, SearchListener searchListener) {
        // Passes null for both RSSI bounds, which leads the main overload to start an unfiltered
        // scan.
        searchDevices(context, discoverBluetoothBondedDevices, discoveryDurationInMilliseconds, null, null, searchListener);
    }


    @Override
    public void sendEstateManagerCommand(EstateManagerCommand command, final DeviceResponseHandler responseHandler) {
        // Like the other estate-manager entry points, this is gated by submitAidBatch, which sends
        // the TemLibraryNotSupported error to the handler and returns false.
        if (submitAidBatch(Command.EstateManagerCommand, responseHandler)) {
            final int callType;
            // ReportDeviceFirmwareStatus is mapped to call type 4; every other command is mapped
            // to 0.
            switch (command) {
                case ReportDeviceFirmwareStatus:
                    callType = 4;
                    break;
                default:
                    callType = 0;
            }
            // performCall runs on a background executor so it stays off the UI thread; a return
            // code of zero means success, and any other code is passed back inside ErrorDetails.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    int returnCode = TemLibrary.performCall(callType, context.getFilesDir().getAbsolutePath());
                    EnumMap<Parameter, Object> m = new EnumMap<Parameter, Object>(Parameter.class);
                    m.put(Parameter.Command, Command.EstateManagerCommand);
                    if (returnCode == 0) {
                        m.put(Parameter.ResponseCode, ResponseCode.Success);
                        LogUtils.write(logTag2, "TEM call success - reason : " + command.name());
                    } else {
                        m.put(Parameter.ResponseCode, ResponseCode.Error);
                        m.put(Parameter.ErrorDetails, "TEM Error : " + returnCode);
                    }
                    postResponseOnUiThread(responseHandler, m);
                }
            });
        }
    }


    @Override
    public void updateFirmware(String updateFilePath, DeviceResponseHandler responseHandler) {
        // The firmware file is handed to the communication manager, which reports progress and the
        // result through the wrapped handler and reports connection changes through the shared
        // connection callback.
        landiCommunicationManager.updateFirmware(updateFilePath, new LandiCommandCallback(responseHandler), landiConnectionCallback);
    }

    //Execute the TEM management plan in the background
    @Override
    public void updateFirmwareViaEstateManager(DeviceResponseHandler responseHandler) {
        // Gated by submitAidBatch as well, so the caller receives the TemLibraryNotSupported error
        // from it.
        if (submitAidBatch(Command.EstateManagerUpdateFirmware, responseHandler)) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    int returnCode = TemLibrary.executeMngmtPlan();
                    EnumMap<Parameter, Object> m = new EnumMap<Parameter, Object>(Parameter.class);
                    m.put(Parameter.Command, Command.EstateManagerUpdateFirmware);
                    if (returnCode == 0) {
                        m.put(Parameter.ResponseCode, ResponseCode.Success);
                        LogUtils.write(logTag2, "TEM execute management plan success");
                    } else {
                        m.put(Parameter.ResponseCode, ResponseCode.Error);
                        m.put(Parameter.ErrorDetails, "TEM Error: " + returnCode);
                    }
                    responseHandler.onResponse(m);
                }
            });
        }
    }

    /**
     * Chooses how a connection is opened from the device's transport. An RP450c on USB gets the
     * forced user-mode behaviour, other USB readers get the TLV behaviour, and a null device falls
     * back to the audio-jack behaviour.
     */
    private ConnectionBehavior createConnectionBehavior(Device activeDevice) {
        if (activeDevice != null) {
            switch (activeDevice.getConnectionType()) {
                case Bluetooth:
                    return new BTConnectionBehavior();
                case AudioJack:
                    return new AJConnectionBehavior();
                case Usb:
                    if (activeDevice.getDeviceType() == DeviceType.RP450c) {
                        return new USBForcedUserModeConnectionBehavior();
                    } else {
                        return new USBTLVConnectionBehavior();
                    }
            }
        }
        return new AJConnectionBehavior();
    }

    @Override
    public boolean initialize(Context context, boolean useCalibrationData, DeviceStatusHandler deviceStatusHandler) {
        // Gives callers a 30-second default for how long the device may take to become ready.
        return initialize(context, useCalibrationData, 30, deviceStatusHandler);
    }

    @Override
    public void searchDevices(Context context, Boolean discoverBluetoothBondedDevices, SearchListener searchListener) {
        // Fills in the default discovery duration from DeviceManager.
        searchDevices(context, discoverBluetoothBondedDevices, DeviceManager.DEFAULT_DISCOVERY_DURATION_IN_MILLISECONDS, searchListener);
    }

    @Override
    public boolean initialize(Context context, boolean useCalibrationData, int deviceTimeoutToReadyInSeconds, DeviceStatusHandler deviceStatusHandler) {
        if (useCalibrationData) {
            // With calibration requested, fixed Bluetooth communication parameters are stored for
            // use when a device is opened below.
            calibrationParams = new CalibrationParameters(new CommParameter(new BluetoothCommParam((short) 13), CommParameter.CommParamType.TYPE_BLUETOOTH));
        }
        // Any receiver registered by an earlier initialize is removed using the earlier context,
        // before this.context is replaced; otherwise it could never be unregistered.
        if (supportsAudioJackInterface() && this.context != null && isRegisteredForHeadsetPlugStateUpdates) {
            unregisterAudioJackListener(this.context, mHeadsetPlugStateReceiver);
            isRegisteredForHeadsetPlugStateUpdates = false;
        }
        // Only the application context is kept, so the stored reference does not pin the caller's
        // activity or service.
        this.context = context.getApplicationContext();
        currentDeviceStatusHandler = deviceStatusHandler;
        LogUtils.write(logTag2, "initialize::communicationType::" + getActivatedDeviceCommunicationType());

        // Display and keypad controls are fetched on every initialize so they match the current
        // state of the reader.
        mDisplayControl = getDisplayControl();
        mKeyPadControl = getKeypadControl();

        // The base class is given the caller's original context, not the application context
        // stored above.
        boolean retVal = super.initialize(context, deviceStatusHandler);
        // An audio-jack reader waits for headset-plug events instead of being opened now. For
        // other transports, a device the manager already has as activated is reopened with the
        // readiness timeout, stored as the Bluetooth connection timeout. If no device is
        // activated, nothing is opened.
        if (supportsAudioJackInterface() && getActivatedDeviceCommunicationType() == CommunicationType.AudioJack) {
            registerAudioJackListener(this.context, mHeadsetPlugStateReceiver);
            isRegisteredForHeadsetPlugStateUpdates = true;
        } else {
            Device activeDevice = landiCommunicationManager.getActivatedDevice();
            if (activeDevice != null) {
                DeviceConnectionInfo params = new DeviceConnectionInfo(activeDevice, calibrationParams);
                params.setBluetoothConnectionTimeout(deviceTimeoutToReadyInSeconds);
                openDevice(params, createConnectionBehavior(activeDevice), landiConnectionCallback);
            }
        }
        return retVal;
    }

    @Override
    public void searchDevices(Context context, SearchListener searchListener) {
        // Convenience form that includes bonded Bluetooth devices and uses the default discovery
        // duration.
        searchDevices(context, true, searchListener);
    }

    @Override
    public void searchDevices(Context context, Boolean discoverBluetoothBondedDevices, Long discoveryDurationInMilliseconds, Short lowRssi, Short highRssi, SearchListener searchListener) {
        // Lists every transport this reader supports, so the main overload searches all of them.
        List<CommunicationType> communicationTypes = new ArrayList<>();
        if (supportsAudioJackInterface()) {
            communicationTypes.add(CommunicationType.AudioJack);
        }
        if (supportsBluetoothInterface()) {
            communicationTypes.add(CommunicationType.Bluetooth);
        }
        if (supportsUSBInterface()) {
            communicationTypes.add(CommunicationType.Usb);
        }
        searchDevices(context,
                discoverBluetoothBondedDevices,
                discoveryDurationInMilliseconds,
                lowRssi,
                highRssi,
                communicationTypes,
                searchListener);
    }

    @Override
    public void searchDevices(Context context,
                              Boolean discoverBluetoothBondedDevices,
                              Long discoveryDurationInMilliseconds,
                              Short lowRssi,
                              Short highRssi,
                              List<CommunicationType> communicationTypes,
                              SearchListener searchListener) {
        // A context given at search time is kept only if initialize has not already set one.
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
        // The found-device list is emptied at the start of each search, so duplicate checks apply
        // within one search only.
        if (availableDevices != null) {
            availableDevices.clear();
        } else {
            availableDevices = new ArrayList<>();
        }
        this.searchListener = searchListener;

        // Bonded Bluetooth devices are listed only when the caller asks for them and Bluetooth is
        // both supported and requested.
        if (discoverBluetoothBondedDevices && supportsBluetoothInterface() && communicationTypes.contains(CommunicationType.Bluetooth)) {
            new BondedDevicesTask().runOnThreadPool();
        }

        // The mode name is built from the requested and supported transports in the fixed order
        // AUDIOJACK, BLUETOOTH, USB, joined by underscores. For example, audio jack plus USB gives
        // AUDIOJACK_USB. If none qualify, the default AUDIOJACK mode stays.
        CommunicationManagerBase.SearchMode searchMode = CommunicationManagerBase.SearchMode.AUDIOJACK;
        StringBuilder sb = new StringBuilder();
        if (communicationTypes.contains(CommunicationType.AudioJack) && supportsAudioJackInterface()) {
            sb.append("AUDIOJACK");
        }
        if (communicationTypes.contains(CommunicationType.Bluetooth) && supportsBluetoothInterface()) {
            if (sb.length() > 0) {
                sb.append("_");
            }
            sb.append("BLUETOOTH");
        }
        if (communicationTypes.contains(CommunicationType.Usb) && supportsUSBInterface()) {
            if (sb.length() > 0) {
                sb.append("_");
            }
            sb.append("USB");
        }
        if (sb.length() > 0) {
            // Enum valueOf throws IllegalArgumentException when SearchMode has no constant with
            // the built name.
            searchMode = CommunicationManagerBase.SearchMode.valueOf(sb.toString());
        }

        // The RSSI-filtered scan is used only when both bounds are given; with either bound
        // missing, the scan is unfiltered.
        if (lowRssi != null && highRssi != null) {
            CommunicationManagerBase.searchDevices(this, searchMode, context, discoveryDurationInMilliseconds, lowRssi, highRssi);
        } else {
            CommunicationManagerBase.searchDevices(this, searchMode, context, discoveryDurationInMilliseconds);
        }
    }

    /**
     * Reads bonded Bluetooth devices off the UI thread, then posts them from onPostExecute, which
     * AsyncTask runs on the UI thread. This keeps them in the same flow as live scan results.
     */
    private class BondedDevicesTask extends AsyncTask<Void, Void, List<Device>> {

        @Override
        protected List<Device> doInBackground(Void... voids) {
            List<Device> devices = new ArrayList<Device>();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                for (BluetoothDevice bluetoothDevice : adapter.getBondedDevices()) {
                    // Bonded entries without an address are skipped, because the address serves as
                    // the device identifier.
                    if (bluetoothDevice.getAddress() != null) {
                        devices.add(new Device(AbstractLandiEmvReader.this.getType(), CommunicationType.Bluetooth, bluetoothDevice.getName(), bluetoothDevice.getAddress()));
                    }
                }
            }
            return devices;
        }

        @Override
        protected void onPostExecute(List<Device> foundDevices) {
            for (Device foundDevice : foundDevices) {
                postAvailableDevice(foundDevice);
            }
        }

        /**
         * Runs on the thread-pool executor rather than the serial default, so this task does not
         * wait behind other AsyncTasks.
         */
        protected void runOnThreadPool() {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // The TEM library is not supported: always reports the error to the handler and returns false
    private boolean submitAidBatch(Command command, DeviceResponseHandler responseHandler) {
        // The map carries the calling command so the handler can tell which request failed.
        Map<Parameter, Object> resultMap = new EnumMap<Parameter, Object>(Parameter.class);
        resultMap.put(Parameter.Command, command);
        resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
        resultMap.put(Parameter.ErrorCode, ErrorCode.TemLibraryNotSupported);
        responseHandler.onResponse(resultMap);
        return false;
    }
}

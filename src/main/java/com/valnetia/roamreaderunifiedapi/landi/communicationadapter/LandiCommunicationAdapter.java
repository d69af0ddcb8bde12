/*
 * Adapts the Landi card-reader library to the CommunicationAdapterInterface. open builds a
 * channel-specific communication manager from the connection info and stores it in one field,
 * which execute, close, key injection, firmware update and the cancel methods all read. Commands
 * go out as hex strings turned into byte lists. The library's asynchronous replies come back
 * through CommandCommunicationCallback, which maps Landi responses and error numbers onto
 * CommandCallback events, while connection-level errors go through
 * ConnectionCommunicationCallback, which can close the adapter. Over USB_TLV, key injection and
 * firmware download first close TLV and open an HID connection, and TLV is reopened afterwards on
 * the paths that handle it.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import android.content.Context;

import com.landicorp.download.download;
import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CalibrateParamCallback;
import com.landicorp.emv.comm.api.CommParameter;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.landicorp.rkmssrc.RKMSInjection;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.USBHIDConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.USBTLVConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;
import com.valnetia.roamreaderunifiedapi.utils.Runner;

import java.util.List;

public class LandiCommunicationAdapter implements CommunicationAdapterInterface {
    private static final String TAG = "LandiCommunicationAdapter";

    private Context context;
    /**
     * Set by open and cleared by close; most methods treat null as meaning no reader is open, and
     * getDeviceCommunicationChannel falls back to AUDIOJACK in that case.
     */
    private CommunicationManagerBase communicationManager;
    /**
     * Separate downloader object used for firmware downloads over USB_HID, and the object that
     * cancelFirmwareUpdate cancels on any channel other than Bluetooth.
     */
    private download downloader = new download();

    /**
     * The context is kept only for creating communication managers in open and in the calibration
     * methods.
     */
    public LandiCommunicationAdapter(Context context) {
        this.context = context;
    }

    @Override
    public boolean cancelExecute() {
        // Returns false when no manager is stored; true only means the cancel request was handed
        // to the library, not that an exchange was running.
        if (communicationManager != null) {
            communicationManager.cancelExchange();
            return true;
        }

        return false;
    }

    @Override
    public void cancelFirmwareUpdate() {
        // Bluetooth downloads run through the manager's own downLoad, so they are cancelled there.
        // Other channels go to the shared downloader, which downloadFirmware uses for USB_HID.
        // With no manager the channel reads as AUDIOJACK, so the downloader path is taken.
        if (this.getDeviceCommunicationChannel() == CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH) {
            if (communicationManager != null) {
                communicationManager.cancelDownload();
            }
        } else {
            downloader.cancelDownload();
        }
    }

    @Override
    public void cancelOpen() {
        if (communicationManager != null) {
            communicationManager.breakOpenProcess();
        }
    }

    @Override
    public void close(final String message, final ConnectionCallback connectionCallback) {
        // The close work is handed to Runner, and the connection callback hears onClose only after
        // the manager has been closed and the field cleared.
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                if (communicationManager != null) {
                    communicationManager.closeDevice();
                }

                // The audio jack manager also holds an audio resource beyond the device
                // connection. The cast relies on the manager for the AUDIOJACK channel being an
                // AudioJackManager, and any exception while releasing the resource is only logged.
                if (LandiCommunicationAdapter.this.getDeviceCommunicationChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK && communicationManager != null) {
                    try {
                        ((AudioJackManager) communicationManager).closeAudioResource();
                    } catch (Exception e) {
                        // If Audio Resource doesn't exist, no need to do anything
                        LogUtils.write(TAG, e);
                    }
                }
                // Clearing the field makes isConnected return false and makes later execute calls
                // report CardReaderNotConnected until open runs again.
                communicationManager = null;

                if (connectionCallback != null){
                    connectionCallback.onClose(message);
                }
            }
        });
    }

    @Override
    public void execute(final Command command, final String commandString, final int timeout, final CommandCallback commandCallback) {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                // The connection check happens inside the runnable, so the state at the time the
                // work runs decides the outcome, not the state when execute was called.
                if (communicationManager != null && communicationManager.isConnected()) {
                    // Spaces are stripped so commands can be written as spaced hex, for example
                    // "02 00 0A" becomes "02000A" before it is converted to the byte list.
                    String commandData = commandString.replaceAll(" ", "");

                    //Convert the commandString into a list of bytes
                    List<Byte> sendBytes = ByteUtils.hexString2ByteArrayList(commandData);

                    // A null or empty byte list is reported as InvalidParameters without
                    // contacting the reader.
                    if (sendBytes != null && sendBytes.size() > 0) {
                        LogUtils.write(TAG, "Sent command");
                        // A return of 0 only means the exchange started. The reply, progress, send
                        // confirmation, timeout or error arrives later through
                        // CommandCommunicationCallback, which keeps the command and its original
                        // string for reporting.
                        int exchangeResult = communicationManager.exchangeData(sendBytes, timeout, new CommandCommunicationCallback(command, commandString, commandCallback));
                        switch (exchangeResult) {
                            case 0:
                                //Do Nothing Exchange started.
                                break;
                            // Return codes -1, -3 and -4, and any value not listed, are all
                            // treated as a busy reader: a DeviceBusy progress event is sent first,
                            // then CardReaderBusy. Only -2 maps to CardReaderNotConnected.
                            case -3:
                            case -4:
                            case -1:
                                commandCallback.onProgress(command, ProgressMessage.DeviceBusy, null);
                                commandCallback.onError(command, ErrorCode.CardReaderBusy, "", null);
                                break;
                            case -2:
                                commandCallback.onError(command, ErrorCode.CardReaderNotConnected, "", null);
                                break;
                            default:
                                commandCallback.onProgress(command, ProgressMessage.DeviceBusy, null);
                                commandCallback.onError(command, ErrorCode.CardReaderBusy, "", null);
                        }
                    } else {
                        commandCallback.onError(command, ErrorCode.InvalidParameters, "", null);
                    }
                } else {
                    commandCallback.onError(command, ErrorCode.CardReaderNotConnected, "", null);
                }
            }
        });
    }

    @Override
    public CommunicationType getActiveCommunicationType() {
        // Reports UNKNOWN both when nothing was opened and when a manager exists but is no longer
        // connected.
        if (communicationManager != null && communicationManager.isConnected()) {
            return LandiHelper.getCommunicationType(communicationManager.getDeviceCommunicationChannel());
        }
        return CommunicationType.UNKNOWN;
    }

    @Override
    public boolean isConnected() {
        return (communicationManager != null && communicationManager.isConnected());
    }


    @Override
    public void open(final DeviceConnectionInfo deviceConnectionInfo, final ConnectionCallback connectionCallback) {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                // The SDK's channel from the connection info is mapped to the Landi channel, and
                // the manager obtained for it replaces whatever manager was stored before.
                CommunicationManagerBase.DeviceCommunicationChannel deviceCommunicationChannel = LandiHelper.getDeviceCommunicationChannel(deviceConnectionInfo.getCommunicationChannel());

                communicationManager = CommunicationManagerBase.getInstance(deviceCommunicationChannel, context);

                final Device device = deviceConnectionInfo.getDevice();
                final CalibrationParameters calibrationParameters = deviceConnectionInfo.getCalibrationParameters();

                // When the connection info has no device, a null identifier is passed on to
                // openDevice.
                String deviceIdentifier = null;
                if (device != null) {
                    deviceIdentifier = device.getIdentifier();
                }

                // Only the Bluetooth manager takes an opening break timeout. The cast relies on
                // getInstance returning a BluetoothManager for that channel.
                if (deviceCommunicationChannel == CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH) {
                    BluetoothManager bluetoothManager = (BluetoothManager) communicationManager;

                    bluetoothManager.setOpeningBreakTimeout(deviceConnectionInfo.getBluetoothConnectionTimeout());
                }

                int deviceStatus;
                // When calibration parameters are present, they go to the openDevice overload that
                // takes communication parameters. Both calls open in duplex mode with a
                // ConnectionCommunicationCallback that later receives connection-level errors.
                if (calibrationParameters == null) {
                    deviceStatus = communicationManager.openDevice(deviceIdentifier, new ConnectionCommunicationCallback(connectionCallback), CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
                } else {
                    deviceStatus = communicationManager.openDevice(deviceIdentifier, calibrationParameters.getParams(), new ConnectionCommunicationCallback(connectionCallback), CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
                }

                // The int status is turned into LandiDeviceStatus, and only OPEN_DEVICE_SUCCESS
                // counts as success; every other status goes to onOpenError with the enum value.
                // The manager field keeps the new instance whether or not the open succeeded.
                LandiDeviceStatus enumDeviceStatus = LandiDeviceStatus.getEnum(deviceStatus);
                LogUtils.write(TAG, "openDevice::deviceStatus::" + enumDeviceStatus.toString());
                switch (enumDeviceStatus) {
                    case OPEN_DEVICE_SUCCESS:
                        if (null != connectionCallback) {
                            connectionCallback.onOpenSuccess();
                        }
                        break;
                    default:
                        if (null != connectionCallback) {
                            String message = "Landi OpenDevice Error::" + enumDeviceStatus.toString();
                            connectionCallback.onOpenError(enumDeviceStatus);
                        }
                }
            }
        });
    }

    @Override
    public void startCalibration(CalibrationListener calibrationListener) {
        // Calibration uses an audio-jack manager fetched here rather than the stored field, so it
        // does not depend on open having been called.
        CommunicationManagerBase communicationManager = CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK, context);
        // The Landi result comes back through CalibrationParamCallback, which converts the status
        // number and the parameters into the SDK's own types.
        communicationManager.calibrateCommParameter("", new CalibrationParamCallback(calibrationListener));
    }

    @Override
    public void stopCalibration() {
        // stopCalibrate goes to a manager fetched the same way as in startCalibration, not to the
        // stored field.
        CommunicationManagerBase communicationManager = CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK, context);
        communicationManager.stopCalibrate();
    }

    @Override
    public void triggerRki(final String deviceGroupName, final DeviceConnectionInfo deviceConnectionInfo, final CommandCallback commandCallback) {
        // With no stored manager there is no connection to inject keys through, so
        // ReaderNotInitialized is reported at once.
        if (communicationManager != null) {
            LogUtils.write(TAG, "Triggering RKI via " + getActiveCommunicationType());
            // Only USB_TLV needs the switch to an HID connection; any other channel runs the
            // injection directly on the open connection.
            if (getDeviceCommunicationChannel() == CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV) {
                //Close TLV
                LogUtils.write(TAG, "Closing USB_TLV connection");
                communicationManager.closeDevice();
                //Perform RKI
                LogUtils.write(TAG, "Opening USB_HID connection");
                /**
                 * In order to perform the RKI using Landi we have to do the following:
                 * 1. Close the TLV Connection, so that we can open the HID Connection
                 * 2. Open the HID Connection
                 * 3. Perform the RKI
                 * 4. Close the HID Connection
                 * 5. Open the TLV Connection
                 */
                new USBHIDConnectionBehavior().connect(this, deviceConnectionInfo, new ConnectionCallback() {
                    @Override
                    public void onClose(String message) {
                        LogUtils.write(TAG, "triggerRki()::onClose");
                    }

                    @Override
                    public void onOpenSuccess() {
                        LogUtils.write(TAG, "triggerRki()::onOpenSuccess::Starting RKI");
                        // The channel is read here, after the HID connect, so performRki receives
                        // the channel of the manager now stored. When that channel is USB_HID,
                        // performRki reopens TLV once the injection ends.
                        performRki(deviceGroupName, getDeviceCommunicationChannel(), deviceConnectionInfo, commandCallback);
                    }

                    @Override
                    public void onOpenError(LandiDeviceStatus deviceStatus) {
                        LogUtils.write(TAG, "triggerRki()::onOpenError");
                        commandCallback.onError(Command.TriggerRki, ErrorCode.CardReaderNotConnected, null, null);
                    }
                });
            } else {
                // The channel passed here is the current one, so performRki reopens TLV afterwards
                // only if that channel is already USB_HID.
                performRki(deviceGroupName, getDeviceCommunicationChannel(), deviceConnectionInfo, commandCallback);
            }
        } else {
            commandCallback.onError(Command.TriggerRki, ErrorCode.ReaderNotInitialized, null, null);
        }
    }

    @Override
    public void updateFirmware(String firmwareFilePath, DeviceConnectionInfo deviceConnectionInfo, final CommandCallback commandCallback, final ConnectionCallback connectionCallback) {
        // As with key injection, a missing manager is reported as ReaderNotInitialized and USB_TLV
        // is switched to HID before downloading.
        if (communicationManager != null) {
            LogUtils.write(TAG, "Updating firmware via " + getActiveCommunicationType());
            if (getDeviceCommunicationChannel() == CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV) {
                //Close TLV
                LogUtils.write(TAG, "Closing USB_TLV connection");
                communicationManager.closeDevice();
                //Open HID
                LogUtils.write(TAG, "Opening USB_HID connection");
                /**
                 * In order to download the firmware using Landi we have to do the following:
                 * 1. Close the TLV Connection, so that we can open the HID Connection
                 * 2. Open the HID Connection
                 * 3. Perform the Download
                 * On a download error the HID Connection is closed and the TLV Connection is reopened.
                 */
                new USBHIDConnectionBehavior().connect(this, deviceConnectionInfo, new ConnectionCallback() {
                    @Override
                    public void onClose(String message) {
                        LogUtils.write(TAG, "updateFirmware()::onClose");
                    }

                    @Override
                    public void onOpenSuccess() {
                        //Download using USB_HID
                        LogUtils.write(TAG, "updateFirmware()::onOpenSuccess::Starting firmware update");
                        // UsbDownloadCallback extends the normal download callback so that a
                        // failed HID download also tries to reconnect over TLV.
                        downloadFirmware(getDeviceCommunicationChannel(), firmwareFilePath, new UsbDownloadCallback(firmwareFilePath, deviceConnectionInfo, commandCallback, connectionCallback));
                    }

                    @Override
                    public void onOpenError(LandiDeviceStatus deviceStatus) {
                        LogUtils.write(TAG, "updateFirmware()::onOpenError");
                        commandCallback.onError(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected, null, null);
                    }
                });
            } else {
                //Download the firmware as normal
                downloadFirmware(this.getDeviceCommunicationChannel(), firmwareFilePath, new FirmwareDownloadCallback(commandCallback, connectionCallback));
            }
        } else {
            commandCallback.onError(Command.UpdateFirmware, ErrorCode.ReaderNotInitialized, null, null);
        }
    }

    /**
     * Returns the active communication channel for the LandiCommunicationAdapter,
     * or AUDIOJACK when there is no communication manager.
     *
     * @return DeviceCommunicationChannel
     */
    private CommunicationManagerBase.DeviceCommunicationChannel getDeviceCommunicationChannel() {
        // The AUDIOJACK fallback matters to callers that compare against specific channels, such
        // as cancelFirmwareUpdate and ConnectionCommunicationCallback.onError.
        if (communicationManager != null) {
            return communicationManager.getDeviceCommunicationChannel();
        } else {
            return CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
        }
    }

    /**
     * This method will download the firmware using the correct protocol for the comms channel
     *
     * @param deviceCommunicationChannel
     * @param filePath
     * @param firmwareDownloadCallback
     */
    private void downloadFirmware(final CommunicationManagerBase.DeviceCommunicationChannel deviceCommunicationChannel, final String filePath, final FirmwareDownloadCallback firmwareDownloadCallback) {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                // USB_HID downloads go through the separate downloader, which receives the manager
                // and a final true flag. Every other channel, Bluetooth included, uses the
                // manager's own downLoad. Both report through the same DownloadCallback.
                if (deviceCommunicationChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_HID) {
                    downloader.downLoad(communicationManager, filePath, firmwareDownloadCallback, true);
                } else {
                    communicationManager.downLoad(filePath, firmwareDownloadCallback);
                }
            }
        });
    }

    /**
     * This method will perform the Key Injection using the correct protocol for the interface.
     *
     * @param rkiVendor
     */
    private void performRki(final String rkiVendor, final CommunicationManagerBase.DeviceCommunicationChannel initialCommunicationChannel, final DeviceConnectionInfo deviceConnectionInfo, final CommandCallback commandCallback) {
        // A new injection object is created for each call. InjectionJob receives the manager, the
        // vendor string (the deviceGroupName from triggerRki) and null, and returns a status byte
        // where 0x00 means success.
        final RKMSInjection rkmsInjection = new RKMSInjection();
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                Byte rkiResult = rkmsInjection.InjectionJob(communicationManager, rkiVendor, null);
                // The channel captured before the injection decides the follow-up. For USB_HID,
                // the HID connection is closed and TLV reopened before the outcome is reported.
                if (initialCommunicationChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_HID) {
                    LogUtils.write(TAG, "Closing USB_HID connection");
                    //Closed HID
                    communicationManager.closeDevice();
                    LogUtils.write(TAG, "Opening USB_TLV connection");
                    /**
                     * We now have to reopen TLV because the RKI was performed over HID
                     */
                    new USBTLVConnectionBehavior().connect(LandiCommunicationAdapter.this, deviceConnectionInfo, new ConnectionCallback() {
                        @Override
                        public void onClose(String message) {
                            LogUtils.write(TAG, "triggerRki()::onClose");
                        }

                        @Override
                        public void onOpenSuccess() {
                            LogUtils.write(TAG, "triggerRki()::onOpenSuccess::Finished RKI, reopen in TLV success");
                            // The injection result is reported only once the TLV reopen succeeds,
                            // and a failed reopen reports CardReaderNotConnected instead. A result
                            // byte of 5 would appear as "0x05 ", with a trailing space.
                            if (rkiResult == 0x00) {
                                commandCallback.onSuccess(Command.TriggerRki, null);
                            } else {
                                LogUtils.write(TAG, "RKI failed with error::" + String.format("0x%02X ", rkiResult));
                                commandCallback.onError(Command.TriggerRki, ErrorCode.TriggerRkiFailed, String.format("0x%02X ", rkiResult), null);
                            }
                        }

                        @Override
                        public void onOpenError(LandiDeviceStatus deviceStatus) {
                            LogUtils.write(TAG, "triggerRki()::onOpenError::Finished RKI, reopen in TLV error");
                            commandCallback.onError(Command.TriggerRki, ErrorCode.CardReaderNotConnected, null, null);
                        }
                    });
                } else {
                    // Non-HID channels report immediately, with the same hex formatting of the
                    // status byte in the error message.
                    if (rkiResult == 0x00) {
                        commandCallback.onSuccess(Command.TriggerRki, null);
                    } else {
                        LogUtils.write(TAG, "RKI failed with error::" + String.format("0x%02X ", rkiResult));
                        commandCallback.onError(Command.TriggerRki, ErrorCode.TriggerRkiFailed, String.format("0x%02X ", rkiResult), null);
                    }
                }
            }
        });
    }

    /**
     * Bridges Landi calibration callbacks to the SDK CalibrationListener. Information strings and
     * progress percentages pass through unchanged.
     */
    private class CalibrationParamCallback implements CalibrateParamCallback {
        private final CalibrationListener listener;

        CalibrationParamCallback(CalibrationListener calibrationListener) {
            listener = calibrationListener;
        }

        @Override
        public void onComplete(int calibrateResult, CommParameter communicationParameterResult) {
            // The raw CommParameter is wrapped in CalibrationParameters, the type open later
            // unwraps with getParams to pass to openDevice.
            listener.onComplete(mapCalibrationResult(calibrateResult), new CalibrationParameters(communicationParameterResult));
        }

        private CalibrationResult mapCalibrationResult(final int landiCalibrateResult) {
            // 0 maps to success and -2 to an interruption; -1 and every other number count as
            // failure.
            switch (landiCalibrateResult) {
                case 0:
                    return CalibrationResult.Succeeded;
                case -1:
                    return CalibrationResult.Failed;
                case -2:
                    return CalibrationResult.Interrupted;
                default:
                    return CalibrationResult.Failed;
            }
        }

        @Override
        public void onInformation(String deviceInformation) {
            listener.onInformation(deviceInformation);
        }

        @Override
        public void onProgress(double progressPercentage) {
            listener.onProgress(progressPercentage);
        }
    }

    /**
     * Used only for downloads that started by switching from TLV to HID. It adds logging and, on
     * error, tries to restore the TLV connection before the base class reports the mapped error.
     */
    private class UsbDownloadCallback extends FirmwareDownloadCallback {
        private final DeviceConnectionInfo connectionInfo;

        public UsbDownloadCallback(String firmwareFilePath, DeviceConnectionInfo connectionInfo, CommandCallback commandCallback, ConnectionCallback connectionCallback) {
            super(commandCallback, connectionCallback);
            this.connectionInfo = connectionInfo;
        }

        @Override
        public void onDownloadComplete() {
            LogUtils.write(TAG, "LandiUSBDownloadCallback::onDownloadComplete");
            super.onDownloadComplete();
        }

        @Override
        public void onDownloadError(int errorCode) {
            LogUtils.write(TAG, "LandiUSBDownloadCallback::onDownloadError::" + errorCode);
            // The HID connection is closed first so that TLV can be opened in its place.
            communicationManager.closeDevice();
            // A successful reopen is only logged. A failed reopen sends a CardReaderNotConnected
            // error for UpdateFirmware in addition to the download error reported below.
            new USBTLVConnectionBehavior().connect(LandiCommunicationAdapter.this, connectionInfo, new ConnectionCallback() {
                @Override
                public void onClose(String message) {
                    LogUtils.write(TAG, "LandiUSBDownloadCallback::onDownloadError()::onClose reopen in TLV close");
                }

                @Override
                public void onOpenSuccess() {
                    LogUtils.write(TAG, "LandiUSBDownloadCallback::onDownloadError()::onOpenSuccess reopen in TLV success");
                }

                @Override
                public void onOpenError(LandiDeviceStatus deviceStatus) {
                    LogUtils.write(TAG, "LandiUSBDownloadCallback::onDownloadError()::onOpenError reopen in TLV error");
                    ((FirmwareDownloadCallback) UsbDownloadCallback.this).commandCallback.onError(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected, null, null);
                }
            });
            // The mapped download error is reported once the reconnect has been started.
            super.onDownloadError(errorCode);
        }

        @Override
        public void onDownloadProgress(int complted, int total) {
            LogUtils.write(TAG, "LandiUSBDownloadCallback::onDownloadProgress::" + complted + "/" + total);
            super.onDownloadProgress(complted, total);
        }
    }

    /**
     * Translates Landi download events into CommandCallback events for the UpdateFirmware command,
     * and tells the connection callback when the download ends the reader connection.
     */
    private class FirmwareDownloadCallback implements DownloadCallback {
        private CommandCallback commandCallback;
        private ConnectionCallback connectionCallback;

        public FirmwareDownloadCallback(CommandCallback commandCallback, ConnectionCallback connectionCallback) {
            this.commandCallback = commandCallback;
            this.connectionCallback = connectionCallback;
        }

        @Override
        public void onDownloadComplete() {
            LogUtils.writeInfo(TAG, "LandiDownloadCallback::onDownloadComplete");
            // After a successful download, the connection callback is also told the connection
            // closed, with a null message.
            commandCallback.onSuccess(Command.UpdateFirmware, null);
            connectionCallback.onClose(null);
        }

        @Override
        public void onDownloadError(int errorCode) {
            LogUtils.writeError(TAG, "LandiDownloadCallback::onDownloadError::" + errorCode);
            // Codes -1 through -15 each map to a named download error, and anything else stays
            // DOWNLOAD_ERROR_UNKNOWN_ERROR. For example, -12 becomes
            // DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT.
            ErrorCode updateErrorCode = ErrorCode.DOWNLOAD_ERROR_UNKNOWN_ERROR;
            switch (errorCode) {
                case -1:
                    updateErrorCode = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE;
                    break;
                case -2:
                    updateErrorCode = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
                    break;
                case -3:
                    updateErrorCode = ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_FAILED;
                    break;
                case -4:
                    updateErrorCode = ErrorCode.DOWNLOAD_ERROR_FILEPATH_WRONG;
                    break;
                case -5:
                    updateErrorCode = ErrorCode.DOWNLOAD_ERROR_FILE_OPERATE_FAILED;
                    break;
                case -6:
                    updateErrorCode = ErrorCode.DOWNLOAD_ERROR_DEVICE_NOT_OPEN;
                    break;
                case -7:
                    updateErrorCode = ErrorCode.DOWNLOAD_ERROR_IS_DOWNLOADING_STATE;
                    break;
                case -8:
                    updateErrorCode = ErrorCode.DOWNLOAD_ERROR_NO_RESPOND_ACK;
                    break;
                case -9:
                    updateErrorCode = ErrorCode.DOWNLOAD_ERROR_WRONG_FRAM;
                    break;
                case -10:
                    updateErrorCode = ErrorCode.DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE;
                    break;
                case -11:
                    updateErrorCode = ErrorCode.DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED;
                    // -11 is the only code that also reports the connection closed, since it
                    // signals a lost Bluetooth link.
                    connectionCallback.onClose(null);
                    break;
                case -12:
                    updateErrorCode = ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT;
                    break;
                case -13:
                    updateErrorCode = ErrorCode.DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR;
                    break;
                case -14:
                    updateErrorCode = ErrorCode.DOWNLOAD_ERROR_SUSPEND_OK;
                    break;
                case -15:
                    updateErrorCode = ErrorCode.DOWNLOAD_ERROR_SUSPEND_FAILED;
                    break;
            }
            commandCallback.onError(Command.UpdateFirmware, updateErrorCode, null, null);
        }

        @Override
        public void onDownloadProgress(int complted, int total) {
            LogUtils.write(TAG, "LandiDownloadCallback::onDownloadProgress::" + complted + "/" + total);
            // Progress is sent as a completed/total string; for example, completed 512 and total
            // 2048 give "512/2048".
            commandCallback.onProgress(Command.UpdateFirmware, ProgressMessage.UpdatingFirmware, complted + "/" + total);
        }
    }

    /**
     * Created once per execute call. It holds the command, its original string and the caller's
     * callback, so each asynchronous Landi event is reported against the right command.
     */
    private class CommandCommunicationCallback implements CommunicationCallBack {
        private final Command command;
        private final String commandString;
        private final CommandCallback commandCallback;

        public CommandCommunicationCallback(Command command, String commandString, CommandCallback commandCallback) {
            this.command = command;
            this.commandString = commandString;
            this.commandCallback = commandCallback;
        }

        @Override
        public void onError(int msgInt, String msg) {
            LogUtils.write(TAG, "LandiCommandCallback::onError::msgInt::" + msgInt + "::msg::" + msg);
            // An error that maps to CANCEL_EXCHANGE_SUCCESS is dropped and not passed on to the
            // caller.
            ErrorCode errorCode = ErrorCode.getEnum(msgInt);
            if (ErrorCode.CANCEL_EXCHANGE_SUCCESS == errorCode) {
                return;
            }

            ErrorCode errorToSend = errorCode;
            // Disconnection-like errors are collapsed into CardReaderNotConnected: Bluetooth
            // channel loss, audio interruptions, media service restarts, device not detected, and
            // an exchange error whose message is "usb device unpluged". Every other error passes
            // through with its mapped code and Landi's message.
            if (ErrorCode.BLUETOOTH_CHANNEL_DISCONNECTED == errorCode
                    || ErrorCode.AUDIO_STREAM_INTERRUPTED == errorCode
                    || ErrorCode.MEDIA_SERVICE_TERMINATED_OR_RESTARTED == errorCode
                    || ErrorCode.AUDIO_PLAYED_BY_ANOTHER_APPLICATION == errorCode
                    || ErrorCode.DEVICE_NOT_DETECTED == errorCode
                    || (ErrorCode.DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE == errorCode && msg.equals("usb device unpluged"))) {
                errorToSend = ErrorCode.CardReaderNotConnected;
            }

            commandCallback.onError(
                    command,
                    errorToSend,
                    msg,
                    //We don't have any additional data
                    null);
        }

        @Override
        public void onProgress(byte[] progressData) {
            // The raw progress bytes are converted to hex, and LandiHelper looks up the
            // ProgressMessage from that string.
            String progressString = ByteUtils.byteArray2HexString(progressData);
            ProgressMessage progressMessage = LandiHelper.getProgressMessage(progressString);
            LogUtils.write(TAG, "LandiCommandCallback::onProgress::" + progressString + "::" + progressMessage);
            commandCallback.onProgress(
                    command,
                    progressMessage,
                    //The raw progress data is passed on as hex
                    progressString);
        }

        @Override
        public void onReceive(byte[] rawReceivedBytes) {
            LogUtils.write(TAG, "LandiCommandCallback::onReceive::command::" + command + "::data::" + ByteUtils.byteArray2HexString(rawReceivedBytes));
            // The four LED sequence commands count as succeeded on any reply and get the raw
            // bytes, without being parsed as a LandiResponse.
            if (command == Command.InternalUseOnly_StartLedSequence || command == Command.InternalUseOnly_RestartLedSequence
                    || command == Command.InternalUseOnly_CancelLedSequence || command == Command.InternalUseOnly_ConfirmLedSequence) {
                commandCallback.onSuccess(command, rawReceivedBytes);
                return;
            }

            try {
                // Any exception from parsing or handling the response is caught below and reported
                // as InvalidCommandResponse.
                LandiResponse landiResponse = new LandiResponse(rawReceivedBytes);
                ErrorCode errorCode = landiResponse.getErrorCode();

                //This is the enum which indicates the response type
                ResponseCode responseCode = landiResponse.responseCode();
                // Success passes on the data bytes, Suspended calls onSuspended, and Error is
                // reported as an error apart from three card-related codes. A response code
                // outside these three cases produces no callback.
                switch (responseCode) {
                    case Success:
                        commandCallback.onSuccess(
                                command,
                                landiResponse.getDataBytes());
                        break;
                    case Suspended:
                        commandCallback.onSuspended(command);
                        break;
                    case Error:
                        // CardNotYetValid, RSAKeyNotFound and CardExpired are delivered through
                        // onSuccess with the response data, leaving the caller to inspect that
                        // data.
                        if (errorCode != ErrorCode.CardNotYetValid && errorCode != ErrorCode.RSAKeyNotFound
                                && errorCode != ErrorCode.CardExpired) {
                            commandCallback.onError(
                                    //Command
                                    command,
                                    //Error code
                                    landiResponse.getErrorCode(),
                                    //Error message
                                    "Error Message: " + landiResponse.getResponseCode(),
                                    //Data
                                    landiResponse.getDataBytes());
                        } else {
                            //These error codes are reported as a success with the response data
                            commandCallback.onSuccess(
                                    //Command
                                    command,
                                    landiResponse.getDataBytes());
                        }
                        break;
                }

            } catch (Exception e) {
                LogUtils.write(TAG, e);
                commandCallback.onError(command, ErrorCode.InvalidCommandResponse, "received empty response", null);
            }
        }

        @Override
        public void onSendOK() {
            LogUtils.write(TAG, "LandiCommandCallback::onSendOK");
            // Reports the original command string, spaces included, rather than the stripped hex
            // that was sent.
            commandCallback.onCommandSent(command, commandString);
        }

        @Override
        public void onTimeout() {
            LogUtils.write(TAG, "LandiCommandCallback::onTimeout");
            // A timeout is reported as its own event, not as an error.
            commandCallback.onCommandTimeout(command, "Timeout exceeded");
        }
    }

    /**
     * This class is used by Landi to process the callbacks when a reader is connected.
     */
    private class ConnectionCommunicationCallback implements CommunicationCallBack {
        private ConnectionCallback connectionCallback;

        public ConnectionCommunicationCallback(ConnectionCallback connectionCallback) {
            this.connectionCallback = connectionCallback;
        }

        @Override
        public void onError(int msgInt, String msg) {
            LogUtils.write(TAG, "LandiConnectionCallback::onError::" + ErrorCode.getEnum(msgInt) + "::message::" + msg);
            //Over Bluetooth only error 20 closes the connection
            if (msgInt == 20 || getDeviceCommunicationChannel() != CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH) {
                close(msg, connectionCallback);
            }
        }

        @Override
        public void onProgress(byte[] data) {
            String progressData = ByteUtils.byteArray2HexString(data);
            LogUtils.write(TAG, "LandiConnectionCallback::onProgress::" + progressData);
        }

        @Override
        public void onReceive(byte[] data) {
            try {
                // Data that arrives on the connection callback is parsed only for logging; parse
                // failures are logged and otherwise ignored.
                LandiResponse landiResponse = new LandiResponse(data);

                //This is the enum which indicates the response type
                ResponseCode responseCode = landiResponse.responseCode();
                if (responseCode == ResponseCode.Success) {
                    LogUtils.write(TAG, "LandiReaderConnectionHandler::onReceive::" + landiResponse.getData());
                } else {
                    LogUtils.write(TAG, "LandiReaderConnectionHandler::onReceive::" + landiResponse.getResponseCode());
                }
            } catch (Exception e) {
                LogUtils.write(TAG, e);
            }
        }

        @Override
        public void onSendOK() {
            LogUtils.write(TAG, "LandiConnectionCallback::onSendOK::");
        }

        @Override
        public void onTimeout() {
            LogUtils.write(TAG, "LandiConnectionCallback::onTimeout::");
        }
    }
}

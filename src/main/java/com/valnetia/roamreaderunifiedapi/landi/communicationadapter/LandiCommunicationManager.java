/*
 * Wraps one CommunicationAdapterInterface and controls access to it: setLandiCommunicationAdapter
 * must be called first, because until then execute, triggerRki and updateFirmware report
 * ReaderNotInitialized. open keeps the connection info and behavior, connects through the behavior
 * and records the result in deviceStatus. execute sends commands through the adapter with a
 * ResultTrackingCallback, which refreshes the last-success timestamp that decides whether an audio
 * jack link must be reopened first, and which turns RKI mode on when EnableRkiMode succeeds.
 * triggerRki runs only while that mode is on and clears it on its outcome; release discards the
 * adapter and returns to the uninitialized state.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

public class LandiCommunicationManager {
    private static final String LOG_TAG = "LandiCommunicationManager";
    private CommunicationAdapterInterface adapter;
    /**
     * Starts as OPEN_DEVICE_FAILED, becomes OPEN_DEVICE_SUCCESS or the reported error after open,
     * and goes back to OPEN_DEVICE_FAILED on close or release.
     */
    private LandiDeviceStatus deviceStatus = LandiDeviceStatus.OPEN_DEVICE_FAILED;
    private DeviceConnectionInfo connectionInfo;
    private ConnectionBehavior connectionBehavior;
    /**
     * Set only by setLandiCommunicationAdapter and cleared only by release.
     */
    private boolean initialized;
    private Device device;
    /**
     * Becomes true only when an EnableRkiMode command sent through execute succeeds; any outcome
     * of triggerRki, a timeout of EnableRkiMode, or release sets it back to false.
     */
    private boolean rkiModeEnabled;
    /**
     * Value of System.nanoTime() at the last successful open or command, and -1 before the first
     * one.
     */
    private long lastSuccessfulInteractionNanos = -1L;

    public LandiCommunicationManager() {
        LogUtils.write(LOG_TAG, "Landi API version::" + CommunicationManagerBase.getLibVersion());
    }

    /**
     * Returns false when no adapter is set; otherwise returns whatever the adapter returns.
     */
    public boolean cancelExecute() {
        return adapter != null && adapter.cancelExecute();
    }

    public void cancelFirmwareUpdate() {
        if (adapter != null) {
            adapter.cancelFirmwareUpdate();
        }
    }

    public void cancelOpen() {
        if (adapter != null) {
            adapter.cancelOpen();
        }
    }

    /**
     * When no adapter is set, connectionCallback is never called; otherwise it is called only from
     * the adapter's onClose report.
     */
    public void close(final String reason, final ConnectionCallback connectionCallback) {
        if (adapter == null) {
            LogUtils.write(LOG_TAG, "Already closed, LandiCommunicationAdapter is null");
            return;
        }

        adapter.close(reason, new ConnectionCallback() {
            public void onOpenSuccess() {
                LogUtils.write(LOG_TAG, "close()::onOpenSuccess");
            }

            public void onOpenError(LandiDeviceStatus error) {
                LogUtils.write(LOG_TAG, "close()::onOpenError");
            }

            public void onClose(String reason) {
                LogUtils.write(LOG_TAG, "close()::onClose");
                // Resetting here rather than before the close call keeps the old status until the
                // adapter confirms the close.
                deviceStatus = LandiDeviceStatus.OPEN_DEVICE_FAILED;

                if (connectionCallback != null) {
                    connectionCallback.onClose(reason);
                }
            }
        });
    }

    /**
     * The callback must not be null, because each rejection is reported on it directly. The
     * null-string check runs before the initialized check, so an uninitialized manager given a
     * null string reports InvalidParameters.
     */
    public void execute(final Command command, final String commandString, final int timeoutMillis, final CommandCallback callback) {
        if (commandString == null) {
            callback.onError(command, ErrorCode.InvalidParameters, "", null);
            return;
        }

        if (!initialized) {
            callback.onError(command, ErrorCode.ReaderNotInitialized, "", null);
            return;
        }

        LogUtils.write(LOG_TAG, "Sending command::" + command + "::commandString::" + commandString + "::timeout::" + timeoutMillis);

        // The command is sent only after the reconnect succeeds. This path reuses the info and
        // behavior kept by the last open and never touches deviceStatus, so a failed reconnect
        // reports CardReaderNotConnected while getDeviceStatus stays unchanged.
        if (shouldSetupConnection()) {
            LogUtils.write(LOG_TAG, "Reader inactive attempting to open connection");

            connectionBehavior.connect(adapter, connectionInfo, new ConnectionCallback() {
                public void onOpenSuccess() {
                    LogUtils.write(LOG_TAG, "execute()::onOpenSuccess");
                    adapter.execute(command, commandString, timeoutMillis, new ResultTrackingCallback(command, callback));
                }

                public void onOpenError(LandiDeviceStatus error) {
                    LogUtils.write(LOG_TAG, "execute()::onOpenError");
                    callback.onError(command, ErrorCode.CardReaderNotConnected, "", null);
                }

                public void onClose(String reason) {
                    LogUtils.write(LOG_TAG, "execute()::onOpenClose");
                }
            });

        } else {
            // Wrapping the callback lets a success restart the idle timer and lets an
            // EnableRkiMode result update the RKI flag.
            adapter.execute(command, commandString, timeoutMillis, new ResultTrackingCallback(command, callback));
        }
    }

    public Device getActivatedDevice() {
        return device;
    }

    public CommunicationType getActiveCommunicationType() {
        return adapter != null ? adapter.getActiveCommunicationType() : CommunicationType.UNKNOWN;
    }

    public LandiDeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    public boolean isConnected() {
        return adapter != null && adapter.isConnected();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns without calling the callback when already connected. The info and behavior are
     * stored before the adapter check, so later execute reconnects, triggerRki and updateFirmware
     * reuse them even when this open fails.
     */
    public void open(DeviceConnectionInfo connectionInfo, ConnectionBehavior connectionBehavior, final ConnectionCallback connectionCallback) {
        if (isConnected()) {
            return;
        }

        this.connectionInfo = connectionInfo;
        this.connectionBehavior = connectionBehavior;

        if (adapter == null) {
            LogUtils.write(LOG_TAG, "LandiCommunicationAdapter is null");
            // connectionCallback must not be null, both here and in the connect callbacks below.
            connectionCallback.onOpenError(LandiDeviceStatus.OPEN_DEVICE_FAILED);
        } else {
            connectionBehavior.connect(adapter, connectionInfo, new ConnectionCallback() {
                public void onOpenSuccess() {
                    deviceStatus = LandiDeviceStatus.OPEN_DEVICE_SUCCESS;
                    // Starting the timer on open means an audio jack command sent within the idle
                    // limit goes out without a reconnect.
                    setLastSuccessfulInteractionTimestamp();
                    connectionCallback.onOpenSuccess();
                }

                public void onOpenError(LandiDeviceStatus error) {
                    deviceStatus = error;
                    connectionCallback.onOpenError(error);
                }

                public void onClose(String reason) {
                    connectionCallback.onClose(reason);
                }
            });
        }
    }

    /**
     * The adapter is dropped without being closed. device and connectionBehavior keep their
     * values, and RKI mode is cleared.
     */
    public void release() {
        initialized = false;
        rkiModeEnabled = false;
        connectionInfo = null;
        deviceStatus = LandiDeviceStatus.OPEN_DEVICE_FAILED;
        adapter = null;
    }

    public void setActivatedDevice(Device device) {
        this.device = device;
    }

    /**
     * Marks the manager initialized without touching the RKI flag, the timestamp or deviceStatus.
     */
    public void setLandiCommunicationAdapter(CommunicationAdapterInterface adapter) {
        this.adapter = adapter;
        initialized = true;
    }

    protected void setLastSuccessfulInteractionTimestamp() {
        lastSuccessfulInteractionNanos = System.nanoTime();
    }

    // Audio jack connections are reopened after 170 seconds without a successful interaction
    protected boolean shouldSetupConnection() {
        // Example: with the last success at time T, a command at T plus 171 seconds gives
        // 171000000000 > 170000000000 and reconnects, while one at T plus 100 seconds does not;
        // any other channel type always yields false.
        return getActiveCommunicationType() == CommunicationType.AudioJack && System.nanoTime() - lastSuccessfulInteractionNanos > 170000000000L;
    }

    public void startCalibration(CalibrationListener calibrationListener) {
        if (adapter != null) {
            adapter.startCalibration(calibrationListener);
        }
    }

    public void stopCalibration() {
        if (adapter != null) {
            adapter.stopCalibration();
        }
    }

    /**
     * Requires an EnableRkiMode success since the last RKI outcome. The adapter receives the
     * connection info kept by open, and every result is forwarded under Command.TriggerRki,
     * whatever command the adapter reports.
     */
    public void triggerRki(String deviceGroupName, final CommandCallback callback) {
        if (!initialized) {
            callback.onError(Command.TriggerRki, ErrorCode.ReaderNotInitialized, null, null);
            return;
        }

        if (!rkiModeEnabled) {
            callback.onError(Command.TriggerRki, ErrorCode.RkiModeNotEnabled, "", null);
            return;
        }

        adapter.triggerRki(deviceGroupName, connectionInfo, new CommandCallback() {
            public void onCommandSent(Command command, String commandString) {
                LogUtils.write(LOG_TAG, "triggerRki()::onCommandSent");
            }

            // Progress and suspension are only logged, and the caller is not notified of them.
            public void onCommandTimeout(Command command, String commandString) {
                LogUtils.write(LOG_TAG, "triggerRki()::onCommandTimeout");
                // Each final outcome uses up RKI mode, so EnableRkiMode must succeed again before
                // the next trigger.
                rkiModeEnabled = false;
                callback.onCommandTimeout(Command.TriggerRki, commandString);
            }

            public void onError(Command command, ErrorCode errorCode, String details, byte[] data) {
                LogUtils.write(LOG_TAG, "triggerRki()::onError");
                rkiModeEnabled = false;
                callback.onError(Command.TriggerRki, errorCode, details, data);
            }

            public void onProgress(Command command, ProgressMessage progressMessage, String details) {
                LogUtils.write(LOG_TAG, "triggerRki()::onProgress");
            }

            public void onSuccess(Command command, byte[] data) {
                LogUtils.write(LOG_TAG, "triggerRki()::onSuccess");
                rkiModeEnabled = false;
                callback.onSuccess(Command.TriggerRki, data);
            }

            public void onSuspended(Command command) {
                LogUtils.write(LOG_TAG, "triggerRki()::onSuspended");
            }
        });
    }

    /**
     * Both callbacks go to the adapter unwrapped, so firmware results neither restart the idle
     * timer nor change RKI mode.
     */
    public void updateFirmware(String firmwareFilePath, final CommandCallback commandCallback, final ConnectionCallback connectionCallback) {
        if (!initialized) {
            commandCallback.onError(Command.UpdateFirmware, ErrorCode.ReaderNotInitialized, null, null);
        } else {
            adapter.updateFirmware(firmwareFilePath, connectionInfo, commandCallback, connectionCallback);
        }
    }

    // Forwards results under the original command and tracks RKI mode and interaction time
    private class ResultTrackingCallback implements CommandCallback {
        private Command command;
        private CommandCallback callback;

        public ResultTrackingCallback(Command command, CommandCallback callback) {
            super();
            this.command = command;
            this.callback = callback;
        }

        public void onCommandSent(Command command, String commandString) {
            // Each forward replaces the command the adapter reports with the one originally passed
            // to execute.
            callback.onCommandSent(this.command, commandString);
        }

        public void onCommandTimeout(Command command, String commandString) {
            // A timed-out EnableRkiMode clears the flag, while an error result leaves it as it
            // was.
            if (this.command.equals(Command.EnableRkiMode)) {
                rkiModeEnabled = false;
            }

            callback.onCommandTimeout(this.command, commandString);
        }

        public void onError(Command command, ErrorCode errorCode, String details, byte[] data) {
            callback.onError(this.command, errorCode, details, data);
        }

        public void onProgress(Command command, ProgressMessage progressMessage, String details) {
            callback.onProgress(this.command, progressMessage, details);
        }

        public void onSuccess(Command command, byte[] data) {
            // Any successful command, not only EnableRkiMode, restarts the audio jack idle timer.
            setLastSuccessfulInteractionTimestamp();

            if (this.command.equals(Command.EnableRkiMode)) {
				rkiModeEnabled = true;
			}
            callback.onSuccess(this.command, data);
        }

        public void onSuspended(Command command) {
            callback.onSuspended(this.command);
        }
    }
}

/*
 * Runs LED pairing for the MOBY5500 reader. initialize checks for an activated device, then on the
 * Runner thread runs base initialization and opens the device with a Bluetooth connection
 * behavior. On a successful open it sends the start LED sequence command, and requestConfirmation
 * hands the decoded LED sequences to the client with confirmationCallback. The client's answer
 * comes back through clearCachedResponses (cancel), hasPendingAids (confirm) or
 * restartLedSequence, each of which sends its own LED command. The pairingCallback field is the
 * shared state: each outcome is reported through it once and it is then cleared.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingConfirmationCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.data.LedSequence;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiDeviceStatus;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.BTConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.utils.Runner;

import java.util.ArrayList;

/**
 * This class is used for business logic specific to Moby5500 such as confirming/cancelling LED Pairing
 */

public class MOBY5500DeviceManager extends AbstractLandiEmvReader implements TransactionManager {
    /**
     * Single instance shared by both getInstance overloads; release clears it so the next
     * getInstance call builds a new manager.
     */
    private static DeviceManager instance;
    private final static String TAG = "MOBY5500DeviceManager";

    /**
     * Client pairing callback for the pairing in progress; a null value means no outcome is
     * pending, and each notify method reads it and then sets it to null.
     */
    LedPairingCallback pairingCallback; //callback sent by client
    /**
     * Handed to the client in requestConfirmation so the client's confirm, cancel or restart
     * answer is routed back to this manager.
     */
    private LedPairingConfirmationCallback confirmationCallback = new PairingConfirmationCallback(this); //callback sent by the API

    private MOBY5500DeviceManager(LandiCommunicationManager landiCommunicationManager) {
        this.landiCommunicationManager = landiCommunicationManager;
    }

    /**
     * Lazily builds the manager with a new LandiCommunicationManager; once an instance exists it
     * is returned unchanged, even if it was built through the other overload with a different
     * communication manager.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new MOBY5500DeviceManager(new LandiCommunicationManager());
        }
        return instance;
    }

    /*************************************
     * TransactionManager Implementation*
     ************************************/

    @Override
    public DisplayControl getDisplayControl() {
        // The reader is treated as having no display or keypad, so both getters return the base
        // class's not-supported controls.
        return getNotSupportedDisplayControl();
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return getNotSupportedKeyPadControl();
    }

    @Override
    public DeviceType getType() {
        return DeviceType.MOBY5500;
    }

    @Override
    public boolean release() {
        // Cleared before the base release so a later getInstance call never returns the released
        // manager.
        instance = null;
        return super.release();
    }

    /**
     * USB, Bluetooth, NFC and RKI are reported as supported; only the audio jack interface is not.
     */
    @Override
    protected boolean supportsUSBInterface() {
        return true;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return true;
    }

    @Override
    protected boolean supportsAudioJackInterface() {
        return false;
    }

    @Override
    protected boolean supportsNFC() {
        return true;
    }

    @Override
    protected boolean supportsRKI() {
        return true;
    }

    /**
     * Sends the cancel LED sequence command with a 30000 ms timeout, and CancelPairingCallback
     * handles the result. The four LED commands in this class use payloads that differ only in
     * their last byte (01 start, 02 confirm, 03 cancel, 04 restart).
     */
    final void clearCachedResponses() {
        Log.wtf(TAG, "cancelPairing");
        landiCommunicationManager.execute(Command.InternalUseOnly_CancelLedSequence,
                "FFFFFFFF03",
                30000,
                new CancelPairingCallback(this));
    }

    /**
     * Waits 2000 ms on the main looper, then sends the confirm LED sequence command. Success is
     * reported as soon as the command is sent, not when the reader replies.
     */
    final void hasPendingAids() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.wtf(TAG, "confirmPairing");
                landiCommunicationManager.execute(Command.InternalUseOnly_ConfirmLedSequence,
                        "FFFFFFFF02",
                        30000,
                        new PairingCommandCallback() {
                            @Override
                            public void onCommandSent(Command command, String msg) {
                                super.onCommandSent(command, msg);
                                // Success goes to the client only while a pairing callback is
                                // still held; in both cases the status handler is then told the
                                // device is connected.
                                if (postReleaseStatus()) {
                                    notifyPairingSucceeded();
                                } else {
                                    Log.wtf(TAG, "pairing success - callback not initalized");
                                }
                                postDeviceStatusOnUiThread(currentDeviceStatusHandler, true, null);
                            }

                            // Left empty because the outcome was already reported when the command
                            // was sent.
                            @Override
                            public void onSuccess(Command command, byte[] rcvdBytes) {
                            }

                            @Override
                            public void onError(Command command, ErrorCode errorCode, String message, byte[] rcvdBytes) {
                                super.onError(command, errorCode, message, rcvdBytes);
                            }
                        });
            }
        }, 2000);
    }

    /**
     * True while a client pairing callback is pending. Callers check this first because the notify
     * methods dereference the callback without a null check.
     */
    final boolean postReleaseStatus() {
        return (pairingCallback != null);
    }

    /**
     * Runs the callback on the UI thread when the API is set to post responses there and the
     * caller is on another thread; otherwise it runs inline. The field is cleared first, so
     * a later command result cannot report a second outcome.
     */
    final void notifyPairingCanceled() {
        // The callback is copied to a local before the field is cleared, so a posted runnable
        // still has it to call.
        final LedPairingCallback callback = pairingCallback;
        pairingCallback = null;
        if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
            postRunnableOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.canceled();
                }
            });
        } else {
            callback.canceled();
        }
    }

    /**
     * Same thread dispatch and one-shot clearing as notifyPairingCanceled, but calls fail().
     */
    private void notifyPairingFailed() {
        final LedPairingCallback callback = pairingCallback;
        pairingCallback = null;
        if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
            postRunnableOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.fail();
                }
            });
        } else {
            callback.fail();
        }
    }

    /**
     * Same thread dispatch and one-shot clearing as notifyPairingCanceled, but calls success().
     */
    private void notifyPairingSucceeded() {
        final LedPairingCallback callback = pairingCallback;
        pairingCallback = null;
        if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
            postRunnableOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.success();
                }
            });
        } else {
            callback.success();
        }
    }

    /**
     * After a 2000 ms delay on the main looper, sends the restart command. A successful reply
     * carries the new LED sequence, which goes back through requestConfirmation so the client is
     * asked to confirm again. Errors use the shared PairingCommandCallback handling.
     */
    final void restartLedSequence() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.wtf(TAG, "restartLedSequence");
                landiCommunicationManager.execute(Command.InternalUseOnly_RestartLedSequence,
                        "FFFFFFFF04",
                        30000,
                        new PairingCommandCallback() {

                            @Override
                            public void onSuccess(Command command, byte[] rcvdBytes) {
                                requestConfirmation(rcvdBytes);
                            }

                            @Override
                            public void onError(Command command, ErrorCode errorCode, String message, byte[] rcvdBytes) {
                                super.onError(command, errorCode, message, rcvdBytes);
                            }
                        });
            }
        }, 2000);
    }

    /**
     * Returns false at once, doing nothing, when there is no activated device. Otherwise it stores
     * the status handler, queues the work on the Runner and returns true, so true only means
     * pairing was started. Results arrive later through the status handler or the pairing
     * callback.
     */
    @Override
    public boolean initialize(final Context context, Boolean noDelay, final DeviceStatusHandler currentDeviceStatusHandler, final LedPairingCallback landiPairingCallback) {
        if (landiCommunicationManager.getActivatedDevice() == null) {
            return false;
        }
        this.currentDeviceStatusHandler = currentDeviceStatusHandler;
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                // Base initialization runs before the device is opened for pairing, on the same
                // Runner task.
                MOBY5500DeviceManager.this.initialize(context);
                MOBY5500DeviceManager.this.startLedPairing(landiCommunicationManager.getActivatedDevice(), landiPairingCallback);
            }
        });
        return true;
    }

    /**
     * The supplied communication manager is used only when no instance exists yet; otherwise it is
     * ignored.
     */
    public static DeviceManager getInstance(LandiCommunicationManager landiCommunicationManager) {
        if (instance == null) {
            instance = new MOBY5500DeviceManager(landiCommunicationManager);
        }
        return instance;
    }

    /**
     * This function requests a pairing for the given device with the given landiPairingCallback
     */
    private void startLedPairing(Device device, final LedPairingCallback landiPairingCallback) {
        DeviceConnectionInfo deviceConnectionInfo = new DeviceConnectionInfo(device);
        // The device is always opened with BTConnectionBehavior. An open failure is posted to the
        // status handler as disconnected with the status text; close events are ignored.
        landiCommunicationManager.open(deviceConnectionInfo, new BTConnectionBehavior(), new ConnectionCallback() {
            @Override
            public void onOpenError(LandiDeviceStatus status) {
                String msg = status.toString();
                Log.e(TAG, "startLedPairing::onOpenError::message::" + msg);
                postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, msg);
            }

            @Override
            public void onOpenSuccess() {
                startPairing(landiPairingCallback);
            }

            @Override
            public void onClose(String s) {

            }

        });
    }

    /**
     * Notifies the client to confirm the LED sequence.
     */
    void requestConfirmation(final byte[] rcvdBytes) {
        // Always posted to the UI thread, unlike the notify methods. The reply bytes are decoded
        // into LED sequences inside the runnable.
        postRunnableOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<LedSequence> ledSequence = LedSequence.getLedSequences(rcvdBytes);
                pairingCallback.confirmLedSequence(ledSequence, confirmationCallback);
            }
        });
    }

    private void startPairing(final LedPairingCallback landiPairingCallback) {
        // StartPairingCallback gets both this manager and the client callback, so it can drive the
        // confirmation steps above.
        landiCommunicationManager.execute(Command.InternalUseOnly_StartLedSequence,
                "FFFFFFFF01",
                30000,
                new StartPairingCallback(this, landiPairingCallback));
    }

    /**
     * Shared base for the LED command callbacks: timeouts, progress and suspension are ignored, a
     * sent command is only logged, and errors follow the rules in onError.
     */
    abstract class PairingCommandCallback implements CommandCallback {

        @Override
        public void onCommandTimeout(Command command, String msg) {

        }

        @Override
        public void onCommandSent(Command command, String msg) {
            Log.e(TAG, "PairingCommandCallback::onCommandSent::Command::" + command.toString() + "::msg::" + msg);
        }

        @Override
        public void onProgress(Command command, ProgressMessage progressMessage, String msg) {

        }

        @Override
        public void onError(Command command, ErrorCode errorCode, String message, byte[] rcvdBytes) {
            Log.e(TAG, "PairingCommandCallback::onError::Command::" + command.toString() + "::errorCode::" + errorCode + "::message::" + message);
            // A pending pairing is failed first, and nothing else happens. With no pending
            // pairing, only CardReaderNotConnected can close the device. For example, over
            // Bluetooth a CardReaderNotConnected error whose message does not mention a Bluetooth
            // channel returns here and the device stays open, while the same error over USB closes
            // it.
            if (postReleaseStatus()) {
                notifyPairingFailed();
            } else if (ErrorCode.CardReaderNotConnected == errorCode) {
                //Over Bluetooth, the device is only closed for Bluetooth channel errors.
                if (getActivatedDeviceCommunicationType() == CommunicationType.Bluetooth && !message.contains("Bluetooth channel")) {
                    return;
                }
                closeDevice(message);
            }
        }

        @Override
        public void onSuspended(Command command) {

        }
    }
}

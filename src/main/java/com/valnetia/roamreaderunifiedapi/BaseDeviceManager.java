/*
 * Reader managers build on this base: initialize creates the LandiCommunicationManager if none
 * exists and gives it an adapter, and release clears the flag and releases that manager while
 * keeping the object for a later initialize. Response, progress and status callbacks all go
 * through post, which reads RoamReaderUnifiedAPI.postResponseOnUIThread() on each call. The
 * error-map helpers chain into postResponseOnUiThread. The display and keypad stubs use those
 * helpers to turn each call into a NOT_SUPPORTED_BY_READER response for a model that lacks the
 * part.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.KeyedData;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationAdapter;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Shared part of the device managers: the communication manager, its set-up on initialize, and
 * the posting of results, progress and link status to the caller (on the UI thread when the API
 * is set to, else on the calling thread).
 */
public abstract class BaseDeviceManager implements DeviceManager {

    /**
     * Tag for the LogUtils lines written when a response or status arrives with no handler, or
     * when unregistering fails.
     */
    private static final String logTag = "BaseDeviceManager";

    /**
     * Null until the first initialize, unless a subclass sets it first. Release does not null it,
     * so a later initialize reuses the same instance.
     */
    protected LandiCommunicationManager landiCommunicationManager;
    /**
     * This flag is set by initialize and cleared by release. It is separate from
     * landiCommunicationManager.isInitialized(), which decides whether a new adapter is attached.
     */
    private boolean initialized;
    /**
     * The handler is bound to the main looper and is created on the first hop to the UI thread.
     */
    private Handler uiHandler;

    /**
     * Gives the communication manager a transport for the context, unless it already has one.
     */
    protected boolean initialize(Context context) {
        // A manager that already exists here is kept and not replaced.
        if (landiCommunicationManager == null) {
            landiCommunicationManager = new LandiCommunicationManager();
        }
        // A new adapter is attached only while the manager reports that it is not initialized, so
        // calling initialize again keeps the adapter already in place.
        if (!landiCommunicationManager.isInitialized()) {
            landiCommunicationManager.setLandiCommunicationAdapter(new LandiCommunicationAdapter(context));
        }
        // No step above reports failure, so the result is true whenever the calls above return
        // normally.
        initialized = true;
        return true;
    }

    protected boolean isInitialized() {
        return initialized;
    }

    @Override
    public boolean release() {
        // The flag is cleared before the manager's release runs, so isInitialized() is already
        // false if that release throws.
        initialized = false;
        // This is null when release is called before any initialize; the call then only clears the
        // flag.
        if (landiCommunicationManager != null) {
            landiCommunicationManager.release();
        }
        return true;
    }

    protected boolean isUiThread() {
        // A thread without a looper gets null from myLooper(), so it counts as not the UI thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    protected void postRunnableOnUiThread(Runnable runnable) {
        // The lock covers only the lazy creation, so two threads posting at once cannot create two
        // handlers. The post itself runs outside the lock.
        synchronized (this) {
            if (uiHandler == null) {
                uiHandler = new Handler(Looper.getMainLooper());
            }
        }
        // The runnable is queued on the main thread and runs after this method has returned.
        uiHandler.post(runnable);
    }

    private void post(Runnable runnable) {
        // With the setting on, a call from a background thread is queued for the main thread,
        // while a call already on the main thread runs at once. With the setting off, the callback
        // always runs synchronously on the calling thread.
        if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
            postRunnableOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }

    protected void postResponseOnUiThread(final DeviceResponseHandler handler, final Map<Parameter, Object> response) {
        // A response with no handler is logged and dropped, never queued.
        if (handler == null) {
            LogUtils.write(logTag, "no handler for response " + response);
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                handler.onResponse(response);
            }
        });
    }

    protected void postProgressOnUiThread(final DeviceResponseHandler handler, final ProgressMessage message,
                                          final String additionalMessage) {
        // Unlike a response, a progress message with no handler is dropped without a log line.
        if (handler == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                handler.onProgress(message, additionalMessage);
            }
        });
    }

    protected void postDeviceStatusOnUiThread(final DeviceStatusHandler handler, final boolean isActive,
                                              final String message) {
        // The null handler check happens inside postDeviceStatusOnStatusHandler when the runnable
        // runs, so a null handler still costs one post.
        post(new Runnable() {
            @Override
            public void run() {
                postDeviceStatusOnStatusHandler(handler, isActive, message);
            }
        });
    }

    /**
     * Active: connected; inactive without a message: disconnected; inactive with one: an error.
     */
    protected void postDeviceStatusOnStatusHandler(DeviceStatusHandler handler, boolean isActive, String message) {
        if (handler == null) {
            LogUtils.write(logTag, "no status handler, status active=" + isActive + " message=" + message);
            return;
        }
        // isActive wins over the message. For example, (true, "x") gives onConnected, (false,
        // null) gives onDisconnected, and (false, "timeout") gives onError("timeout").
        if (isActive) {
            handler.onConnected();
        } else if (message == null) {
            handler.onDisconnected();
        } else {
            handler.onError(message);
        }
    }

    /**
     * The map has exactly three entries: the failed Command, ResponseCode.Error and the given
     * ErrorCode. An EnumMap keeps them in Parameter declaration order.
     */
    protected EnumMap<Parameter, Object> createErrorResponseMap(Command command, ErrorCode errorCode) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
        response.put(Parameter.Command, command);
        response.put(Parameter.ResponseCode, ResponseCode.Error);
        response.put(Parameter.ErrorCode, errorCode);
        return response;
    }

    /**
     * The error map goes through the same null-handler check and thread hop as any other response.
     */
    protected void notifyHandlerOfError(Command command, ErrorCode errorCode, DeviceResponseHandler handler) {
        postResponseOnUiThread(handler, createErrorResponseMap(command, errorCode));
    }

    protected void sendCommandNotSupportedError(Command command, DeviceResponseHandler handler) {
        notifyHandlerOfError(command, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
    }

    protected void registerAudioJackListener(Context context, BroadcastReceiver receiver) {
        // Registers for the platform's headset plug broadcast.
        context.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
    }

    protected void unregisterAudioJackListener(Context context, BroadcastReceiver receiver) {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. It is caught and logged here, so a second unregister does not propagate an
        // exception.
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            LogUtils.write(logTag, e);
        }
    }

    /**
     * For readers without a display: every call is answered NOT_SUPPORTED_BY_READER.
     */
    protected DisplayControl getNotSupportedDisplayControl() {
        // Each call returns a new anonymous instance. clearDisplay, enableBackLight and
        // returnToHomeScreen all report Command.DisplayControl, so a caller cannot tell these
        // three apart from the response.
        return new DisplayControl() {
            @Override
            public void clearDisplay(DeviceResponseHandler handler) {
                sendCommandNotSupportedError(Command.DisplayControl, handler);
            }

            @Override
            public void enableBackLight(boolean enable, DeviceResponseHandler handler) {
                sendCommandNotSupportedError(Command.DisplayControl, handler);
            }

            @Override
            public void returnToHomeScreen(DeviceResponseHandler handler) {
                sendCommandNotSupportedError(Command.DisplayControl, handler);
            }

            @Override
            public void showMenuOptions(String title, List<String> options, DisplayTextCharset charset, DeviceResponseHandler handler) {
                // The menu reports Command.CustomMenuSelection rather than DisplayControl.
                sendCommandNotSupportedError(Command.CustomMenuSelection, handler);
            }

            @Override
            public void writeText(Integer row, Integer column, DisplayTextCharset charset, String text, DeviceResponseHandler handler) {
                // Writing text reports Command.DisplayText.
                sendCommandNotSupportedError(Command.DisplayText, handler);
            }
        };
    }

    /**
     * For readers without a keypad: every call is answered NOT_SUPPORTED_BY_READER.
     */
    protected KeyPadControl getNotSupportedKeyPadControl() {
        // Each call returns a new instance that never calls setPinType, so its getPinType()
        // returns null.
        return new KeyPadControl() {
            @Override
            public void captureKeyPress(Integer timeout, DeviceResponseHandler handler) {
                sendCommandNotSupportedError(Command.CaptureKeyPress, handler);
            }

            @Override
            public void collectKeyedCardData(DeviceResponseHandler handler) {
                sendCommandNotSupportedError(Command.CollectKeyedCardData, handler);
            }

            @Override
            public void collectKeyedCardData(KeyedData keyedData, DeviceResponseHandler handler) {
                sendCommandNotSupportedError(Command.CollectKeyedCardData, handler);
            }

            @Override
            public void collectTipAmount(DeviceResponseHandler handler) {
                sendCommandNotSupportedError(Command.CollectTipAmount, handler);
            }

            @Override
            public void collectZipCode(DeviceResponseHandler handler) {
                sendCommandNotSupportedError(Command.CollectZipCode, handler);
            }

            @Override
            public void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode, String pinBlockFormat,
                    String masterSessionKeyLocator, String cardLast4Digits, Boolean clearOnlyLastDigitEntered,
                    Integer timeOut, DeviceResponseHandler handler) {
                // All four PIN prompts report the generic Command.KeyPadControl, while the other
                // keypad calls report their own Command values.
                sendCommandNotSupportedError(Command.KeyPadControl, handler);
            }

            @Override
            public void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String pinBlockFormat,
                    String keySetCode, String cardLast4Digits, String macData, Boolean clearOnlyLastDigitEntered,
                    Integer timeOut, DeviceResponseHandler handler) {
                sendCommandNotSupportedError(Command.KeyPadControl, handler);
            }

            @Override
            public void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String pinBlockFormat,
                    String keySetCode, String cardLast4Digits, String macData, Boolean clearOnlyLastDigitEntered,
                    Integer timeOut, PinByPassOption pinByPassOption, DeviceResponseHandler handler) {
                sendCommandNotSupportedError(Command.KeyPadControl, handler);
            }

            @Override
            public void promptPinTDESBlockWithOnGuardEncryptedPAN(LanguageCode languageCode, String pinBlockFormat,
                    String keySetCode, String macData, Boolean clearOnlyLastDigitEntered, Integer timeOut,
                    PinByPassOption pinByPassOption, DeviceResponseHandler handler) {
                sendCommandNotSupportedError(Command.KeyPadControl, handler);
            }
        };
    }
}

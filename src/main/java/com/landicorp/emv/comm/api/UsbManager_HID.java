/*
 * Adapts a USB device, reached through UsbManagerAPI, to the CommunicationManagerBase interface as
 * a process-wide singleton that only supports duplex mode. Callers get the object with
 * getInstance(Context) and open it through any openDevice overload; all of them funnel into the
 * four-argument one, which takes mOpenFlagLock and calls the protected openDevice(callback, mode).
 * Data goes out through exchangeData into WriteDevice. Replies come back asynchronously, because
 * this object is registered as the UsbCallback: the library calls onReceive and onError, and those
 * forward to the stored CommunicationCallBack. mOpenFlag and mbIsconnected are set together on a
 * successful open and cleared together in closeDevice. Subclasses change the wire format by
 * overriding the protected openDevice and WriteDevice hooks.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.util.Log;

import com.landicorp.usb.manager.UsbCallback;
import com.landicorp.usb.manager.UsbManagerAPI;
import com.landicorp.usb.parser.ParserThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UsbManager_HID extends CommunicationManagerBase implements UsbCallback {

    /**
     * Logged by getInstance(Context) and returned by getLibVersion; being static, it is hidden
     * rather than overridden by a subclass field of its own.
     */
    private static String libVersion = "1.1.8.0319Beta";

    /**
     * Timeout in milliseconds (3 * 1000 = 3000) passed to every device write in this class and its
     * subclass.
     */
    public final static int TIME_OUT = (int) (3 * 1000); //3s time out

    /**
     * The shared instance, created only by getInstance(Context) with a non-null context; a
     * subclass keeps its own separate instance.
     */
    private static UsbManager_HID instance;

    /**
     * Static, so every constructor call, including a subclass constructor, overwrites it, and
     * later UsbManagerAPI.getInstance calls use the most recently stored context.
     */
    protected static Context mContext;

    /**
     * Assigned only on a successful open, and read by exchangeData, cancelExchange and
     * getCommunicationMode to reject non-duplex use.
     */
    protected CommunicationMode mCommMode = CommunicationMode.MODE_DUPLEX;

    /**
     * Packet structure check failed
     */
    public static final int FRAME_STX_ERROR = -1;
    /**
     * Packet structure check failed
     */
    public static final int FRAME_VERSION_ERROR = -2;
    /**
     * Packet structure check failed
     */
    public static final int FRAME_LENGTH_ERROR = -3;
    /**
     * Packet structure check failed
     */
    public static final int FRAME_LRC_ERROR = -4;
    /**
     * Packet structure check failed
     */
    public static final int FRAME_ETX_ERROR = -5;

    /**
     * Packet structure check failed
     */
    public static final int FRAME_DATA_LENGTH_ERROR = -6;

    /**
     * Packet structure check failed
     */
    public static final int FRAME_LOST_PACKAGE = -11;

    /**
     * right to receive packets
     */
    public static final int FRAME_SUCCESS = 0;
    /**
     * Maximum length of a USB message to be sent (2K)
     */
    public static final int MAX_SEND_LENGTH = 2048;

    /**
     * USB device unplugged
     */
    public static final int FRAME_USB_UNPLUG_ERROR = -10;
    /**
     * Cancel the command to send success
     */
    public static final int CANCEL_SUCCESS = 12;

    /**
     * Target for received data, errors and send confirmations; onReceive and onError drop events
     * while it is null.
     */
    protected CommunicationCallBack mCallBack = null;

    /**
     * Null until a four-argument open or startDiscovery fetches it; the write and close paths
     * reach it only after a successful open, which always assigns it first.
     */
    protected UsbManagerAPI mUsbManager = null;

    /**
     * Guards mOpenFlag so that open, close, exchangeData and cancelExchange see one consistent
     * open state.
     */
    protected Object mOpenFlagLock = new Object();
    protected boolean mOpenFlag = false;

    /**
     * Set and cleared together with mOpenFlag but read without mOpenFlagLock; exchangeData and
     * cancelExchange check it before taking the lock.
     */
    protected boolean mbIsconnected = false;

    /**
     * Protected so that instances come from getInstance(Context) or from a subclass.
     */
    protected UsbManager_HID(Context context) {
        mContext = context;
    }

    /**
     * Get instance
     *
     * @return instance
     */
    public synchronized static UsbManager_HID getInstance() {
        // Never creates the instance; it returns null until getInstance(Context) has run with a
        // non-null context.
        if (instance != null) {
            return instance;
        }
        return null;
    }

    /**
     * Get instance
     *
     * @return instance
     */
    public synchronized static UsbManager_HID getInstance(
            Context context) {
        // The version is logged on every call, including calls that only return the existing
        // instance.
        Log.d("UsbManager_HID", "UsbManager_HID version="+libVersion);
        if (instance != null) {
            return instance;
        }
        // A null context with no existing instance leaves instance null, so null is returned.
        if (context != null) {
            instance = new UsbManager_HID(context);
        }
        return instance;
    }

    public static String getLibVersion() {
        return libVersion;
    }

    /**
     * Get Lan-USB open
     *
     * @param info USB device information
     * @return FRAME_SUCCESS success other failure
     */
    @Override
    public int openDevice(String info) {
        return openDevice(info, (CommParameter) null);
    }

    /**
     * Get Lan-USB open
     *
     * @param info USB device information
     * @return FRAME_SUCCESS success other failure
     */
    @Override
    public int openDevice(String info, CommParameter param) {
        // Opening without a callback still succeeds; received data and errors are then dropped
        // until setCallBack or exchangeData supplies one.
        return openDevice(info, param, null, CommunicationMode.MODE_DUPLEX);
    }

    protected int openDevice(
            CommunicationCallBack callBack, CommunicationMode mode) {
        // Passing this as the UsbCallback makes the library's parser deliver frames to onReceive
        // and errors to onError, with the parser in HID mode.
        int ret = mUsbManager.openDevice(
                this, ParserThread.UsbMode.MODE_HID);
        // State changes only on FRAME_SUCCESS (0); any other code is returned unchanged and the
        // object stays closed, so a later open retries.
        if (ret == FRAME_SUCCESS) {
            mOpenFlag = true;
            mCallBack = callBack;
            mCommMode = mode;
            Log.d("UsbManager_HID", "HID OpenDevice: success");

            mbIsconnected = true;

            return ret;
        }
        Log.e("UsbManager_HID", "HID OpenDevice: fail, ret=" + ret);
        return ret;
    }

    /**
     * USB HID mode set protocol communication data callback
     *
     * @param callback protocol parser callback
     */
    @Override
    public void setCallBack(CommunicationCallBack callback) {
        // Not guarded by any lock; the replacement takes effect for the next received event.
        mCallBack = callback;
    }

    /**
     * USB general open function
     *
     * @param info USB device information
     * @return FRAME_SUCCESS success other failure
     */
    @Override
    public synchronized int openDevice(String info, CommunicationCallBack callback) {
        // Takes the monitor on this first and then mOpenFlagLock in the four-argument overload,
        // the same order closeDevice uses.
        return openDevice(info, null, callback, CommunicationMode.MODE_DUPLEX);
    }

    /**
     * Get Lan-USB open
     *
     * @param info USB device information
     * @return FRAME_SUCCESS success other failure
     * @param communicationMode，light open USB-HID
     */
    @Override
    public int openDevice(String info,
                          CommunicationCallBack callback, CommunicationMode communicationMode) {
        return openDevice(info, null, callback, communicationMode);
    }

    /* *
     * Get Lan-USB open
     *
     * @param info USB device information
     * @return FRAME_SUCCESS success other failure
     */
    @Override
    public int openDevice(String info, CommParameter param,
                          CommunicationCallBack callback, CommunicationMode communicationMode) {
        // Holding mOpenFlagLock across the whole open keeps a concurrent open or close from seeing
        // the flag half-updated.
        synchronized (mOpenFlagLock) {
            Log.d("UsbManager_HID", "OpenDevice");
            // An already open device returns success without storing the new callback or mode, so
            // the callback passed here is not installed.
            if (mOpenFlag) {
                Log.e("UsbManager_HID", "OpenDevice: already open");
                return FRAME_SUCCESS;
            }
            if (communicationMode != CommunicationMode.MODE_DUPLEX) {
                Log.e("UsbManager_HID", "OpenDevice: fail, the communication mode is not duplex");
                // Evaluates to -5 (-2 - 3), the same value as FRAME_ETX_ERROR.
                return FRAME_VERSION_ERROR - 3;
            }
            // Fetched again on each open using the static context stored by the most recent
            // constructor.
            mUsbManager = UsbManagerAPI.getInstance(
                    mContext);
            // Dynamic dispatch reaches the subclass override when called on a subclass instance,
            // which selects a different parser mode.
            return openDevice(callback, communicationMode);
        }
    }

    @Override
    public void breakOpenProcess() {

    }

    public synchronized Map<String, String> startDiscovery(Context ctx) {

        Log.d("UsbManager_HID", "USB startDiscovery...");
        // Fetches the API lazily so that discovery works before any device has been opened.
        if (mUsbManager == null) {
            mUsbManager = UsbManagerAPI.getInstance(mContext);
        }
        Map<String, String> map = mUsbManager.StartDiscovery();
        return map;
    }

    @Override
    public ArrayList<DeviceInfo> getBondedDevices() {
        return null;
    }

    /**
     * Gets USB status
     *
     * @return TRUE connection FALSE no connection
     */
    @Override
    public synchronized boolean isConnected() {
        // Reports the flag from the last successful open or close; it does not query the hardware.
        return mbIsconnected;
    }

    /**
     * Gets USB closeDevice
     */
    @Override
    public synchronized void closeDevice() {
        // Nested inside the monitor on this; a second close finds mOpenFlag false and does
        // nothing, so repeated calls, such as the one from onError on unplug, are harmless.
        synchronized (mOpenFlagLock) {
            if (mOpenFlag) {
                mUsbManager.closeDevice();
                mOpenFlag = false;
                Log.d("UsbManager_HID", "closeDevice: success");

                mbIsconnected = false;

            }
        }
    }


    /**
     * Callback function according to the received data process
     *
     * @param recvType    packet type
     * @param recvLen     Packet length
     * @param recvByte[]: data
     */
    @Override
    public void onReceive(byte recvType, int recvLen, byte recvByte[]) {
        Log.i("UsbManager_HID",
                "HID onReceive: suceess! type:[" + recvType + "]"
                        + "len:[" + recvLen + "]" + "data:[" + recvByte + "]");
        if (mCallBack == null) {
            Log.e("UsbManager_HID",
                    "HID onReceive: fail, CallBack is null");
            return;
        }

        // The whole buffer is forwarded regardless of recvType and recvLen; the TLV subclass
        // instead copies recvLen bytes and routes them by type.
        mCallBack.onReceive(recvByte);
        Log.i("UsbManager_HID", "HID onReceive recvData=" + recvByte);
    }

    /**
     * Error handling
     *
     * @param errorCode error code
     */
    @Override
    public void onError(int errorCode) {
        Log.d("UsbManager_HID", "onError! " + errorCode);
        if (mCallBack == null) {
            Log.e("UsbManager_HID",
                    "onError: fail, CallBack is null");
            return;
        }
        // The codes below reach the callback with their own message. Any other code,
        // FRAME_DATA_LENGTH_ERROR included, is passed on with a general message.
        if (errorCode == FRAME_STX_ERROR) {
            mCallBack.onError(
                    FRAME_STX_ERROR, "protocol stx error");
            Log.d("UsbManager_HID",
                    "onError: code[" + FRAME_STX_ERROR + "] protocol stx error");
        } else if (errorCode == FRAME_VERSION_ERROR) {
            mCallBack.onError(
                    FRAME_VERSION_ERROR, "protocol version error");
            Log.d("UsbManager_HID",
                    "onError: code[" + FRAME_VERSION_ERROR + "] protocol version error");
        } else if (errorCode == FRAME_LENGTH_ERROR) {
            mCallBack.onError(
                    FRAME_LENGTH_ERROR, "protocol length error");
            Log.d("UsbManager_HID",
                    "onError: code[" + FRAME_LENGTH_ERROR + "] protocol length error");
        } else if (errorCode == FRAME_LRC_ERROR) {
            mCallBack.onError(
                    FRAME_LRC_ERROR, "protocol lrc error");
            Log.d("UsbManager_HID",
                    "onError: code[" + FRAME_LRC_ERROR + "] protocol lrc error");
        } else if (errorCode == FRAME_ETX_ERROR) {
            mCallBack.onError(
                    FRAME_ETX_ERROR, "protocol etx error");
            Log.d("UsbManager_HID",
                    "onError: code[" + FRAME_ETX_ERROR + "] protocol etx error");
        } else if (errorCode == FRAME_USB_UNPLUG_ERROR) {
            mCallBack.onError(
                    FRAME_USB_UNPLUG_ERROR, "usb device unpluged");
            // The callback hears about the unplug before the flags are cleared; afterwards
            // exchangeData and cancelExchange return -1 until the device is opened again.
            closeDevice();
            Log.d("UsbManager_HID",
                    "onError: code[" + FRAME_USB_UNPLUG_ERROR + "] usb device unpluged");
        } else if (errorCode == FRAME_LOST_PACKAGE) {
            mCallBack.onError(
                    FRAME_LOST_PACKAGE, "package lost");
            Log.d("UsbManager_HID",
                    "onError: code[" + FRAME_LOST_PACKAGE + "] package lost");
        } else {
            mCallBack.onError(
                    errorCode, "communication error");
            Log.d("UsbManager_HID",
                    "onError: code[" + errorCode + "] communication error");
        }
    }

    /**
     * Sends the raw bytes through the HID write with the 3 s timeout. Any negative result is
     * returned as is, and any non-negative result becomes FRAME_SUCCESS after onSendOK. mCallBack
     * is non-null here because exchangeData rejects a null callback and stores it before calling.
     */
    protected int WriteDevice(byte[] sendData) {
        int ret = mUsbManager.writeDevice_hid(
                sendData, TIME_OUT);
        if (ret < FRAME_SUCCESS) {
            Log.e("UsbManager_HID", "HID exchangeData: fail, ret=" + ret);
            return ret;
        }
        Log.d("UsbManager_HID", "HID exchangeData: success");
        mCallBack.onSendOK();
        return FRAME_SUCCESS;
    }

    /**
     * Send data
     *
     * @param sendData sendData
     * @return FRAME_SUCCESS success other failure
     */
    @Override
    public synchronized int exchangeData(List<Byte> sendData, long timeout) {
        // Reuses the stored callback; if none is set, the three-argument overload rejects the call
        // with -2.
        return exchangeData(sendData, timeout, mCallBack);
    }

    /**
     * USB general sending data
     *
     * @param callback replaces the current callback; must not be null
     */
    @Override
    public synchronized int exchangeData(List<Byte> sendData, long timeout, CommunicationCallBack callback) {
        Log.d("UsbManager_HID", "exchangeData "
                + "data:" + sendData + ", timeout:" + timeout);
        // Checks run in order: not connected gives -1, not open gives -1, then a non-duplex mode
        // or a null callback gives -2; only after that is anything written.
        if (!mbIsconnected) {
            Log.e("UsbManager_HID",
                    "usb device is not connected!");
            return -1;
        }
        synchronized (mOpenFlagLock) {
            if (!mOpenFlag) {
                Log.e("UsbManager_HID",
                        "exchangeData: fail, is not open");
                return -1;
            }
        }
        if (CommunicationMode.MODE_DUPLEX != mCommMode ||
                callback == null) {
            Log.e("UsbManager_HID",
                    "exchangeData: fail, the communication mode is not duplex, or the CallBack parameter is null");
            return -2;
        }
        // Stored before the write so that onSendOK and the device's reply reach this callback; it
        // stays installed for later events.
        mCallBack = callback;
        // Unboxes each Byte into a plain array, for example [0x02, 0x10] becomes {2, 16}; a null
        // element would throw NullPointerException on unboxing.
        int length = sendData.size();
        byte tmpByte[] = new byte[length];
        for (int i = 0; i < length; i++) {
            tmpByte[i] = sendData.get(i);
        }
        return WriteDevice(tmpByte);
    }

    /**
     * Cancel the command
     *
     * @return FRAME_SUCCESS success other failure
     */
    @Override
    public synchronized int cancelExchange() {
        Log.d("UsbManager_HID", "cancelExchange()");
        if (!mbIsconnected) {
            Log.e("UsbManager_HID",
                    "cancelExchange: usb device is not connected!");
            return -1;
        }
        synchronized (mOpenFlagLock) {
            if (!mOpenFlag) {
                Log.e("UsbManager_HID",
                        "cancelExchange: fail, is not open");
                return -1;
            }
        }
        if (CommunicationMode.MODE_DUPLEX != mCommMode) {
            Log.e("UsbManager_HID",
                    "cancelExchange: fail, the communication mode is not duplex");
            return -2;
        }
        // packet type 0x16 carries the cancel command
        int ret = mUsbManager.writeDevice(
                (byte) 0x16, 0, null, TIME_OUT);
        // A negative write result is returned as is. On success the cancel is reported as
        // CANCEL_SUCCESS (12) through the callback's onError channel, but the method returns the
        // write's own result, not 12.
        if (ret < FRAME_SUCCESS) {
            Log.e("UsbManager_HID", "cancelExchange: send fail, ret=" + ret);
            return ret;
        }
        Log.d("UsbManager_HID", "cancelExchange: success");
        if (mCallBack != null) {
            mCallBack.onError(CANCEL_SUCCESS, "Cancel success.");
        }
        return ret;
    }

    /**
     * Current USB communication mode
     *
     * @return return mode
     */
    @Override
    public int getCommunicationMode() {
        // Returns 1 for duplex and 0 otherwise; through the public open paths only duplex is ever
        // stored, because the four-argument open rejects other modes.
        int ret = 0;
        if (mCommMode == CommunicationMode.MODE_DUPLEX) {
            ret = 1;
        } else {
            Log.e("UsbManager_HID",
                    "getCommunicationMode: the communication mode is not duplex");
        }
        return ret;
    }

    @Override
    public CommunicationCallBack getCallBack() {
        return mCallBack;
    }

	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel() {
		// The subclass overrides this so that callers can tell which wire format is in use.
		return DeviceCommunicationChannel.USB_HID;
	}

    @Override
    public synchronized void closeResource() {

    }

    @Override
    public synchronized boolean calibrateCommParameter(String info, CalibrateParamCallback callbackListener) {
        return true;
    }

    @Override
    public synchronized int openDeviceWithSetpin(String address, String setpin, CommunicationCallBack callback) {
        return 0;
    }

    @Override
    public synchronized int openDeviceWithSetpin(String address, String setpin,
                                                 CommunicationCallBack callback, CommunicationMode communicationMode) {
        return 0;
    }

    @Override
    public synchronized void stopCalibrate() {

    }

    @Override
    public void downLoad(String fileName, DownloadCallback callback) {

    }

    @Override
    public void cancelDownload() {

    }

    @Override
    public void newDownload(String fileName, final DownloadCallback callback) {

    }
}

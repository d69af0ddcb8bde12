/*
 * Stand-in for the reader vendor's communication library (com.landicorp.emv.comm.api), which
 * can't be had. The channel managers (audio jack, Bluetooth, USB HID/TLV) share this base; the
 * static part hands out the manager of a channel and searches for readers with the platform's
 * own means (wired headset state, USB device list, Bluetooth discovery); a SimulatedReader that is
 * attached is found as a USB reader too.
 */
package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.landicorp.usb.manager.SimulatedReader;

import java.util.ArrayList;
import java.util.List;

public abstract class CommunicationManagerBase {

    /** USB vendor id of the readers. */
    static final int READER_USB_VENDOR_ID = 9969;

    private static final String LIB_VERSION = "stand-in";

    public enum CommunicationMode {
        MODE_DUPLEX,
        MODE_MASTERSLAVE
    }

    public enum DeviceCommunicationChannel {
        AUDIOJACK,
        BLUETOOTH,
        USB_HID,
        USB_TLV
    }

    public enum SearchMode {
        AUDIOJACK,
        BLUETOOTH,
        USB,
        AUDIOJACK_BLUETOOTH,
        AUDIOJACK_USB,
        BLUETOOTH_USB,
        AUDIOJACK_BLUETOOTH_USB
    }

    public interface DeviceSearchListener {
        void discoverOneDevice(DeviceInfo deviceInfo);

        void discoverComplete();
    }

    private static Search currentSearch;

    public static String getLibVersion() {
        return LIB_VERSION;
    }

    public static CommunicationManagerBase getInstance(DeviceCommunicationChannel channel, Context context) {
        switch (channel) {
            case BLUETOOTH:
                return BluetoothManager.getInstance(context);
            case USB_HID:
                return UsbManager_HID.getInstance(context);
            case USB_TLV:
                return UsbManager_TLV.getInstance(context);
            case AUDIOJACK:
            default:
                return AudioJackManager.getInstance(context);
        }
    }

    public static void searchDevices(DeviceSearchListener listener, SearchMode mode, Context context, Long durationMillis) {
        searchDevices(listener, mode, context, durationMillis, null, null);
    }

    /**
     * Reports each reader found through listener.discoverOneDevice and ends with
     * discoverComplete after the duration (at once when Bluetooth isn't searched). Bluetooth
     * results outside lowRssi..highRssi (when both are given) are left out.
     */
    public static synchronized void searchDevices(DeviceSearchListener listener, SearchMode mode, Context context,
                                                  Long durationMillis, Short lowRssi, Short highRssi) {
        stopSearchDevices();
        Search search = new Search(listener, context, lowRssi, highRssi);
        currentSearch = search;
        String modeName = mode.name();
        if (modeName.contains("AUDIOJACK")) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null && audioManager.isWiredHeadsetOn()) {
                listener.discoverOneDevice(new DeviceInfo(DeviceCommunicationChannel.AUDIOJACK, "AUDIOJACK", "AUDIOJACK", (short) 0));
            }
        }
        if (modeName.contains("USB")) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager != null) {
                for (UsbDevice device : usbManager.getDeviceList().values()) {
                    if (device.getVendorId() == READER_USB_VENDOR_ID) {
                        listener.discoverOneDevice(new DeviceInfo(DeviceCommunicationChannel.USB_TLV, device.getDeviceName(),
                                device.getDeviceName(), (short) 0));
                    }
                }
            }
            if (SimulatedReader.attached() != null) {
                listener.discoverOneDevice(new DeviceInfo(DeviceCommunicationChannel.USB_TLV, SimulatedReader.DEVICE_NAME,
                        SimulatedReader.DEVICE_NAME, (short) 0));
            }
        }
        if (modeName.contains("BLUETOOTH") && search.startBluetooth()) {
            long duration = durationMillis == null ? 10000L : durationMillis;
            search.handler.postDelayed(search::finish, duration);
        } else {
            search.handler.post(search::finish);
        }
    }

    public static synchronized void stopSearchDevices() {
        if (currentSearch != null) {
            currentSearch.finish();
            currentSearch = null;
        }
    }

    private static final class Search extends BroadcastReceiver {
        final Handler handler = new Handler(Looper.getMainLooper());
        private final DeviceSearchListener listener;
        private final Context context;
        private final Short lowRssi;
        private final Short highRssi;
        private final List<String> reported = new ArrayList<String>();
        private BluetoothAdapter adapter;
        private boolean finished;

        Search(DeviceSearchListener listener, Context context, Short lowRssi, Short highRssi) {
            this.listener = listener;
            this.context = context;
            this.lowRssi = lowRssi;
            this.highRssi = highRssi;
        }

        boolean startBluetooth() {
            adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                adapter = null;
                return false;
            }
            context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            return adapter.startDiscovery();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
            if (device == null || reported.contains(device.getAddress())) {
                return;
            }
            if (lowRssi != null && highRssi != null && (rssi < lowRssi || rssi > highRssi)) {
                return;
            }
            reported.add(device.getAddress());
            listener.discoverOneDevice(new DeviceInfo(DeviceCommunicationChannel.BLUETOOTH, device.getName(), device.getAddress(), rssi));
        }

        synchronized void finish() {
            if (finished) {
                return;
            }
            finished = true;
            if (adapter != null) {
                adapter.cancelDiscovery();
                try {
                    context.unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    // not registered
                }
            }
            listener.discoverComplete();
        }
    }

    public abstract void breakOpenProcess();

    public abstract boolean calibrateCommParameter(String info, CalibrateParamCallback callback);

    public abstract void cancelDownload();

    public abstract int cancelExchange();

    public abstract void closeDevice();

    public abstract void closeResource();

    public abstract void downLoad(String fileName, DownloadCallback callback);

    public abstract int exchangeData(List<Byte> sendData, long timeout);

    public abstract int exchangeData(List<Byte> sendData, long timeout, CommunicationCallBack callback);

    public abstract ArrayList<DeviceInfo> getBondedDevices();

    public abstract CommunicationCallBack getCallBack();

    public abstract int getCommunicationMode();

    public abstract DeviceCommunicationChannel getDeviceCommunicationChannel();

    public abstract boolean isConnected();

    public abstract void newDownload(String fileName, DownloadCallback callback);

    public abstract int openDevice(String info);

    public abstract int openDevice(String info, CommParameter param);

    public abstract int openDevice(String info, CommunicationCallBack callback);

    public abstract int openDevice(String info, CommunicationCallBack callback, CommunicationMode mode);

    public abstract int openDevice(String info, CommParameter param, CommunicationCallBack callback, CommunicationMode mode);

    public abstract int openDeviceWithSetpin(String address, String setpin, CommunicationCallBack callback);

    public abstract int openDeviceWithSetpin(String address, String setpin, CommunicationCallBack callback, CommunicationMode mode);

    public abstract void setCallBack(CommunicationCallBack callback);

    public abstract void stopCalibrate();
}

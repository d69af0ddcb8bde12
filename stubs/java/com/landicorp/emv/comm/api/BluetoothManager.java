/*
 * Stand-in for the reader vendor's communication library (com.landicorp.emv.comm.api), which
 * can't be had: the Bluetooth channel. It opens a serial-port (RFCOMM) socket to the reader and
 * exchanges frames [type][length, 2 bytes][data] over it: type 17 carries a command or its reply,
 * 18 a progress report, 0x16 cancels the command in progress (the same framing the USB TLV
 * channel uses). The address of an attached SimulatedReader opens that reader, which answers
 * each command on a thread of its own.
 */
package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.landicorp.download.download;
import com.landicorp.usb.manager.SimulatedReader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BluetoothManager extends CommunicationManagerBase {

    private static final String TAG = "BluetoothManager";
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final byte TYPE_DATA = 17;
    static final byte TYPE_PROGRESS = 18;
    static final byte TYPE_CANCEL = 0x16;
    /** The link dropped. */
    static final int ERROR_CHANNEL_DISCONNECTED = 20;
    static final int CANCEL_SUCCESS = 12;

    private static BluetoothManager instance;

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private int openingBreakTimeoutSeconds = 30;
    private BluetoothSocket socket;
    private OutputStream output;
    private CommunicationCallBack callBack;
    private CommunicationMode mode = CommunicationMode.MODE_DUPLEX;
    private ScheduledFuture<?> pendingTimeout;
    private volatile boolean breakOpen;
    private SimulatedReader simulated;
    private download downloader;

    private BluetoothManager() {
    }

    public static synchronized BluetoothManager getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothManager();
        }
        return instance;
    }

    public void setOpeningBreakTimeout(int seconds) {
        openingBreakTimeoutSeconds = seconds;
    }

    @Override
    public int openDevice(String info) {
        return openDevice(info, null, null, CommunicationMode.MODE_DUPLEX);
    }

    @Override
    public int openDevice(String info, CommParameter param) {
        return openDevice(info, param, null, CommunicationMode.MODE_DUPLEX);
    }

    @Override
    public int openDevice(String info, CommunicationCallBack callback) {
        return openDevice(info, null, callback, CommunicationMode.MODE_DUPLEX);
    }

    @Override
    public int openDevice(String info, CommunicationCallBack callback, CommunicationMode communicationMode) {
        return openDevice(info, null, callback, communicationMode);
    }

    /**
     * Connects to the reader with the Bluetooth address info. 0 on success, -1 when there is no
     * adapter or the connection fails, -2 when it was broken off or took longer than the opening
     * timeout.
     */
    @Override
    public synchronized int openDevice(String info, CommParameter param, CommunicationCallBack callback,
                                       CommunicationMode communicationMode) {
        if (isConnected()) {
            return 0;
        }
        simulated = SimulatedReader.attached();
        if (simulated != null && simulated.bluetoothAddress().equals(info)) {
            callBack = callback;
            mode = communicationMode;
            return 0;
        }
        simulated = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || info == null || !BluetoothAdapter.checkBluetoothAddress(info)) {
            return -1;
        }
        breakOpen = false;
        long started = System.currentTimeMillis();
        try {
            BluetoothDevice device = adapter.getRemoteDevice(info);
            adapter.cancelDiscovery();
            BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            newSocket.connect();
            if (breakOpen || System.currentTimeMillis() - started > openingBreakTimeoutSeconds * 1000L) {
                newSocket.close();
                return -2;
            }
            socket = newSocket;
            output = newSocket.getOutputStream();
            callBack = callback;
            mode = communicationMode;
            startReader(new DataInputStream(newSocket.getInputStream()), newSocket);
            return 0;
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "openDevice failed", e);
            return -1;
        }
    }

    private void startReader(final DataInputStream input, final BluetoothSocket readerSocket) {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        byte type = input.readByte();
                        int length = input.readUnsignedShort();
                        byte[] data = new byte[length];
                        input.readFully(data);
                        deliver(type, data);
                    }
                } catch (IOException e) {
                    linkLost(readerSocket);
                }
            }
        }, "bt-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void deliver(byte type, byte[] data) {
        CommunicationCallBack target;
        synchronized (this) {
            target = callBack;
            if (type == TYPE_DATA && pendingTimeout != null) {
                pendingTimeout.cancel(false);
                pendingTimeout = null;
            }
        }
        if (target == null) {
            return;
        }
        if (type == TYPE_DATA) {
            target.onReceive(data);
        } else if (type == TYPE_PROGRESS) {
            target.onProgress(data);
        }
    }

    private void linkLost(BluetoothSocket lostSocket) {
        CommunicationCallBack target;
        synchronized (this) {
            if (socket != lostSocket) {
                return;
            }
            closeSocket();
            target = callBack;
        }
        if (target != null) {
            target.onError(ERROR_CHANNEL_DISCONNECTED, "Bluetooth channel disconnected");
        }
    }

    private void closeSocket() {
        if (pendingTimeout != null) {
            pendingTimeout.cancel(false);
            pendingTimeout = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed", e);
            }
        }
        socket = null;
        output = null;
        simulated = null;
    }

    private int write(byte type, byte[] data) {
        try {
            byte[] frame = new byte[3 + data.length];
            frame[0] = type;
            frame[1] = (byte) (data.length >> 8);
            frame[2] = (byte) data.length;
            System.arraycopy(data, 0, frame, 3, data.length);
            output.write(frame);
            output.flush();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public int exchangeData(List<Byte> sendData, long timeout) {
        return exchangeData(sendData, timeout, callBack);
    }

    /**
     * 0 when sent, -2 when not connected, -1 when the write failed, -3 when no callback is given.
     * The timeout is in milliseconds; without a reply by then the callback gets onTimeout.
     */
    @Override
    public synchronized int exchangeData(List<Byte> sendData, long timeout, final CommunicationCallBack callback) {
        if (!isConnected()) {
            return -2;
        }
        if (callback == null || mode != CommunicationMode.MODE_DUPLEX) {
            return -3;
        }
        callBack = callback;
        byte[] data = new byte[sendData.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = sendData.get(i);
        }
        int result = 0;
        if (simulated != null) {
            simulated.answerLater(data, reply -> deliver(TYPE_DATA, reply));
        } else {
            result = write(TYPE_DATA, data);
        }
        if (result != 0) {
            return result;
        }
        callback.onSendOK();
        if (timeout > 0) {
            pendingTimeout = timer.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (BluetoothManager.this) {
                        pendingTimeout = null;
                    }
                    callback.onTimeout();
                }
            }, timeout, TimeUnit.MILLISECONDS);
        }
        return 0;
    }

    @Override
    public synchronized int cancelExchange() {
        if (!isConnected()) {
            return -1;
        }
        int result = write(TYPE_CANCEL, new byte[0]);
        if (result == 0) {
            if (pendingTimeout != null) {
                pendingTimeout.cancel(false);
                pendingTimeout = null;
            }
            if (callBack != null) {
                callBack.onError(CANCEL_SUCCESS, "Cancel success.");
            }
        }
        return result;
    }

    @Override
    public void breakOpenProcess() {
        breakOpen = true;
    }

    @Override
    public synchronized void closeDevice() {
        closeSocket();
    }

    @Override
    public void closeResource() {
        closeDevice();
    }

    @Override
    public synchronized boolean isConnected() {
        return simulated != null || (socket != null && output != null);
    }

    @Override
    public DeviceCommunicationChannel getDeviceCommunicationChannel() {
        return DeviceCommunicationChannel.BLUETOOTH;
    }

    @Override
    public ArrayList<DeviceInfo> getBondedDevices() {
        ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                devices.add(new DeviceInfo(DeviceCommunicationChannel.BLUETOOTH, device.getName(), device.getAddress(), (short) 0));
            }
        }
        return devices;
    }

    @Override
    public CommunicationCallBack getCallBack() {
        return callBack;
    }

    @Override
    public void setCallBack(CommunicationCallBack callback) {
        callBack = callback;
    }

    @Override
    public int getCommunicationMode() {
        return mode == CommunicationMode.MODE_DUPLEX ? 1 : 0;
    }

    @Override
    public void downLoad(String fileName, DownloadCallback callback) {
        downloader = new download();
        downloader.downLoad(this, fileName, callback, false);
    }

    @Override
    public void newDownload(String fileName, DownloadCallback callback) {
        downLoad(fileName, callback);
    }

    @Override
    public void cancelDownload() {
        if (downloader != null) {
            downloader.cancelDownload();
        }
    }

    /** Calibration is for the audio jack only. */
    @Override
    public boolean calibrateCommParameter(String info, CalibrateParamCallback callback) {
        return false;
    }

    @Override
    public void stopCalibrate() {
    }

    /** Pairing with a PIN is left to the platform's pairing dialog; opens as openDevice does. */
    @Override
    public int openDeviceWithSetpin(String address, String setpin, CommunicationCallBack callback) {
        return openDevice(address, null, callback, CommunicationMode.MODE_DUPLEX);
    }

    @Override
    public int openDeviceWithSetpin(String address, String setpin, CommunicationCallBack callback, CommunicationMode mode) {
        return openDevice(address, null, callback, mode);
    }
}

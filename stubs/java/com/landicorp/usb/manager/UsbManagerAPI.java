/*
 * Stand-in for the reader vendor's USB library (com.landicorp.usb.manager), which can't be had.
 * It uses the platform's USB host interface: the first attached reader (vendor id 9969) the app
 * has permission for is opened, its bulk (TLV mode) or interrupt (HID mode) endpoints are
 * claimed, and a reader thread delivers what comes in. TLV frames are [type][length, 2 bytes]
 * [data]; HID reports (64 bytes) are passed on as data (type 17). Error -10 means the reader was
 * unplugged. With no reader plugged in, an attached SimulatedReader is opened in its place.
 */
package com.landicorp.usb.manager;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.landicorp.usb.parser.ParserThread;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class UsbManagerAPI {

    static final int READER_VENDOR_ID = 9969;
    static final int HID_REPORT_SIZE = 64;
    static final int ERROR_UNPLUGGED = -10;
    static final int ERROR_NO_DEVICE = -1;
    static final int ERROR_NO_PERMISSION = -2;
    static final int ERROR_NO_ENDPOINTS = -3;

    private static UsbManagerAPI instance;

    private final UsbManager usbManager;
    private UsbDeviceConnection connection;
    private UsbInterface claimedInterface;
    private UsbEndpoint in;
    private UsbEndpoint out;
    private ParserThread.UsbMode mode;
    private Thread reader;
    private UsbCallback simulatedCallback;

    private UsbManagerAPI(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public static synchronized UsbManagerAPI getInstance(Context context) {
        if (instance == null) {
            instance = new UsbManagerAPI(context);
        }
        return instance;
    }

    /**
     * The attached readers: device name to product name.
     */
    public Map<String, String> StartDiscovery() {
        Map<String, String> found = new HashMap<String, String>();
        if (usbManager != null) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                if (device.getVendorId() == READER_VENDOR_ID) {
                    found.put(device.getDeviceName(), device.getProductName());
                }
            }
        }
        if (SimulatedReader.attached() != null) {
            found.put(SimulatedReader.DEVICE_NAME, SimulatedReader.PRODUCT_NAME);
        }
        return found;
    }

    public synchronized int openDevice(final UsbCallback callback, ParserThread.UsbMode usbMode) {
        closeDevice();
        UsbDevice device = null;
        if (usbManager != null) {
            for (UsbDevice candidate : usbManager.getDeviceList().values()) {
                if (candidate.getVendorId() == READER_VENDOR_ID) {
                    device = candidate;
                    break;
                }
            }
        }
        if (device == null && SimulatedReader.attached() != null) {
            simulatedCallback = callback;
            mode = usbMode;
            return 0;
        }
        if (device == null) {
            return ERROR_NO_DEVICE;
        }
        if (!usbManager.hasPermission(device)) {
            return ERROR_NO_PERMISSION;
        }
        int wantedType = usbMode == ParserThread.UsbMode.MODE_HID ? UsbConstants.USB_ENDPOINT_XFER_INT : UsbConstants.USB_ENDPOINT_XFER_BULK;
        for (int i = 0; i < device.getInterfaceCount() && claimedInterface == null; i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint endpointIn = null;
            UsbEndpoint endpointOut = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() == wantedType) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        endpointIn = endpoint;
                    } else {
                        endpointOut = endpoint;
                    }
                }
            }
            if (endpointIn != null && endpointOut != null) {
                claimedInterface = usbInterface;
                in = endpointIn;
                out = endpointOut;
            }
        }
        if (claimedInterface == null) {
            return ERROR_NO_ENDPOINTS;
        }
        connection = usbManager.openDevice(device);
        if (connection == null || !connection.claimInterface(claimedInterface, true)) {
            closeDevice();
            return ERROR_NO_DEVICE;
        }
        mode = usbMode;
        startReader(callback, connection, in);
        return 0;
    }

    private void startReader(final UsbCallback callback, final UsbDeviceConnection readerConnection, final UsbEndpoint endpoint) {
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[Math.max(endpoint.getMaxPacketSize(), HID_REPORT_SIZE) * 64];
                byte[] pending = new byte[0];
                while (!Thread.currentThread().isInterrupted()) {
                    int read = readerConnection.bulkTransfer(endpoint, buffer, buffer.length, 0);
                    if (read < 0) {
                        if (!Thread.currentThread().isInterrupted()) {
                            callback.onError(ERROR_UNPLUGGED);
                        }
                        return;
                    }
                    if (mode == ParserThread.UsbMode.MODE_HID) {
                        callback.onReceive((byte) 17, read, Arrays.copyOf(buffer, read));
                        continue;
                    }
                    byte[] joined = Arrays.copyOf(pending, pending.length + read);
                    System.arraycopy(buffer, 0, joined, pending.length, read);
                    int offset = 0;
                    while (joined.length - offset >= 3) {
                        int length = ((joined[offset + 1] & 0xFF) << 8) | (joined[offset + 2] & 0xFF);
                        if (joined.length - offset - 3 < length) {
                            break;
                        }
                        callback.onReceive(joined[offset], length, Arrays.copyOfRange(joined, offset + 3, offset + 3 + length));
                        offset += 3 + length;
                    }
                    pending = Arrays.copyOfRange(joined, offset, joined.length);
                }
            }
        }, "usb-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Sends one TLV frame; the bytes written, or a negative value when the write failed.
     */
    public synchronized int writeDevice(byte type, int length, byte[] data, int timeoutMillis) {
        if (simulatedCallback != null) {
            return writeSimulated(type, length, data);
        }
        if (connection == null) {
            return ERROR_NO_DEVICE;
        }
        byte[] frame = new byte[3 + length];
        frame[0] = type;
        frame[1] = (byte) (length >> 8);
        frame[2] = (byte) length;
        if (data != null && length > 0) {
            System.arraycopy(data, 0, frame, 3, length);
        }
        return connection.bulkTransfer(out, frame, frame.length, timeoutMillis);
    }

    /**
     * A data frame (type 17) goes to the simulated reader, whose reply arrives on its own thread
     * as a data frame; other frames (cancel) are taken without a reply.
     */
    private int writeSimulated(byte type, int length, byte[] data) {
        final SimulatedReader simulated = SimulatedReader.attached();
        final UsbCallback callback = simulatedCallback;
        if (simulated == null) {
            return ERROR_UNPLUGGED;
        }
        if (type == 17) {
            final byte[] command = Arrays.copyOf(data, length);
            Thread answer = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] reply = simulated.answer(command);
                    // the sender's lock is held until it has reported the send
                    synchronized (callback) {
                        callback.onReceive((byte) 17, reply.length, reply);
                    }
                }
            }, "simulated-reader");
            answer.setDaemon(true);
            answer.start();
        }
        return 3 + length;
    }

    /**
     * Sends the data in 64-byte HID reports (the last one zero-padded); the bytes written, or a
     * negative value when a write failed.
     */
    public synchronized int writeDevice_hid(byte[] data, int timeoutMillis) {
        if (connection == null) {
            return ERROR_NO_DEVICE;
        }
        int written = 0;
        for (int offset = 0; offset < data.length; offset += HID_REPORT_SIZE) {
            byte[] report = Arrays.copyOfRange(data, offset, offset + HID_REPORT_SIZE);
            int result = connection.bulkTransfer(out, report, report.length, timeoutMillis);
            if (result < 0) {
                return result;
            }
            written += Math.min(HID_REPORT_SIZE, data.length - offset);
        }
        return written;
    }

    public synchronized void closeDevice() {
        simulatedCallback = null;
        if (reader != null) {
            reader.interrupt();
            reader = null;
        }
        if (connection != null) {
            if (claimedInterface != null) {
                connection.releaseInterface(claimedInterface);
            }
            connection.close();
        }
        connection = null;
        claimedInterface = null;
        in = null;
        out = null;
    }
}

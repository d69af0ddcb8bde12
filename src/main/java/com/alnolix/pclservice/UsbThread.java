/*
 * Bridges a USB serial companion device to the service's IP traffic. run() polls until an
 * activated companion is known, opens its serial port through connect(), starts the three IP
 * threads with manageConnectedSocket, then moves bytes read from the port into IpTxQueue, while
 * write() carries bytes back to the device. The port and connection state are shared by the run
 * loop, the detach BroadcastReceiver, write() and cancel(), and are guarded by a read lock and a
 * write lock, which code needing both takes in read-then-write order. When the read loop ends, the
 * IP threads are stopped and the companion is closed, and the outer loop selects a companion again
 * until cancel() clears mThreadRunning.
 */
package com.alnolix.pclservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.alnolix.pclutilities.PclUtilities;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

class UsbThread extends Thread {

    private static final String TAG = "PCLSERVICELIB_2.13.00";

    private final BluetoothService bluetoothService;

    private UsbManager mUsbManager = null;
    private PclUtilities.UsbCompanion mUsbCompanion = null;
    private UsbDeviceConnection mUsbDeviceConnection = null;
    private UsbSerialPort mUsbSerialPort;
    /**
     * Static, so every UsbThread instance shares these two locks; connect and closeUsbSerialPort
     * both take the read lock before the write lock, and that order has to be kept to avoid
     * deadlock.
     */
    private static final Object mUsbSerialPortWriteLock = new Object();
    private static final Object mUsbSerialPortReadLock = new Object();
    /**
     * Volatile because cancel(), the detach receiver and the read loop change these flags from
     * different threads; mUsbConnected is set only at the end of a successful connect() and
     * cleared by closeUsbSerialPort.
     */
    private volatile boolean mThreadRunning;
    private volatile boolean mUsbConnected;

    public UsbThread(BluetoothService bluetoothService) {
        this.bluetoothService = bluetoothService;
        mUsbManager = (UsbManager) bluetoothService.getSystemService(Context.USB_SERVICE);
    }

    private void manageConnectedSocket() {

        // The count of 3 matches the three threads started below, so await returns only after all
        // three have counted the latch down; an interrupt ends the wait early and the method
        // returns anyway.
        bluetoothService.mLatch = new CountDownLatch(3);

        PclService.PclLog.d(TAG, "UsbThread: manageConnectedSocket start threads");

        bluetoothService.mIpThread = new IpThread(bluetoothService);
        bluetoothService.mIpThread.start();
        bluetoothService.mIpTxThread = bluetoothService.new IpTxThread(bluetoothService.IpTxQueue);
        bluetoothService.mIpTxThread.start();
        bluetoothService.mIpRxThread = bluetoothService.new IpRxThread(bluetoothService.IpRxQueue);
        bluetoothService.mIpRxThread.start();

        try {
            bluetoothService.mLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        PclService.PclLog.d(TAG, "UsbThread: manageConnectedSocket Threads running");
    }

    /**
     * Stops the transmit, receive and IP threads in that order, cancelling each one and polling
     * every 10 ms until it dies. An interrupt abandons the wait for that thread only, and threads
     * that are null or already dead are skipped, so repeated calls from run() are harmless.
     */
    private void manageDisconnectedSocket() {

        PclService.PclLog.d(TAG, "UsbThread: manageDisconnectedSocket stop threads");

        // Stop threads
        if (bluetoothService.mIpTxThread != null && bluetoothService.mIpTxThread.isAlive()) {
            PclService.PclLog.d(TAG, "UsbThread: manageDisconnectedSocket stop IpTxThread");
            bluetoothService.mIpTxThread.cancel();
            while (bluetoothService.mIpTxThread.isAlive()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        if (bluetoothService.mIpRxThread != null && bluetoothService.mIpRxThread.isAlive()) {
            PclService.PclLog.d(TAG, "UsbThread: manageDisconnectedSocket stop IpRxThread");
            bluetoothService.mIpRxThread.cancel();
            while (bluetoothService.mIpRxThread.isAlive()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        if (bluetoothService.mIpThread != null && bluetoothService.mIpThread.isAlive()) {
            PclService.PclLog.d(TAG, "UsbThread: manageDisconnectedSocket stop IpThread");
            bluetoothService.mIpThread.cancel();
            while (bluetoothService.mIpThread.isAlive()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        PclService.PclLog.d(TAG, "UsbThread: manageDisconnectedSocket threads stopped");
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Locks the receiver object, not the UsbThread, so this serializes only detach
                // broadcasts with each other.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        PclService.PclLog.w(TAG, "UsbThread: Device detached\n" + device);
                        // Reacts only when the detached device is the companion in use. The port
                        // is closed first so the read loop sees mUsbConnected false, then the IP
                        // threads stop, and clearing mUsbCompanion makes run() choose a companion
                        // again.
                        if ((mUsbCompanion != null)  && (device.equals(mUsbCompanion.getUsbDevice()))) {
                            closeUsbSerialPort();
                            manageDisconnectedSocket();
                            mUsbCompanion.closeDevice();
                            mUsbCompanion = null;
                        }
                    }
                }
            }
        }
    };

    /**
     * Returns true only when a device exists, permission is granted, openDevice yields a
     * connection and the companion's serial port opens; each failure logs and returns false,
     * leaving mUsbConnected false.
     */
    private boolean connect() {

        mUsbConnected = false;

        UsbDevice device = null;

        // Get Device reference of the selected USB companion
        if (mUsbCompanion != null) {
            device = mUsbCompanion.getUsbDevice();
        }

        if (device != null) {
            PclService.PclLog.d(TAG, "UsbThread: connect to " + mUsbCompanion.getName());
            if (mUsbManager.hasPermission(device)) {
                mUsbDeviceConnection = mUsbCompanion.openDevice();
                if (mUsbDeviceConnection != null) {
                    // Assigning and opening the port under both locks keeps read() and write()
                    // from using a port that is only partly set up.
                    synchronized (mUsbSerialPortReadLock) {
                        synchronized (mUsbSerialPortWriteLock) {
                            mUsbSerialPort = mUsbCompanion.getUsbSerialPort();
                            if (mUsbSerialPort != null) {
                                try {
                                    mUsbSerialPort.open(mUsbDeviceConnection);
                                } catch (IOException e) {
                                    // A failed open closes the companion's device before returning
                                    // false; a null connection from openDevice returns without
                                    // closing it.
                                    if (mUsbCompanion != null) {
                                        // Disable USB companion
                                        mUsbCompanion.closeDevice();
                                    }
                                    return false;
                                }
                            } else {
                                PclService.PclLog.e(TAG, "UsbThread: connect getUsbSerialPort returns null!");
                                if (mUsbCompanion != null) {
                                    mUsbCompanion.closeDevice();
                                }
                                return false;
                            }
                        }
                    }
                } else {
                    PclService.PclLog.e(TAG, "UsbThread: connect openDevice returns null!");
                    return false;
                }
            } else {
                PclService.PclLog.e(TAG, "UsbThread: connect hasPermission returns false!");
                return false;
            }
        } else {
            PclService.PclLog.e(TAG, "UsbThread: connect device is null!");
            return false;
        }

        mUsbConnected = true;

        return true;
    }

    @Override
    public void run() {

        PclService.PclLog.d(TAG, "UsbThread: Started");

        mThreadRunning = true;

        String activatedCompanion;
        boolean bFound;

        // The detach receiver stays registered for the thread's whole life and is unregistered
        // only after the outer loop ends.
        IntentFilter usbFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        bluetoothService.registerReceiver(mUsbReceiver, usbFilter);

        while (mThreadRunning) {

            // Polls once a second until an activated companion is reported; an interrupt during
            // the sleep is only logged, so the wait ends through mThreadRunning going false.
            activatedCompanion = bluetoothService.mPclUtil.getActivatedCompanion();
            while ((activatedCompanion == null) && mThreadRunning) {
                // Sleep 1 sec
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                activatedCompanion = bluetoothService.mPclUtil.getActivatedCompanion();
            }

            // Retrieve the activated companion
            if (mThreadRunning) {
                PclService.PclLog.i(TAG, "UsbThread: Activated companion = " + activatedCompanion);

                bFound = false;
                while (mThreadRunning && !bFound) {
                    PclService.PclLog.w(TAG, "UsbThread: getUsbCompanions");
                    // Takes the first companion reporting isActivated in the set's iteration order
                    // and retries every second when none is found.
                    Set<PclUtilities.UsbCompanion> usbComps = bluetoothService.mPclUtil.getUsbCompanions();
                    for (PclUtilities.UsbCompanion usbComp : usbComps) {
                        if (usbComp.isActivated()) {
                            mUsbCompanion = usbComp;
                            bFound = true;
                            break;
                        }
                    }
                    if (!bFound) {
                        try {
                            // Sleep 1 sec
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (mThreadRunning) {
                    // Retrieving activated USB Companion after disconnection
                    // But now it's been plugged again, so we connect

                    PclService.PclLog.w(TAG, "UsbThread: Activated companion is plugged!");

                    // After a failed connect the thread waits one second and restarts the outer
                    // loop, selecting the companion again; an interrupt during that wait restores
                    // the interrupt flag and leaves the loop to run the final cleanup.
                    if (!connect()) {
                        PclService.PclLog.e(TAG, "UsbThread: connect failed!");
                        try {
                            sleep(1000);
                            continue;
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            PclService.PclLog.d(TAG, "UsbThread: Interrupted");
                            break;
                        }
                    }

                    // If cancel() ran during connect(), the IP threads are not started and the
                    // read loop below exits at once.
                    if (mThreadRunning) {

                        // Manage IP socket with IpRx and IpTx threads
                        manageConnectedSocket();

                    } else {
                        PclService.PclLog.d(TAG, "UsbThread: Cancelled");
                    }

                    // Read incoming data from USB Companion
                    int bytes;
                    // Each read waits at most 100 ms, so the loop rechecks mThreadRunning and
                    // mUsbConnected regularly; a read returning 12 bytes queues a 12-byte copy,
                    // and a timeout returning 0 queues nothing.
                    byte[] buffer = new byte[8192];
                    while (mThreadRunning && mUsbConnected) {
                        bytes = -1;
                        Arrays.fill(buffer, (byte) 0);
                        synchronized (mUsbSerialPortReadLock) {
                            if (mUsbSerialPort != null) {
                                try {
                                    bytes = mUsbSerialPort.read(buffer, 100);
                                } catch (IOException e) {
                                    // closeUsbSerialPort clears mUsbConnected, which is what ends
                                    // this loop after a read error.
                                    PclService.PclLog.d(TAG, "UsbThread: read IOException (serial port closed)");
                                    bytes = -1;
                                    closeUsbSerialPort();
                                    manageDisconnectedSocket();
                                }
                            }
                        }

                        if (bytes > 0) {
                            try {
                                byte[] sendMsg = Arrays.copyOf(buffer, bytes);
                                bluetoothService.IpTxQueue.put(sendMsg);
                            } catch (InterruptedException intEx) {
                                intEx.printStackTrace();

                                // If putting data on the queue is interrupted, the port is closed,
                                // which ends the loop the same way as a read error.
                                closeUsbSerialPort();
                                manageDisconnectedSocket();
                            }
                        }
                    }

                    PclService.PclLog.w(TAG, "UsbThread: After Running && Connected");

                    // Stops the IP threads again in case the loop ended without a detach; the
                    // companion is read into a local first because the detach receiver can set
                    // mUsbCompanion to null at any moment.
                    manageDisconnectedSocket();

                    // Disable USB companion
                    PclUtilities.UsbCompanion usbCompanion = mUsbCompanion;
                    if (usbCompanion != null) {
                        usbCompanion.closeDevice();
                    }

                } else {
                    break;
                }
            } else {
                break;
            }
        }

        // Final cleanup runs on every exit path of the outer loop, whether by cancel, by interrupt
        // or by mThreadRunning going false.
        closeUsbSerialPort();
        manageDisconnectedSocket();

        bluetoothService.unregisterReceiver(mUsbReceiver);

        PclService.PclLog.d(TAG, "UsbThread: Ended");
    }

    /**
     * Bytes are dropped when no port is open. Otherwise the loop keeps sending the unwritten tail
     * with a 100 ms timeout: for 300 bytes where the first call writes 256, the next call sends
     * bytes 256 to 299. An IOException returns with the rest unsent.
     */
    public void write(byte[] bytes) {
        synchronized (mUsbSerialPortWriteLock) {
            if (mUsbSerialPort != null) {
                try {
                    int nWritten = 0;
                    do {
                        // Send only the bytes not yet written
                        nWritten += mUsbSerialPort.write(Arrays.copyOfRange(bytes, nWritten, bytes.length), 100);
                    } while (nWritten < bytes.length);
                } catch (IOException e) {
                    PclService.PclLog.w(TAG, "UsbThread: write IOException (stream closed)");
                    return;
                }
            }
        }
    }

    /**
     * Clearing the flag stops both loops in run(), closing the port ends the read loop at once,
     * and interrupt() wakes any one-second sleep.
     */
    void cancel() {
        PclService.PclLog.d(TAG, "UsbThread: Cancelling...");
        mThreadRunning = false;
        closeUsbSerialPort();
        interrupt();
    }

    void closeUsbSerialPort() {

        PclService.PclLog.w(TAG, "UsbThread: closeUsbSerialPort");

        // Cleared before taking the locks, so the read loop can stop as soon as its current 100 ms
        // read returns.
        mUsbConnected = false;

        synchronized (mUsbSerialPortReadLock) {
            synchronized (mUsbSerialPortWriteLock) {
                if (mUsbSerialPort != null) {
                    try {
                        mUsbSerialPort.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Setting the field to null makes later reads and writes skip the port until
                    // connect() assigns a new one.
                    mUsbSerialPort = null;
                }
            }
        }
        if (mUsbDeviceConnection != null) {
            mUsbDeviceConnection.close();
        }
    }
}

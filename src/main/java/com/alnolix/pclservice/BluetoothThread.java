/*
 * Keeps a Bluetooth RFCOMM link to the configured remote device open in a retry loop and bridges
 * it to the local-socket helpers held by the service. run gets the address from the service and
 * calls connect. On success, manageConnectedSocket starts IpThread, IpTxThread and IpRxThread and
 * waits on a shared latch, and forwardData then copies each Bluetooth read into IpTxQueue. Data
 * toward the device goes through write, and the stream and socket closes share mBtSocketLock with
 * it. When the link ends, is cancelled or the adapter is disabled, closeBtStreams and
 * manageDisconnectedSocket close the streams and socket and stop the helpers, and the socket mode
 * that worked is kept in shared preferences.
 */
package com.alnolix.pclservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.LocalSocket;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.alnolix.pclservice.PclService.PclLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * This thread connects to the remote Bluetooth device and
 * forwards the data received from it to the local socket threads.
 *
 */
class BluetoothThread extends Thread {

    private static final String LIBTAG = "PCLSERVICELIB_2.13.00";

    private BluetoothDevice mmBtDevice;
    private BluetoothSocket mmBtSocket;
    private InputStream     mmBtInStream;
    private OutputStream    mmBtOutStream;
    /**
     * Static, so one lock is shared by every BluetoothThread instance; it orders write, the stream
     * closes and closeBtSocket so a stream or socket is not closed while another thread is using
     * it.
     */
    private static final Object mBtSocketLock = new Object();
    private volatile boolean mmBtRunning;    // This stays true during connection/threads handling and is set to true/false by run/cancel
    /**
     * Starts true so closeBtSocket does nothing before any socket exists; connect sets it false
     * whenever it creates a socket, and closeBtSocket sets it back so the same socket is closed
     * only once.
     */
    private boolean mmBtSocketClosed = true;

    /**
     * Loaded from shared preferences at the start of run; connect changes it only together with
     * writeConnectMode, so the stored value follows it.
     */
    private int mmConnectMode = 0;  // Socket creation mode (0:unknown, 1:createInsecureRfcommSocket, 2:createRfcommSocketToServiceRecord)

    private final BluetoothService bluetoothService;

    BluetoothThread(BluetoothService bluetoothService) {
        this.bluetoothService = bluetoothService;
    }

    /**
     * The latch is created with three counts before any helper starts, so none can count down on
     * an older latch; IpThread counts down once its server socket is opened or has failed. await
     * blocks this thread until all counts are released, and an interrupt only ends the wait early,
     * after which the method returns anyway.
     */
    private void manageConnectedSocket() {
        bluetoothService.mLatch = new CountDownLatch(3);
        PclLog.d(LIBTAG, "BluetoothThread: manageConnectedSocket start threads");

        // Start the threads to manage the local socket connection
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

        PclLog.d(LIBTAG, "BluetoothThread: manageConnectedSocket Threads running");
    }

    /**
     * Stops the helpers in the order IpTxThread, IpRxThread, IpThread; for each live one it calls
     * cancel and then polls isAlive every 10 ms, so it returns after each has ended unless an
     * interrupt breaks a wait. Null or already finished threads are skipped, so it can run before
     * manageConnectedSocket or twice in a row.
     */
    private void manageDisconnectedSocket() {
        PclLog.d(LIBTAG, "BluetoothThread: manageDisconnectedSocket stop threads");

        if ((bluetoothService.mIpTxThread != null) && (bluetoothService.mIpTxThread.isAlive())) {
            PclLog.d(LIBTAG, "BluetoothThread: manageDisconnectedSocket stop IpTxThread");
            bluetoothService.mIpTxThread.cancel();
            while (bluetoothService.mIpTxThread.isAlive()) {
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        if ((bluetoothService.mIpRxThread != null) && (bluetoothService.mIpRxThread.isAlive())) {
            bluetoothService.mIpRxThread.cancel();
            PclLog.d(LIBTAG, "BluetoothThread: manageDisconnectedSocket stop IpRxThread");
            bluetoothService.mIpRxThread.cancel();  // cancelled a second time
            while (bluetoothService.mIpRxThread.isAlive()) {
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        if ((bluetoothService.mIpThread != null) && (bluetoothService.mIpThread.isAlive())) {
            PclLog.d(LIBTAG, "BluetoothThread: manageDisconnectedSocket stop IpThread");
            bluetoothService.mIpThread.cancel();
            while (bluetoothService.mIpThread.isAlive()) {
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        PclLog.d(LIBTAG, "BluetoothThread: manageDisconnectedSocket threads stopped");
    }

    private void writeConnectMode(int mode) {
        Context context = bluetoothService.getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("ConnectMode", mode);
        // commit writes synchronously, so the mode is stored before the connection attempt goes
        // on; it uses the same private file and key that readConnectMode reads.
        editor.commit();
    }

    private int readConnectMode() {
        Context context = bluetoothService.getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);
        // Returns 0 (unknown) when no mode has been stored yet, which makes connect try both
        // socket kinds.
        return sharedPref.getInt("ConnectMode", 0);
    }

    /**
     * Clears mBtConnected first, then tries up to two socket kinds depending on mmConnectMode.
     * Example with mode 0: the insecure socket on channel 7 is tried; if its connect fails the
     * socket is closed, the thread waits 1 s and tries the SPP service-record socket, and on
     * success mode 2 is stored so later calls skip the insecure attempt. With mode 1 only the
     * insecure attempt runs, with mode 2 only the service-record one.
     */
    private boolean connect() {
        bluetoothService.mBtConnected = false;

        if (mmConnectMode != 2) {  // (not explicitly set to service record socket)
            // First try an insecure RFCOMM socket on channel 7
            // Does use reflection to call createInsecureRfcommSocket
            try {
                // The int-channel variant of createInsecureRfcommSocket is reached by reflection;
                // if lookup or invoke fails, a remembered mode is cleared back to 0 so both kinds
                // are tried on the next call.
                Method methodCreateSocket = mmBtDevice.getClass().getMethod(
                        "createInsecureRfcommSocket", int.class);
                try {
                    mmBtSocket = (BluetoothSocket) methodCreateSocket.invoke(
                            mmBtDevice, 7);
                    // Marks the new socket as open so closeBtSocket will close it.
                    mmBtSocketClosed = false;
                } catch (Exception e) {
                    PclLog.d(LIBTAG, "BtThread: Failed to create socket(1)");
                    e.printStackTrace();
                    if (mmConnectMode != 0) {   // (reset remembered mode)
                        mmConnectMode = 0;
                        writeConnectMode(mmConnectMode);
                    }
                }
            } catch (Exception e) {
                PclLog.d(LIBTAG, "BtThread: Failed to get method(1)");
                e.printStackTrace();
                if (mmConnectMode != 0) {   // (reset remembered mode)
                    mmConnectMode = 0;
                    writeConnectMode(mmConnectMode);
                }
            }
            if (mmBtSocket != null) {
                PclLog.d(LIBTAG, "BtThread: Trying to connect(1)");
                try {
                    mmBtSocket.connect();
                    // Only a first success with mode 0 is stored, so an already remembered mode is
                    // not overwritten here.
                    bluetoothService.mBtConnected = true;
                    if (mmConnectMode == 0) {   // (not explicitly set yet)
                        mmConnectMode = 1;      // remember succeeded
                        writeConnectMode(mmConnectMode);
                    }
                } catch (IOException connectException) {
                    PclLog.d(LIBTAG, "BtThread: Connection failed(1)");
                    // A failed connect closes the socket but leaves mmConnectMode unchanged, so a
                    // mode that worked before is kept for the next attempt.
                    closeBtSocket();
                }
            }
        }

        if ((mmConnectMode != 1) && (!bluetoothService.mBtConnected)) { // (not explicitly set to insecure socket)
            // Try a socket from the SPP service record, after a short delay

            try {
                sleep(1000);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before returning false, so the back-off sleep in
                // run throws at once and the main loop ends.
                Thread.currentThread().interrupt();
                PclLog.d(LIBTAG, "BtThread: Interrupted");
                return false;
            }

            try {
                // Marked open before the socket is created so closeBtSocket will close it after a
                // failed connect.
                mmBtSocketClosed = false;
                mmBtSocket = mmBtDevice.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
            } catch (IOException e) {
                e.printStackTrace();
                PclLog.d(LIBTAG, "BtThread: Failed to create socket(2)");
            }
            if (mmBtSocket != null) {
                PclLog.d(LIBTAG, "BtThread: Trying to connect(2)");
                try {
                    mmBtSocket.connect();
                    bluetoothService.mBtConnected = true;
                    if (mmConnectMode == 0) {
                        mmConnectMode = 2;
                        writeConnectMode(mmConnectMode);
                    }
                } catch (IOException connectException) {
                    PclLog.d(LIBTAG, "BtThread: Connection failed(2)");
                    closeBtSocket();
                }
            }
        }

        if (bluetoothService.mBtConnected) {
            PclLog.d(LIBTAG, "BtThread: Connection succeeded");
        }

        return bluetoothService.mBtConnected;
    }

    /**
     * Runs on this thread until cancel clears mmBtRunning or the link drops. Each read fills the
     * 8192-byte buffer only up to the returned count, and exactly that many bytes are copied into
     * a new array, so a 5-byte read queues a 5-byte message. A null stream or an IOException
     * leaves the size at -1, which is handled like end of stream.
     */
    protected void forwardData() {
        int BtRxSize;
        byte[] BtRxBuffer = new byte[8192];

        while (mmBtRunning && bluetoothService.mBtConnected) {
            BtRxSize = -1;
            Arrays.fill(BtRxBuffer, (byte)0);
            if (mmBtInStream != null) {
                try {
                    BtRxSize = mmBtInStream.read(BtRxBuffer);
                } catch (IOException e) {
                    // This is thrown when socket is closed while being read from
                    PclLog.d(LIBTAG, "BtThread: read IOException (stream closed)");
                }
            }

            if (BtRxSize == -1) {   // End of stream?
                PclLog.d(LIBTAG, "BtThread: read returns -1 (end stream)");
                // closeBtStreams sets mBtConnected to false, so after the 4 s pause the continue
                // ends this loop and run goes back to reconnecting; the helpers are stopped before
                // that.
                closeBtStreams();
                manageDisconnectedSocket();

                try {
                    sleep(4000);  // Delay until next attempts
                } catch (InterruptedException e) {
                    PclLog.d(LIBTAG, "BtThread: interrupted");
                }
                continue;  // Now try a new connections
            }

            // Data was received!!!

            try {
                // forward data to the local socket threads
                byte[] sendMsg = Arrays.copyOf(BtRxBuffer, BtRxSize);
                // put may block; if it is interrupted, for example by cancel, the link is torn
                // down the same way as at end of stream.
                bluetoothService.IpTxQueue.put(sendMsg);
            }
            catch (InterruptedException intEx) {
                // put fails
                intEx.printStackTrace();
                closeBtStreams();
                manageDisconnectedSocket();
            }
        }
    }

    @Override
    public void run() {
        // Each pass gets the remote address, waits in 1 s steps while none is configured,
        // connects, and on success stays in forwardData until the link drops; a failed connect
        // waits with a growing back-off before the next pass.
        PclLog.d(LIBTAG, "BtThread: Started");

        // Cancel discovery before connecting
        bluetoothService.mBtAdapter.cancelDiscovery();

        // Counts consecutive failed connects to choose the back-off delay; reset to 0 on any
        // success.
        int mmBtConnectionErrors = 0;
        mmBtRunning = true;
        // Read once per thread start; connect may change and store it during the passes below.
        mmConnectMode = readConnectMode();

        // Main loop, it runs until the thread is cancelled or the adapter is disabled
        while (mmBtRunning && bluetoothService.mBtAdapter.isEnabled()) {
            // Fetched again on every pass, so a newly configured address is used on the next
            // reconnect.
            bluetoothService.mBtRemoteAddress = bluetoothService.getBluetoothAddress();
            if (bluetoothService.mBtRemoteAddress == null) {
                do {
                    PclLog.d(LIBTAG, "BtThread: No terminal configured!");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // An interrupt only cuts the 1 s sleep short; this check on the flag cleared
                    // by cancel is what ends the wait.
                    if (!mmBtRunning)  // thread terminated
                        break;
                } while ((bluetoothService.mBtRemoteAddress = bluetoothService.getBluetoothAddress()) == null);
            }

            if (!mmBtRunning)    // thread terminated
                break;

            // Get a BluetoothDevice object to connect to the remote BT device
            mmBtDevice = bluetoothService.mBtAdapter.getRemoteDevice(bluetoothService.mBtRemoteAddress);

            // Try to establish connection
            if (connect()) {
                mmBtConnectionErrors = 0;
                // Start the threads to manage the connection and perform transmissions
                if (mmBtRunning) {
                    try {
                        // If getting the streams fails, forwardData ends the link at its first
                        // read and the loop tries again.
                        mmBtInStream = mmBtSocket.getInputStream();
                        mmBtOutStream = mmBtSocket.getOutputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Helpers start only after the streams are set, and forwardData begins only
                    // after the latch has been released.
                    manageConnectedSocket();

                    forwardData();
                }
                else {
                    PclLog.d(LIBTAG, "BtThread: Cancelled");
                }
            }
            else {  // connection error
                // Wait some time depending on the failure count
                try {
                    //noinspection BusyWait
                    sleep((long) (1000 * Math.pow(2, mmBtConnectionErrors)));   // 1sec,2sec,4sec,8sec,8sec...
                    // The count is raised after each sleep and capped at 3, so the delay never
                    // exceeds 8 s; an interrupt restores the flag and leaves the loop.
                    if (mmBtConnectionErrors < 3)
                        mmBtConnectionErrors++;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    PclLog.d(LIBTAG, "BtThread: Interrupted");
                    break;  // leave loop
                }
            }
        }

        // Runs on every exit from the loop, including a disabled adapter, so helper threads and
        // the socket are shut down before this thread ends.
        closeBtStreams();
        manageDisconnectedSocket();

        PclLog.d(LIBTAG, "BtThread: Ended");
    }

    /**
     * Write to the output port
     *
     * @param bytes the bytes to write
     */
    public void write(byte[] bytes) {
        // The lock keeps closeBtStreams from closing or clearing the stream mid-write. The
        // interrupt check is on this BluetoothThread, not the caller, so writes are dropped once
        // cancel has interrupted it; an IOException is logged and the bytes are lost.
        synchronized (mBtSocketLock) {
            if ((mmBtOutStream != null) && (!this.isInterrupted())) {
                try {
                    mmBtOutStream.write(bytes);
                } catch (IOException e) {
                    // This is thrown when socket is closed while being written to
                    PclLog.d(LIBTAG, "BtThread: write IOException (stream closed)");
                }
            }
        }
    }

    /**
     * Called from another thread: clearing mmBtRunning ends the loops, closing the streams makes a
     * pending read in forwardData return, and the interrupt wakes any sleep or latch wait. It does
     * not wait for run to finish.
     */
    void cancel() {
        PclLog.d(LIBTAG, "BtThread: Cancelling...");
        mmBtRunning = false;
        closeBtStreams();
        this.interrupt();
    }

    private void closeBtStreams() {
        // Input is closed first so a blocked read returns; clearing mmBtOutStream makes write skip
        // it afterwards, and clearing mBtConnected ends forwardData's loop.
        closeInStream();
        synchronized (mBtSocketLock) {
            if (mmBtOutStream != null) {
                try {  // close out stream
                    mmBtOutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mmBtOutStream = null;
            }
        }
        closeBtSocket();
        bluetoothService.mBtConnected = false;
    }

    /**
     * Closes under the shared lock but keeps the field, so a later read on it throws and
     * forwardData treats that as end of stream.
     */
    public void closeInStream() {
        synchronized (mBtSocketLock) {
            if (mmBtInStream != null) {
                try {   // close in stream
                    mmBtInStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A null socket is ignored. Exceptions from the reflective step and from close are logged and
     * swallowed, so the regular close still runs after a failed workaround and callers never
     * receive an exception.
     */
    private static void cleanClose(BluetoothSocket btSocket) {
        if (btSocket == null)
            return;

        if (Build.VERSION.SDK_INT >= 17) {
            // Work around the BluetoothSocket close bug on api level 17+
            try {
                cleanCloseFix(btSocket);
            } catch (Exception e) {
                PclLog.e(LIBTAG, "Exception during BluetoothSocket close bug fix: " + e.toString());
            }
        }

        try {
            btSocket.close();
        } catch (Exception e) {
            PclLog.e(LIBTAG, "Exception during BluetoothSocket close: " + e.toString());
        }
    }

    /**
     * Runs while holding the socket's own monitor and reads private fields of the socket's runtime
     * class by reflection; a field that cannot be found or read is logged and that step skipped.
     * Errors from shutting down or closing the inner LocalSocket or descriptor are thrown on to
     * cleanClose.
     */
    private static void cleanCloseFix(BluetoothSocket btSocket) throws IOException {
        // Closes and clears the socket's internal mSocket and mPfd before the regular close
        synchronized (btSocket) {
            // private LocalSocket mSocket
            LocalSocket mSocket = null;
            Field fSocket = null;
            try {
                fSocket = btSocket.getClass().getDeclaredField("mSocket");
                fSocket.setAccessible(true);
                mSocket = (LocalSocket) fSocket.get(btSocket);
            } catch (Exception e) {
                PclLog.e(LIBTAG, "Exception getting mSocket in cleanCloseFix(): " + e.toString());
            }

            if (mSocket != null) {
                // Shut down and close the internal socket directly, then clear the field
                mSocket.shutdownInput();
                mSocket.shutdownOutput();
                mSocket.close();
                mSocket = null;
                try {
                    // The field is set to null after closing, so the socket no longer refers to
                    // the closed LocalSocket.
                    fSocket.set(btSocket, mSocket);
                } catch (Exception e) {
                    PclLog.e(LIBTAG, "Exception setting mSocket = null in cleanCloseFix(): " + e.toString());
                }
            }

            // private ParcelFileDescriptor mPfd
            ParcelFileDescriptor mPfd = null;
            Field fPfd = null;
            try {
                fPfd = btSocket.getClass().getDeclaredField("mPfd");
                fPfd.setAccessible(true);
                mPfd = (ParcelFileDescriptor) fPfd.get(btSocket);
            } catch (Exception e) {
                PclLog.e(LIBTAG, "Exception getting mPfd in cleanCloseFix(): " + e.toString());
            }

            if (mPfd != null) {
                mPfd.close();
                mPfd = null;
                try {
                    // Likewise cleared so the socket no longer holds the closed descriptor.
                    fPfd.set(btSocket, mPfd);
                } catch (Exception e) {
                    PclLog.e(LIBTAG, "Exception setting mPfd = null in cleanCloseFix(): " + e.toString());
                }
            }
        }
    }

    /**
     * Closes only a socket that exists and is marked open, then marks it closed, so the calls from
     * connect, forwardData and cancel close each socket once.
     */
    private void closeBtSocket() {
        synchronized (mBtSocketLock) {
            if ((mmBtSocket != null) && (!mmBtSocketClosed)) {
                cleanClose(mmBtSocket);
                mmBtSocketClosed = true;
            }
        }
    }
}

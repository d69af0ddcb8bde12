/*
 * Serves a single local-socket client and passes its data toward the Bluetooth side. run opens a
 * LocalServerSocket, counts down the service latch whether or not that worked, then loops: it
 * accepts a client when none is connected, otherwise reads once and puts a copy of the bytes on
 * IpRxQueue. Data for the client arrives through write. On end of stream, a read error or an
 * interrupted put, the client's streams and socket are closed, message 4920 is sent to
 * mUpdateHandler and the next pass accepts again; cancel ends the loop by clearing mmIpRunning and
 * closing the sockets and input stream so blocked calls return.
 */
package com.alnolix.pclservice;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Build;
import android.os.Message;
import android.system.Os;
import android.system.OsConstants;

import com.alnolix.pclservice.PclService.PclLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Arrays;

/**
 * This thread serves the local socket and forwards the data
 * read from its client to the Bluetooth side.
 */

class IpThread extends Thread {
    private static final String LIBTAG = "PCLSERVICELIB_2.13.00";

    private final BluetoothService bluetoothService;

    /**
     * Only appended to the local socket name; no TCP port is opened.
     */
    private static final int RCVPORT = 5184;
    private LocalServerSocket mmIpServerSocket;
    private LocalSocket mmIpSocket;
    private InputStream mmIpInStream;
    private OutputStream mmIpOutStream;
    /**
     * Static locks shared by all IpThread instances; each guards one field so that write, cancel
     * and the close helpers, called from other threads, do not close a stream or socket while
     * another thread is using it.
     */
    private static final Object mIpOutStreamLock = new Object();
    private static final Object mIpInStreamLock = new Object();
    private static final Object mIpSocketLock = new Object();
    private static final Object mIpServerSocketLock = new Object();

    /**
     * Cleared by cancel from another thread; set true only after the server socket has opened.
     */
    private volatile boolean mmIpRunning;

    public IpThread(BluetoothService bluetoothService) {
        this.bluetoothService = bluetoothService;
        mmIpServerSocket = null;
        mmIpSocket = null;
        mmIpInStream = null;
        mmIpOutStream = null;
    }

    @Override
    public void run() {
        PclLog.d(LIBTAG, "IpThread: Started");
        try {
            // LocalServerSocket binds in the Linux abstract namespace under this name. On failure
            // the latch is still counted down so manageConnectedSocket is not left waiting, and
            // the thread ends without entering the loop.
            mmIpServerSocket = new LocalServerSocket("127.0.0.1" + '.' + RCVPORT);
        } catch (IOException e) {
            PclLog.w(LIBTAG, "IpThread: new ServerSocket failed");
            // release manageConnectedSocket
            bluetoothService.mLatch.countDown();
            return;
        }
        // Counted down only after the bind, so this helper's part of the latch is released once
        // the server socket exists.
        bluetoothService.mLatch.countDown();

        mmIpRunning = true;

        while (mmIpRunning) {
            int IpRxSize;
            byte[] IpRxBuffer = new byte[8192];

            if ((mmIpSocket == null) && (mmIpServerSocket != null)) {
                try {
                    PclLog.d(LIBTAG, "IpThread: Calling accept...");
                    // accept blocks until a client connects; cancel closes the server socket so
                    // accept throws and the loop ends. IOExceptions that are not SocketException
                    // while still running wait 1 s and retry.
                    mmIpSocket = mmIpServerSocket.accept();
                } catch (IOException e) {
                    e.printStackTrace();
                    if ((e instanceof SocketException) || !mmIpRunning) { // socket closed or thread cancelled
                      break; // exit main loop
                    }
                    try {
                        sleep(1000);
                    } catch (InterruptedException interruptedEx) {
                        Thread.currentThread().interrupt();
                        PclLog.d(LIBTAG, "IpThread: Interrupted");
                        break;
                    }
                }
                if (mmIpSocket != null) {
                    PclLog.d(LIBTAG, "IpThread: Connection accepted");

                    try {
                        // If getting the streams fails they stay null and no read is tried for
                        // this client.
                        mmIpInStream = mmIpSocket.getInputStream();
                        mmIpOutStream = mmIpSocket.getOutputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else
                    PclLog.d(LIBTAG, "IpThread: accept failed");
            }

            if (mmIpInStream != null) {
                // read data from the local client
                try {
                    // Blocks until the client sends data or the stream is closed; a 12-byte read
                    // queues a 12-byte copy.
                    IpRxSize = mmIpInStream.read(IpRxBuffer);
                    if (IpRxSize == -1) {
                        // end of stream
                        PclLog.d(LIBTAG, "IpThread: End of stream");
                        closeIpStreams();
                        // dispatchMessage calls the handler directly on this thread instead of
                        // queueing the message, so the service handles 4920 before the next
                        // accept.
                        Message message = bluetoothService.mUpdateHandler.obtainMessage(4920);
                        bluetoothService.mUpdateHandler.dispatchMessage(message);
                    } else {
                        // data received
                        try {
                            // send a copy of the buffer
                            byte[] sendMsg = Arrays.copyOf(IpRxBuffer, IpRxSize);
                            // put may block; an interrupt drops the client the same way as a
                            // disconnect.
                            bluetoothService.IpRxQueue.put(sendMsg);
                        }
                        catch (InterruptedException e) {
                            // put fails
                            PclLog.d(LIBTAG, "IpThread: InterruptedException(put)");
                            closeIpStreams();

                            Message message = bluetoothService.mUpdateHandler.obtainMessage(4920);
                            bluetoothService.mUpdateHandler.dispatchMessage(message);
                        }
                    }
                } catch (IOException e) {
                    // read fails
                    PclLog.d(LIBTAG, "IpThread: IOException(read) " + e.getMessage());
                    closeIpStreams();
                    Message message = bluetoothService.mUpdateHandler.obtainMessage(4920);
                    bluetoothService.mUpdateHandler.dispatchMessage(message);
                }
            }
        }

        // Reached after cancel or a break; closes whatever client and server sockets are still
        // open.
        clean();

        PclLog.d(LIBTAG, "IpThread: Ended");
    }

    private void clean() {
        PclLog.d(LIBTAG, String.format("IpThread: clean"));
        closeLocalSocket();
        closeServerSocket();
    }

    /**
     * Write to the output port
     *
     * @param bytes the bytes to write
     */
    public void write(byte[] bytes) {
        // Called from another thread; the lock stops closeIpStreams from closing the stream
        // mid-write. With no client connected the bytes are dropped, and a write error is only
        // logged.
        synchronized (mIpOutStreamLock) {
            if (mmIpOutStream != null) {
                try {
                    mmIpOutStream.write(bytes);
                    mmIpOutStream.flush();
                } catch (IOException e) {
                    PclLog.d(LIBTAG, "IpThread: write IOException");
                }
            }
        }
    }

    /**
     * Closes the client and server sockets and the input stream so a blocked accept or read in run
     * returns, then interrupts to end any 1 s sleep. It does not wait for run to end;
     * manageDisconnectedSocket polls isAlive for that.
     */
    public void cancel() {
        PclLog.d(LIBTAG, "IpThread: cancel");
        mmIpRunning = false;
        closeLocalSocket();
        closeServerSocket();

        synchronized (mIpInStreamLock) {
            if (mmIpInStream != null) {
                try {
                    PclLog.d(LIBTAG, "IpThread: close instream");
                    mmIpInStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        PclLog.d(LIBTAG, "IpThread: interrupt");
        this.interrupt();
    }

    /**
     * Closes and clears both streams, then the client socket, but leaves the server socket open so
     * run can accept the next client.
     */
    private void closeIpStreams() {
        PclLog.d(LIBTAG, "IpThread: closeIpStreams");

        synchronized (mIpInStreamLock) {
            if (mmIpInStream != null) {
                try {   // close in stream
                    mmIpInStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mmIpInStream = null;
            }
        }
        synchronized (mIpOutStreamLock) {
            if (mmIpOutStream != null) {
                try {   // close out stream
                    mmIpOutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mmIpOutStream = null;
            }
        }

        closeLocalSocket();
    }

    /**
     * Output is shut down before input and then the socket is closed; if a step throws, the later
     * steps are skipped but the field is still cleared so run goes back to accept.
     */
    private void closeLocalSocket() {
        synchronized (mIpSocketLock) {
            if (mmIpSocket != null) {
                try {   // close local socket
                    PclLog.d(LIBTAG, "IpThread: shutdownOutput");
                    mmIpSocket.shutdownOutput();
                    PclLog.d(LIBTAG, "IpThread: shutdownInput");
                    mmIpSocket.shutdownInput();
                    PclLog.d(LIBTAG, "IpThread: close socket");
                    mmIpSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mmIpSocket = null;
            }
        }
    }

    private void closeServerSocket() {
        synchronized (mIpServerSocketLock) {
            if (mmIpServerSocket != null) {
                try {
                    PclLog.d(LIBTAG, "IpThread: close server socket");
                    // Os.shutdown needs API level 21, so older versions only close the server
                    // socket.
                    if (android.os.Build.VERSION.SDK_INT >= 21) {
                        shutdownServerSocket();
                    }
                    mmIpServerSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void shutdownServerSocket() {
        try {
            PclLog.d(LIBTAG, "IpThread: shutdownServerSocket");
            // Shuts down both directions on the server's descriptor; any error is printed and
            // close still runs afterwards.
            Os.shutdown(mmIpServerSocket.getFileDescriptor(), OsConstants.SHUT_RDWR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

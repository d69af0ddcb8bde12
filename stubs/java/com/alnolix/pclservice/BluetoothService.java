/*
 * Stand-in for the vendor PCL add-on's BluetoothService (the real library is not available here).
 * Holds the state the companion threads share: the two byte queues between the terminal side
 * (BluetoothThread or UsbThread) and the local socket side (IpThread), and the two threads that
 * drain them. IpTxThread sends what the terminal sent to the local client; IpRxThread sends what
 * the local client sent to the terminal.
 */
package com.alnolix.pclservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alnolix.pclutilities.PclUtilities;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class BluetoothService extends Service {

    /** The standard Serial Port Profile service UUID. */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Message sent by IpThread when its local client went away. */
    static final int MSG_LOCAL_CLIENT_GONE = 4920;

    final BlockingQueue<byte[]> IpTxQueue = new LinkedBlockingQueue<>();
    final BlockingQueue<byte[]> IpRxQueue = new LinkedBlockingQueue<>();

    BluetoothAdapter mBtAdapter;
    volatile boolean mBtConnected;
    volatile String mBtRemoteAddress;
    PclUtilities mPclUtil;

    volatile IpThread mIpThread;
    volatile IpTxThread mIpTxThread;
    volatile IpRxThread mIpRxThread;
    volatile CountDownLatch mLatch;

    /** The thread on the terminal side, the target of IpRxThread. */
    volatile BluetoothThread mBtThread;
    volatile UsbThread mUsbThread;

    /**
     * When the local client leaves, what the terminal sent for it is dropped so that the next
     * client does not receive it.
     */
    final Handler mUpdateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_LOCAL_CLIENT_GONE) {
                PclService.PclLog.d("BluetoothService", "local client gone");
                IpTxQueue.clear();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /** The activated companion when it is a Bluetooth address, else null. */
    String getBluetoothAddress() {
        PclUtilities util = mPclUtil;
        String activated = util != null ? util.getActivatedCompanion() : null;
        return (activated != null && BluetoothAdapter.checkBluetoothAddress(activated.toUpperCase())) ? activated.toUpperCase() : null;
    }

    /** Common loop of the two queue threads: take the next chunk and hand it on. */
    private abstract class QueueThread extends Thread {
        private final BlockingQueue<byte[]> queue;
        private volatile boolean running = true;

        QueueThread(BlockingQueue<byte[]> queue) {
            this.queue = queue;
        }

        abstract void forward(byte[] data);

        @Override
        public void run() {
            // Counted down like IpThread, so manageConnectedSocket() stops waiting once all
            // three threads run.
            CountDownLatch latch = mLatch;
            if (latch != null) {
                latch.countDown();
            }
            while (running) {
                try {
                    forward(queue.take());
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        void cancel() {
            running = false;
            interrupt();
        }
    }

    class IpTxThread extends QueueThread {
        IpTxThread(BlockingQueue<byte[]> queue) {
            super(queue);
        }

        @Override
        void forward(byte[] data) {
            IpThread ip = mIpThread;
            if (ip != null) {
                ip.write(data);
            }
        }
    }

    class IpRxThread extends QueueThread {
        IpRxThread(BlockingQueue<byte[]> queue) {
            super(queue);
        }

        @Override
        void forward(byte[] data) {
            BluetoothThread bt = mBtThread;
            UsbThread usb = mUsbThread;
            if (bt != null) {
                bt.write(data);
            } else if (usb != null) {
                usb.write(data);
            }
        }
    }
}

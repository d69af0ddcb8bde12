/*
 * Stand-in for the vendor PCL add-on's PclService (the real library is not available here).
 * Started with the extras PACKAGE_NAME, FILE_NAME (pairing file) and ENABLE_LOG, it connects to
 * the activated companion (a Bluetooth address through BluetoothThread, otherwise a USB companion
 * through UsbThread), broadcasts STATE_CHANGED with state CONNECTED / DISCONNECTED, and on
 * addDynamicBridge opens a TCP port on 127.0.0.1 whose client is joined to the companion link
 * (IpThread's local socket). The Telium TMS and update commands of the real add-on
 * (doUpdate, tmsReadParam, tmsWriteParam) are not part of this stand-in: they report failure.
 */
package com.alnolix.pclservice;

import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.IBinder;
import android.util.Log;

import com.alnolix.pclutilities.PclUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class PclService extends BluetoothService {

    public static final String ACTION_STATE_CHANGED = "com.alnolix.pclservice.intent.action.STATE_CHANGED";
    private static final String TAG = "PclService";
    /** IpThread's local socket name (abstract namespace). */
    private static final String LOCAL_SOCKET_NAME = "127.0.0.1.5184";

    private final LocalBinder binder = new LocalBinder();
    private final Map<Integer, ServerSocket> bridges = new HashMap<>();
    private volatile boolean monitorRunning;
    private Thread monitor;

    /** Log of the PCL threads; off unless the service was started with ENABLE_LOG. */
    public static class PclLog {
        static volatile boolean enabled = true;

        public static void d(String tag, String msg) {
            if (enabled) {
                Log.d(tag, msg);
            }
        }

        public static void i(String tag, String msg) {
            if (enabled) {
                Log.i(tag, msg);
            }
        }

        public static void w(String tag, String msg) {
            if (enabled) {
                Log.w(tag, msg);
            }
        }

        public static void e(String tag, String msg) {
            Log.e(tag, msg);
        }
    }

    public class LocalBinder extends PclBinder {
        @Override
        public PclService getService() {
            return PclService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String pairingFile = intent != null ? intent.getStringExtra("FILE_NAME") : null;
        String packageName = intent != null ? intent.getStringExtra("PACKAGE_NAME") : null;
        PclLog.enabled = intent != null && intent.getBooleanExtra("ENABLE_LOG", false);
        if (mPclUtil == null) {
            mPclUtil = new PclUtilities(this, packageName != null ? packageName : getPackageName(),
                    pairingFile != null ? pairingFile : "pairing_addr.txt");
        }
        connectPcl();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        disconnectPcl();
        synchronized (bridges) {
            for (ServerSocket s : bridges.values()) {
                closeQuietly(s);
            }
            bridges.clear();
        }
        super.onDestroy();
    }

    public String getAddonVersion() {
        return "stand-in";
    }

    /**
     * Starts the thread for the activated companion and the state monitor. Returns false when no
     * companion is activated.
     */
    public synchronized boolean connectPcl() {
        if (mBtThread != null || mUsbThread != null) {
            return true;
        }
        if (mPclUtil == null || mPclUtil.getActivatedCompanion() == null) {
            PclLog.w(TAG, "connectPcl: no activated companion");
            return false;
        }
        if (getBluetoothAddress() != null) {
            mBtThread = new BluetoothThread(this);
            mBtThread.start();
        } else {
            mUsbThread = new UsbThread(this);
            mUsbThread.start();
        }
        startMonitor();
        return true;
    }

    public synchronized void disconnectPcl() {
        monitorRunning = false;
        if (monitor != null) {
            monitor.interrupt();
            monitor = null;
        }
        BluetoothThread bt = mBtThread;
        UsbThread usb = mUsbThread;
        mBtThread = null;
        mUsbThread = null;
        if (bt != null) {
            bt.cancel();
        }
        if (usb != null) {
            usb.cancel();
        }
        broadcastState(false);
    }

    /** The link counts as up while the transmit thread started on connection runs. */
    private boolean isLinkUp() {
        IpTxThread tx = mIpTxThread;
        return tx != null && tx.isAlive();
    }

    private void startMonitor() {
        monitorRunning = true;
        monitor = new Thread(() -> {
            boolean last = false;
            while (monitorRunning) {
                boolean up = isLinkUp();
                if (up != last) {
                    last = up;
                    broadcastState(up);
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "PclServiceMonitor");
        monitor.start();
    }

    private void broadcastState(boolean connected) {
        Intent i = new Intent(ACTION_STATE_CHANGED);
        i.putExtra("state", connected ? "CONNECTED" : "DISCONNECTED");
        sendBroadcast(i);
    }

    public void addDynamicBridge(int port, int direction) {
        addDynamicBridgeLocal(port, direction);
    }

    /**
     * Opens 127.0.0.1:port; each client accepted there is joined to the companion link. The
     * direction (0 to the device, 1 from it) does not change the joining: bytes flow both ways.
     * A port already bridged is left as it is.
     */
    public void addDynamicBridgeLocal(int port, int direction) {
        final ServerSocket server;
        synchronized (bridges) {
            if (bridges.containsKey(port)) {
                return;
            }
            try {
                server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                PclLog.e(TAG, "addDynamicBridge " + port + ": " + e.getMessage());
                return;
            }
            bridges.put(port, server);
        }
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    LocalSocket local = new LocalSocket();
                    try {
                        local.connect(new LocalSocketAddress(LOCAL_SOCKET_NAME));
                    } catch (IOException e) {
                        PclLog.w(TAG, "bridge " + port + ": companion link not up");
                        closeQuietly(client);
                        local.close();
                        continue;
                    }
                    pump(client.getInputStream(), local.getOutputStream(), client, local);
                    pump(local.getInputStream(), client.getOutputStream(), client, local);
                } catch (IOException e) {
                    if (!server.isClosed()) {
                        PclLog.w(TAG, "bridge " + port + ": " + e.getMessage());
                    }
                }
            }
        }, "PclBridge-" + port);
        acceptor.start();
    }

    private static void pump(InputStream in, OutputStream out, Socket client, LocalSocket local) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[8192];
            try {
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    out.flush();
                }
            } catch (IOException e) {
                // the other side closed
            } finally {
                closeQuietly(client);
                try {
                    local.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        });
        t.start();
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    /** Terminal software update over the PCL channel: not available in this stand-in. */
    public Boolean doUpdate(byte[] response) {
        PclLog.w(TAG, "doUpdate is not available in this stand-in");
        return Boolean.FALSE;
    }

    /** TMS parameter read from the terminal: not available in this stand-in. */
    public boolean tmsReadParam(String[] address, String[] port, String[] identifier, String[] sslProfile,
                                String[] currentSslProfile, byte[] response) {
        PclLog.w(TAG, "tmsReadParam is not available in this stand-in");
        return false;
    }

    /** TMS parameter write to the terminal: not available in this stand-in. */
    public boolean tmsWriteParam(String address, String port, String identifier, String sslProfile, byte[] response) {
        PclLog.w(TAG, "tmsWriteParam is not available in this stand-in");
        return false;
    }
}

/*
 * Stand-in for the vendor PCL add-on's PclUtilities (companion discovery and activation); the
 * real library is not available here. The activated companion (Bluetooth address, USB name or
 * serial port) is kept in the pairing file in the app's files folder, as the callers expect.
 */
package com.alnolix.pclutilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.CdcAcmSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class PclUtilities {

    /** USB vendor id of the terminals' maker. */
    private static final int INGENICO_USB_VENDOR_ID = 0x0B00;

    private final Context context;
    private final String packageName;
    private final File pairingFile;

    public PclUtilities(Context context, String packageName, String pairingFileName) {
        this.context = context;
        this.packageName = packageName;
        this.pairingFile = new File(context.getFilesDir(), pairingFileName);
    }

    public static boolean isIngenicoUsbDevice(UsbDevice device) {
        return device != null && device.getVendorId() == INGENICO_USB_VENDOR_ID;
    }

    /** The activated companion's identity, or null when none is activated. */
    public synchronized String getActivatedCompanion() {
        if (!pairingFile.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(pairingFile)) {
            byte[] data = new byte[(int) pairingFile.length()];
            int n = in.read(data);
            String s = n > 0 ? new String(data, 0, n, StandardCharsets.UTF_8).trim() : "";
            return s.isEmpty() ? null : s;
        } catch (IOException e) {
            return null;
        }
    }

    private synchronized int writeActivatedCompanion(String id) {
        if (id == null) {
            return -1;
        }
        try (FileOutputStream out = new FileOutputStream(pairingFile)) {
            out.write(id.getBytes(StandardCharsets.UTF_8));
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Activates the Bluetooth companion with this address: 0 on success, -1 otherwise. */
    public int ActivateCompanion(String address) {
        return writeActivatedCompanion(address);
    }

    public int activateUsbCompanion(String name) {
        return writeActivatedCompanion(name);
    }

    public int activateSerialPortCompanion(String port, String name) {
        return writeActivatedCompanion(port + " " + name);
    }

    /** The bonded Bluetooth devices, as companions. */
    public Set<BluetoothCompanion> GetPairedCompanions() {
        Set<BluetoothCompanion> ret = new HashSet<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice d : bonded) {
                    ret.add(new BluetoothCompanion(d));
                }
            }
        }
        return ret;
    }

    private UsbManager usbManager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** The plugged USB devices of the terminals' maker. */
    public Set<UsbDevice> getUsbDevices() {
        Set<UsbDevice> ret = new HashSet<>();
        UsbManager manager = usbManager();
        if (manager != null && manager.getDeviceList() != null) {
            for (UsbDevice d : manager.getDeviceList().values()) {
                if (isIngenicoUsbDevice(d)) {
                    ret.add(d);
                }
            }
        }
        return ret;
    }

    public UsbCompanion getUsbCompanion(UsbDevice device) {
        return new UsbCompanion(device, null);
    }

    public Set<UsbCompanion> getUsbCompanions() {
        Set<UsbCompanion> ret = new HashSet<>();
        for (UsbDevice d : getUsbDevices()) {
            ret.add(getUsbCompanion(d));
        }
        return ret;
    }

    /** Serial ports of USB serial adapters present on the device. */
    public Set<String> getSerialPortDevices() {
        Set<String> ret = new HashSet<>();
        File[] files = new File("/dev").listFiles();
        if (files != null) {
            for (File f : files) {
                String n = f.getName();
                if (n.startsWith("ttyUSB") || n.startsWith("ttyACM")) {
                    ret.add(f.getAbsolutePath());
                }
            }
        }
        return ret;
    }

    public SerialPortCompanion getSerialPortCompanion(String port) {
        return port == null ? null : new SerialPortCompanion(port);
    }

    public class BluetoothCompanion {
        private final BluetoothDevice device;

        BluetoothCompanion(BluetoothDevice device) {
            this.device = device;
        }

        public BluetoothDevice getBluetoothDevice() {
            return device;
        }

        public String getName() {
            return device.getName();
        }

        public boolean isActivated() {
            return device.getAddress().equalsIgnoreCase(String.valueOf(getActivatedCompanion()));
        }

        public boolean activate() {
            return ActivateCompanion(device.getAddress()) == 0;
        }
    }

    public class SerialPortCompanion {
        private final String port;

        SerialPortCompanion(String port) {
            this.port = port;
        }

        public String getName() {
            return port;
        }

        public boolean isActivated() {
            String activated = getActivatedCompanion();
            return activated != null && activated.split(" ")[0].equals(port);
        }

        public boolean activate() {
            return activateSerialPortCompanion(port, new File(port).getName()) == 0;
        }
    }

    public class UsbCompanion {
        private final UsbDevice device;
        private final String name;
        private UsbDeviceConnection connection;

        public UsbCompanion(UsbDevice device, String name) {
            this.device = device;
            this.name = name;
        }

        public String getName() {
            if (name != null) {
                return name;
            }
            return device != null ? device.getDeviceName() : null;
        }

        public UsbDevice getUsbDevice() {
            return device;
        }

        public boolean isActivated() {
            String n = getName();
            return n != null && n.equals(getActivatedCompanion());
        }

        public boolean activate() {
            return activateUsbCompanion(getName()) == 0;
        }

        public synchronized UsbDeviceConnection openDevice() {
            UsbManager manager = usbManager();
            if (connection == null && manager != null && device != null) {
                connection = manager.openDevice(device);
            }
            return connection;
        }

        public synchronized void closeDevice() {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }

        public UsbSerialPort getUsbSerialPort() {
            return device != null ? new CdcAcmSerialPort(device) : null;
        }
    }
}

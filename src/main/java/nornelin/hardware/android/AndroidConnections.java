/*
 * Finds device connections on Android. A serial lookup builds a new list on each call, USB ttys
 * first and then paired Bluetooth devices. Each tty or paired device is added at most once,
 * however many groups match it. Nothing is cached, so sysfs and the adapter are read again on
 * every call. Bluetooth device connections are handed to AndroidBluetoothDeviceConnection.
 */
package nornelin.hardware.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import nornelin.content.Context;
import nornelin.hardware.Connection;
import nornelin.hardware.Connections;
import nornelin.hardware.DeviceConnection;
import nornelin.hardware.DeviceGroup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serial ports are USB serial ttys whose USB vendor and product IDs match a group (an empty product
 * list takes every product), and paired Bluetooth devices whose address prefix (OUI) is a group's
 * vendor ID; the port of a Bluetooth device is its address.
 */
public class AndroidConnections implements Connections {
    private static final Logger logger = LoggerFactory.getLogger(AndroidConnections.class);

    private static final String TTY_CLASS_DIR = "/sys/class/tty";
    private static final String DEV_DIR = "/dev/";

    @Override
    public List<Connection> getSerialConnectionsForDeviceGroups(List<DeviceGroup> deviceGroups) {
        List<Connection> connections = new ArrayList<>();
        // Null or empty groups return the empty list without touching sysfs or Bluetooth.
        if (deviceGroups == null || deviceGroups.isEmpty()) {
            return connections;
        }
        addUsbSerialConnections(deviceGroups, connections);
        addBluetoothConnections(deviceGroups, connections);
        logger.debug("AndroidConnections: {} serial connections for {}", connections.size(), deviceGroups);
        return connections;
    }

    @Override
    public DeviceConnection getBluetoothConnection(Context context, String deviceName) {
        return new AndroidBluetoothDeviceConnection(context, deviceName);
    }

    private void addUsbSerialConnections(List<DeviceGroup> deviceGroups, List<Connection> connections) {
        // listFiles gives null when the directory is missing or unreadable, and then no USB ports
        // are added.
        File[] ttys = new File(TTY_CLASS_DIR).listFiles();
        if (ttys == null) {
            return;
        }
        for (File tty : ttys) {
            // The USB device directory holding idVendor/idProduct is an ancestor of the tty's
            // device directory.
            File dir;
            try {
                // Resolving the sysfs symlink makes the parent walk below climb the real device
                // tree rather than the link's directory.
                dir = new File(tty, "device").getCanonicalFile();
            } catch (IOException e) {
                continue;
            }
            // This climbs to the first ancestor holding idVendor. A tty with no such ancestor,
            // such as one not on USB, leaves dir null and is skipped.
            while (dir != null && !new File(dir, "idVendor").exists()) {
                dir = dir.getParentFile();
            }
            if (dir == null) {
                continue;
            }
            // An idVendor file holding "0403" plus a newline parses to 0x403 = 1027.
            Integer vendorId = readHexId(new File(dir, "idVendor"));
            Integer productId = readHexId(new File(dir, "idProduct"));
            if (vendorId == null || productId == null) {
                continue;
            }
            // The break after a match keeps a tty that fits two groups from being listed twice.
            for (DeviceGroup group : deviceGroups) {
                if (group.getVendorId() == vendorId
                        && (group.getProductIds().isEmpty() || group.getProductIds().contains(productId))) {
                    // The port is the device node, so tty ttyUSB0 gives /dev/ttyUSB0.
                    connections.add(new Connection(DEV_DIR + tty.getName()));
                    break;
                }
            }
        }
    }

    private void addBluetoothConnections(List<DeviceGroup> deviceGroups, List<Connection> connections) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the result holds only the USB ports.
        if (adapter == null) {
            return;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            String address = device.getAddress();
            // The first six hex digits of the address are the OUI. For example, 00:11:22:33:44:55
            // gives "001122", which is 0x1122 = 4386.
            int oui = Integer.parseInt(address.replace(":", "").substring(0, 6), 16);
            for (DeviceGroup group : deviceGroups) {
                if (group.getVendorId() == oui) {
                    // A Bluetooth connection's port is the device's address, not a /dev path.
                    connections.add(new Connection(address));
                    break;
                }
            }
        }
    }

    /**
     * Read or parse failures return null instead of throwing, and the caller then skips that tty.
     */
    private static Integer readHexId(File file) {
        try {
            return Integer.parseInt(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim(), 16);
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }
}

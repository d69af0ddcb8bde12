/*
 * Connection to one named device, with listeners for disconnect and Bluetooth on/off, queries for
 * connected devices, and a Bluetooth switch.
 */
package nornelin.hardware;

import java.util.List;

/**
 * Connection to one named device.
 */
public interface DeviceConnection {
    void addConnectionListener(ConnectionListener connectionListener);

    void removeConnectionListener(ConnectionListener connectionListener);

    List<String> getConnectedDevices();

    List<String> getConnectedDevicesForVendor(List<String> vendorMACAddressIds);

    String getName();

    void switchBluetooth(boolean state);
}

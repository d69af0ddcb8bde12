package nornelin.hardware;

import nornelin.content.Context;

import java.util.List;

/**
 * Finds the connections to attached devices.
 */
public interface Connections {
    /**
     * Serial ports of attached devices that belong to one of the groups, as a list the caller may
     * change.
     */
    List<Connection> getSerialConnectionsForDeviceGroups(List<DeviceGroup> deviceGroups);

    DeviceConnection getBluetoothConnection(Context context, String deviceName);
}

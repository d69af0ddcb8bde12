package nornelin.hardware;

/**
 * Told when the watched device disconnects and when Bluetooth is switched on or off.
 */
public interface ConnectionListener {
    void onDisconnect();

    void onBluetoothOn();

    void onBluetoothOff();
}

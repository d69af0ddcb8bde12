package nornelin.hardware;

/**
 * Vendor ID, product ID and connection type of a device.
 */
public class DeviceHardwareInfo {
    /**
     * The IDs are boxed and may be null.
     */
    private final Integer deviceVendorId;  // Device VendorID
    private final Integer deviceProductId;  // Device ProductID
    private final boolean bluetooth;   // is it Bluetooth device

    /**
     * The first argument is stored as the vendor ID.
     */
    public DeviceHardwareInfo(Integer deviceHardwareId, Integer deviceProductId, boolean bluetooth) {
        this.deviceVendorId = deviceHardwareId;
        this.deviceProductId = deviceProductId;
        this.bluetooth = bluetooth;
    }

    public Integer getDeviceVendorId() {
        return deviceVendorId;
    }

    public Integer getDeviceProductId() {
        return deviceProductId;
    }

    public boolean isBluetooth() {
        return bluetooth;
    }
}

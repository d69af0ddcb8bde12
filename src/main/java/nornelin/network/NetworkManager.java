package nornelin.network;

/**
 * Network information of this device.
 */
public interface NetworkManager {
    /**
     * IPv4 address of this device on the active network, or null when there is none.
     */
    String getLocalIpAddress();
}

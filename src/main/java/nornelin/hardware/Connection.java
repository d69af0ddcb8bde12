package nornelin.hardware;

/**
 * A serial port found for a device group.
 */
public class Connection {
    private final String port;

    public Connection(String port) {
        this.port = port;
    }

    public String getPort() {
        return port;
    }
}

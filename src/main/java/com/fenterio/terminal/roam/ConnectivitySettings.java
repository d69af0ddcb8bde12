package com.fenterio.terminal.roam;

/**
 * How a reader can be reached.
 */
public class ConnectivitySettings {

    public enum ConnectivityType {
        AUDIO,
        USB,
        BLUETOOTH
    }

    private ConnectivitySettings() {
    }
}

package com.fenterio.terminal.ingenico.models;

/**
 * The wrapper's view of the reader link. DISCONNECTED_UPDATING is a disconnect expected during a
 * device update reboot.
 */
public enum ConnectionState {
    DISCONNECTED,
    DISCONNECTED_UPDATING,
    CONNECTED
}

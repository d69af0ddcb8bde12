/*
 * Connection states of a card reader, plus UNSET and UNKNOWN values.
 */
package com.fenterio.terminal.ingenico;

public enum IngenicoCardReaderConnectionIndicator {
    UNSET,
    UNKNOWN,
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}

/*
 * PIN encryption methods, with Unset alongside DUKPT and MasterSession.
 */
package com.fenterio.terminal.ingenico;

public enum PinEncryptionMethod {
    Unset,
    DUKPT,
    MasterSession
}

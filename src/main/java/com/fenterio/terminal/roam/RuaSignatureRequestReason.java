/*
 * Why a signature is asked for when required verification can't be captured.
 */
package com.fenterio.terminal.roam;

public enum RuaSignatureRequestReason {
    CVM_REQUIRED_DEVICE_CAPTURE_ERROR,
    CVM_REQUIRED_DEVICE_CAPTURE_NOT_SUPPORTED
}

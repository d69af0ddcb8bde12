package com.fenterio.terminal.ingenico;

/**
 * Why the application is asked to capture a signature itself.
 */
public enum IngenicoSignatureRequestReason {
    CVM_REQUIRED_DEVICE_CAPTURE_NOT_SUPPORTED,
    CVM_REQUIRED_DEVICE_CAPTURE_CANCELLED,
    CVM_REQUIRED_DEVICE_CAPTURE_ERROR
}

package com.fenterio.commerce;

/**
 * Why a signature is asked for outside the card reader.
 */
public enum ECLSignatureRequestReason {
    CVM_REQUIRED_DEVICE_CAPTURE_NOT_SUPPORTED,
    CVM_REQUIRED_DEVICE_CAPTURE_CANCELLED,
    CVM_REQUIRED_DEVICE_CAPTURE_ERROR,
    DEVICE_CAPTURE_DATA_FORMAT_NOT_SUPPORTED,
    UNKNOWN
}

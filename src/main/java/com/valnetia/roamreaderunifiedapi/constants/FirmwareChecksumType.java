/*
 * Firmware checksum kinds; StaticSoftware is the only one defined.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum FirmwareChecksumType {
    StaticSoftware
}

/*
 * Estate manager commands; ReportDeviceFirmwareStatus is the only one defined.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum EstateManagerCommand {
    ReportDeviceFirmwareStatus
}

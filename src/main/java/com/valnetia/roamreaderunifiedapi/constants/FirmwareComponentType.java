/*
 * Firmware components: overall, static software and dynamic configuration.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum FirmwareComponentType {
    Overall, StaticSoftware, DynamicConfiguration
}

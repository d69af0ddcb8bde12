/*
 * Link kinds: audio jack, Bluetooth, USB, or UNKNOWN, as getActiveCommunicationType returns.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum CommunicationType {
    AudioJack, Bluetooth, Usb, UNKNOWN
}

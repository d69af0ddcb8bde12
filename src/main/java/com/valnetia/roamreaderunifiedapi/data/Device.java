/*
 * Holds one discovered reader as final fields plus a map of link details. The two factories fill
 * the fixed fields for audio-jack and USB links. Equality rests only on the link type and the
 * identifier, so the same reader found twice compares equal even if its model or name differs.
 */
package com.valnetia.roamreaderunifiedapi.data;

import android.hardware.usb.UsbDevice;

import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.EnumMap;
import java.util.Map;

/**
 * A reader found by a search: its model, the link it is reached over, its name and its identifier
 * (Bluetooth address, USB device name, or "AUDIOJACK"), plus link details such as the RSSI or
 * the UsbDevice.
 */
public class Device {

    private final DeviceType deviceType;
    private final CommunicationType connectionType;
    private final String name;
    private final String identifier;
    /**
     * Link details keyed by Parameter. The map passed in is kept and getParameters returns it, so
     * a caller's later changes show through. The maps built here are EnumMaps, which reject null
     * keys.
     */
    private final Map<Parameter, Object> parameters;

    public Device(DeviceType deviceType, CommunicationType connectionType, String name, String identifier) {
        // Starts with an empty EnumMap, so getParameters on a device made this way returns an
        // empty map, not null.
        this(deviceType, connectionType, name, identifier, new EnumMap<Parameter, Object>(Parameter.class));
    }

    public Device(DeviceType deviceType, CommunicationType connectionType, String name, String identifier,
                  Map<Parameter, Object> parameters) {
        this.deviceType = deviceType;
        this.connectionType = connectionType;
        this.name = name;
        this.identifier = identifier;
        this.parameters = parameters;
    }

    public static Device newAudioJackDeviceInstance(DeviceType deviceType) {
        // The audio jack has no address, so one fixed string is both name and identifier. As a
        // result, any two audio-jack devices compare equal whatever their model.
        return new Device(deviceType, CommunicationType.AudioJack, "AUDIOJACK", "AUDIOJACK");
    }

    public static Device newUsbDeviceInstance(DeviceType deviceType, UsbDevice usbDevice) {
        Map<Parameter, Object> parameters = new EnumMap<Parameter, Object>(Parameter.class);
        // EnumMap accepts null values, so a null usbDevice is stored as a null entry rather than
        // being skipped.
        parameters.put(Parameter.UsbDeviceInfo, usbDevice);
        // The system's USB device name serves as both name and identifier. Without a UsbDevice
        // both are null, and equals then matches other USB devices whose identifier is also null.
        String name = usbDevice == null ? null : usbDevice.getDeviceName();
        return new Device(deviceType, CommunicationType.Usb, name, name, parameters);
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public CommunicationType getConnectionType() {
        return connectionType;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Map<Parameter, Object> getParameters() {
        return parameters;
    }

    /**
     * The same reader reached the same way: same link and identifier.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Device)) {
            return false;
        }
        Device other = (Device) o;
        // Model and name are left out, so two searches that report the same link and identifier
        // with different names still match.
        return connectionType == other.connectionType
                && (identifier == null ? other.identifier == null : identifier.equals(other.identifier));
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal devices hash alike. A null link and
        // a null identifier give 0.
        return 31 * (connectionType == null ? 0 : connectionType.hashCode()) + (identifier == null ? 0 : identifier.hashCode());
    }

    @Override
    public String toString() {
        return "Device{type=" + deviceType + ", connection=" + connectionType + ", name=" + name
                + ", identifier=" + identifier + "}";
    }
}

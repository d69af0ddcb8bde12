package com.valnetia.roamreaderunifiedapi.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * DeviceConnectionInfo holds the information needed to connect a device
 *
 * @see CommunicationChannel
 */
public class DeviceConnectionInfo {

    /**Possible communication types*/
    @Retention(RetentionPolicy.SOURCE)
    public @interface CommunicationChannel {
    }

    /**Audio Jack communication channel*/
    public static final int AUDIOJACK = 0;
    /**Bluetooth communication channel*/
    public static final int BLUETOOTH = 1;
    /**USB HID communication channel*/
    public static final int USB_HID = 2;
    /**USB TLV communication channel*/
    public static final int USB_TLV = 3;

    /**Connected device*/
    private final Device device;
    /**Calibration parameters values*/
    private final CalibrationParameters calibrationParameters;
    /**Bluetooth connection timeout*/
    private int bluetoothConnectionTimeout = 30;
    /**Communication channel*/
    @CommunicationChannel
    private int communicationChannel;

    /**
     * Constructor
     *
     * @param device Connected Device
     */
    public DeviceConnectionInfo(Device device) {
        // With this constructor the calibration parameters are null.
        this(device, null);
    }

    /**
     * Constructor
     *
     * @param device                 Connected Device
     * @param calibrationParameters  Calibration parameters
     */
    public DeviceConnectionInfo(Device device, CalibrationParameters calibrationParameters) {
        this.device = device;
        this.calibrationParameters = calibrationParameters;
    }

    /**
     * @return the bluetooth connection timeout
     */
    public int getBluetoothConnectionTimeout() {
        // Defaults to 30 unless setBluetoothConnectionTimeout is called.
        return bluetoothConnectionTimeout;
    }

    /**
     * @return the Calibration Parameters for the device
     */
    public CalibrationParameters getCalibrationParameters() {
        return calibrationParameters;
    }

    /**
     * @return the Communication Channel type
     */
    public int getCommunicationChannel() {
        // Defaults to 0, which is AUDIOJACK, until setCommunicationChannel is called.
        return communicationChannel;
    }

    /**
     * @return the Connected Device
     */
    public Device getDevice() {
        return device;
    }

    /**
     * Sets the bluetooth connection timeout value
     *
     * @param bluetoothConnectionTimeout Timeout value
     */
    public void setBluetoothConnectionTimeout(int bluetoothConnectionTimeout) {
        // The value is stored as given, with no range check.
        this.bluetoothConnectionTimeout = bluetoothConnectionTimeout;
    }

    /**
     * Sets the Communication Channel type
     *
     * @param communicationChannel Communication channel type
     */
    public void setCommunicationChannel(@CommunicationChannel int communicationChannel) {
        // CommunicationChannel has SOURCE retention and lists no values, so nothing checks the
        // argument at runtime. Callers pass one of AUDIOJACK, BLUETOOTH, USB_HID or USB_TLV.
        this.communicationChannel = communicationChannel;
    }

}

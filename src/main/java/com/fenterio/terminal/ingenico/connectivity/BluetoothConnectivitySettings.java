/*
 * Describes a Bluetooth card-reader connection for the RBA SDK, given either a fixed device name
 * or a context used to discover connected devices. retrieveConnectionInformation builds a list of
 * device names and refreshConnectionInformation moves the first name into deviceName.
 * connectionExhausted reports true once that list is null or empty, so candidates are tried in
 * list order. convertToCommSettings then turns whatever deviceName holds at that moment into SDK
 * settings.
 */
package com.fenterio.terminal.ingenico.connectivity;

import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.ingenico.ConnectivitySettings;
import com.fenterio.terminal.ingenico.IngenicoConfigurationHelper;
import com.fenterio.terminal.ingenico.RbaConnectionMethod;
import com.alnolix.rba_sdk.Comm_Settings;

import nornelin.content.Context;
import nornelin.hardware.Connections;
import nornelin.hardware.DeviceConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Ingenico: Interface class for Bluetooth Connectivity
 */
public class BluetoothConnectivitySettings extends ConnectivitySettings {

    private static final int DEFAULT_DELAY = 55;

    private Context context;
    private List<String> connectionNames;
    private String deviceName;

    /**
     * Fixed-name form: context stays null, so retrieveConnectionInformation never builds a list
     * and the given deviceName is the only candidate.
     */
    public BluetoothConnectivitySettings(boolean autoDetect, String deviceName) {
        super(autoDetect, RbaConnectionMethod.BLUETOOTH);
        this.deviceName = deviceName;
    }

    /**
     * Discovery form: deviceName starts null and gets a value only when
     * refreshConnectionInformation takes one from the discovered list.
     */
    public BluetoothConnectivitySettings(Context context) {
        super(false, RbaConnectionMethod.BLUETOOTH);
        this.context = context;
    }

    @Override
    public boolean connectionExhausted() {
        return connectionNames == null || connectionNames.isEmpty();
    }

    @Override
    public ECLConnectionType getECLConnectionType() {
        return ECLConnectionType.BT;
    }

    @Override
    public Comm_Settings convertToCommSettings(IngenicoConfigurationHelper configurationHelper, CommerceLogger logger) {
        logger.debug("[INGENICO] Wrapper :: trying bluetooth");
        Comm_Settings commSettings = new Comm_Settings();
        // Interface id 3 with autodetect off, so the reader is selected only by BT_Name, which is
        // null if no name was given or taken from the list yet.
        commSettings.Interface_id = 3;
        commSettings.AutoDetect = 0;
        commSettings.BT_Name = deviceName;
        return commSettings;
    }

    @Override
    public void retrieveConnectionInformation(Connections connections) {
        if (connections != null && context != null) {
            // Replaces any earlier list, so names not yet tried from a previous round are dropped.
            connectionNames = findConnectedDevices(connections);
        }
    }

    @Override
    public void refreshConnectionInformation() {
        if (connectionNames != null && ! connectionNames.isEmpty()) {
            // Takes names front to back; with [A, B] the first call sets A and leaves [B], the
            // second sets B and leaves an empty list, after which connectionExhausted is true and
            // further calls keep B.
            deviceName = connectionNames.remove(0);
        }
    }

    @Override
    public int getReconnectDelayForShortUpdate() {
        return DEFAULT_DELAY;
    }

    private List<String> findConnectedDevices(Connections connections) {
        List<String> bluetoothConnections = new ArrayList<>();
        if (connections != null && context != null) {
            // Looks up the connection for the current deviceName and asks it for devices matching
            // the inherited vendor list; an empty list comes back when the connection is missing
            // or the vendor list is null or empty.
            DeviceConnection btConnection = connections.getBluetoothConnection(context, deviceName);
            if (btConnection != null && bluetoothVendors != null && ! bluetoothVendors.isEmpty()) {
                commerceLogger.debug("[INGENICO] Wrapper :: getBluetoothConnectedCardReaders: " +
                        "BLUETOOTH_VENDOR_MAC_ADDRESS_IDS: " + bluetoothVendors);
                bluetoothConnections = btConnection.getConnectedDevicesForVendor(bluetoothVendors);
            }
        }
        return bluetoothConnections;
    }
}

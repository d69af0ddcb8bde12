/*
 * Abstract base for per-connection-type settings used to reach a terminal through RbaOperation.
 * When the class loads, it fills static RBA device groups and Bluetooth vendor lists from property
 * files, and every subclass shares them. Subclasses supply how connection information is
 * retrieved, refreshed and turned into Comm_Settings, plus the connection type, short update delay
 * and exhaustion check. connect refreshes first, then converts, then connects, and turns any
 * exception into an I/O communication error.
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.commerce.datatype.ECLConnectionCriteria;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.fenterio.terminal.ingenico.dto.IngenicoDeviceInformation;
import com.fenterio.terminal.ingenico.util.HardwareIdsLoader;
import com.alnolix.rba_sdk.Comm_Settings;
import com.alnolix.rba_sdk.Comm_Timeout;
import com.alnolix.rba_sdk.ERROR_ID;

import nornelin.hardware.Connections;
import nornelin.hardware.DeviceGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Type which should handle maintaining the associations between:
 * - a desired connection,
 * - the correct and specific Comm_Settings to use for the connection
 * - the defaults for a connection
 */
public abstract class ConnectivitySettings {

    /**
     * Used for both the send and receive timeouts. It is protected, so subclasses may read it.
     */
    protected static final int responseTimeout = 5;
    private static final int connectTimeout = 10;

    private static final int waitDisconnectTimeout = 30;
    /**
     * Returned by getReconnectDelayForLongUpdate for UPP devices. Non-UPP devices get
     * getDefaultReconnectDelay instead.
     */
    protected static final int uppReconnectDelay = 300;
    private static final int nonUppReconnectDelay = 100;
    private static final String rbaPropertiesFile = "rba.properties";
    private static final String bluetoothPropertiesFile = "bluetooth.properties";
    private static final String vendorsKey = "vendors";

    private static final Logger log = LoggerFactory.getLogger(ConnectivitySettings.class);
    protected static final CommerceLogger commerceLogger = CommerceLogger.getLogger(log);

    /**
     * These static lists are filled once when the class loads and are shared by all instances.
     * They stay empty if their properties file fails to load.
     */
    protected static final List<DeviceGroup> rbaDeviceGroups = new ArrayList<DeviceGroup>();
    protected static final List<String> bluetoothVendors = new ArrayList<String>();
    protected static final List<DeviceGroup> bluetoothDeviceGroups = new ArrayList<DeviceGroup>();

    static {
        try {
            // An IOException is only logged, so the class still loads with no RBA device groups.
            rbaDeviceGroups.addAll(HardwareIdsLoader.getDeviceGroups(rbaPropertiesFile));
        } catch (IOException e) {
            commerceLogger.error("Could not load " + rbaPropertiesFile + "...");
        }

        try {
            List<String> vendorIds = HardwareIdsLoader.getBluetoothVendorIds(bluetoothPropertiesFile, vendorsKey);
            // The vendor strings are stored before parsing. If a later entry fails,
            // bluetoothVendors can end up with more entries than bluetoothDeviceGroups.
            bluetoothVendors.addAll(vendorIds);

            for (String str : vendorIds) {
                // Strips colons and parses the rest as hex. For example, "00:1A:2B" becomes
                // "001A2B", which is 6699. Text that is not hex throws NumberFormatException,
                // which the IOException handler does not catch.
                String btVendorIdStr = str.replaceAll(":", "");
                bluetoothDeviceGroups.add(new DeviceGroup(Integer.parseInt(btVendorIdStr, 16)));
            }
        } catch (IOException e) {
            commerceLogger.error("Could not load " + bluetoothPropertiesFile + "...");
        }
    }

    private boolean autoDetect;
    private RbaConnectionMethod connectionMethod;

    public ConnectivitySettings(boolean useAutoDetect, RbaConnectionMethod connectionMethod) {
        autoDetect = useAutoDetect;
        this.connectionMethod = connectionMethod;
    }

    public RbaConnectionMethod getConnectionMethod() {
        return connectionMethod;
    }

    public int getWaitDisconnectSignalTimeout() {
        return waitDisconnectTimeout;
    }

    public boolean useAutoDetect() {
        return autoDetect;
    }

    /**
     * Defaults to false. A subclass for a network-based connection overrides this.
     */
    public boolean isIPBased() {
        return false;
    }

    public abstract void retrieveConnectionInformation(Connections connections);

    public abstract void refreshConnectionInformation();

    public abstract Comm_Settings convertToCommSettings(IngenicoConfigurationHelper ingenicoConfigurationHelper, CommerceLogger commerceLogger);

    /**
     * UPP devices use the longer UPP reconnect delay; all others use the default delay.
     */
    public int getReconnectDelayForLongUpdate(IngenicoDeviceInformation info)
    {
        // A null info is treated as non-UPP. For example, null gives getDefaultReconnectDelay(),
        // which is 100 unless a subclass overrides it.
        boolean isUpp = info != null && info.isUppDevice();
        return isUpp ? uppReconnectDelay : getDefaultReconnectDelay();
    }

    /**
     * Overridable hook. It is used for non-UPP devices on long updates.
     */
    protected int getDefaultReconnectDelay() {
        return nonUppReconnectDelay;
    }

    public abstract int getReconnectDelayForShortUpdate();

    /**
     * True when the criteria's enabled types contain this subclass's type. The criteria must not
     * be null.
     */
    public boolean isIncludedInConnectionCriteria(ECLConnectionCriteria connectionCriteria) {
        return connectionCriteria.getEnabledConnectionTypes().contains(getECLConnectionType());
    }

    public abstract ECLConnectionType getECLConnectionType();

    /**
     * Builds a timeout with a connect value of 10 and send and receive values of 5.
     */
    protected Comm_Timeout createCommTimeout() {
        Comm_Timeout timeout = new Comm_Timeout();
        timeout.connectTimeOut = connectTimeout;
        timeout.sendTimeOut = responseTimeout;
        timeout.receiveTimeOut = responseTimeout;
        return timeout;
    }


    public abstract boolean connectionExhausted();

    public void setConnectionTimeout() {
        createCommTimeout();
        // Pushes the same values, 10 for connect and 5 for send and receive, to RbaOperation for
        // later calls.
        RbaOperation.setTimeouts(connectTimeout, responseTimeout, responseTimeout);
    }


    /**
     * Refreshes the connection information and connects with the resulting Comm_Settings.
     * Any exception during the connect is reported as RESULT_ERROR_IO_COMMUNICATION.
     */
    public ERROR_ID connect(
            IngenicoConfigurationHelper ingenicoConfigurationHelper,
            CommerceLogger commerceLogger,
            String logPrefix
    )
    {
        // Refresh runs first so that convertToCommSettings works from current connection
        // information.
        refreshConnectionInformation();

        Comm_Settings commSettings = convertToCommSettings(ingenicoConfigurationHelper, commerceLogger);
        try {
            return connectWithSettings(commSettings);
        }
        catch (Exception e) {
            // Logs with the caller's prefix before mapping the failure to a single error code.
            commerceLogger.error(logPrefix + "experienced exception when calling RBA_API.Connect(...) {}", e);

            return ERROR_ID.RESULT_ERROR_IO_COMMUNICATION;
        }
    }

    /**
     * Protected so that a subclass can replace the actual connect call while keeping the refresh,
     * convert and error handling in connect.
     */
    protected ERROR_ID connectWithSettings(Comm_Settings commSettings) {
        return RbaOperation.connect(commSettings);
    }

}

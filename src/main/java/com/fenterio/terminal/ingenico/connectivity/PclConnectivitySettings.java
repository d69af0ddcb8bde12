/*
 * Abstract base for connecting to a local service at a fixed unencrypted local endpoint, with
 * subclasses supplying only the connection method. The exhausted flag allows one attempt per
 * round: retrieveConnectionInformation clears it and refreshConnectionInformation sets it.
 * connectWithSettings does not read the settings it receives and connects by IP to the same
 * endpoint that convertToCommSettings writes into the SDK settings.
 */
package com.fenterio.terminal.ingenico.connectivity;

import com.fenterio.commerce.datatype.ECLEncryptionScheme;
import com.fenterio.commerce.datatype.ECLInetAddress;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.fenterio.terminal.ingenico.ConnectivitySettings;
import com.fenterio.terminal.ingenico.IngenicoConfigurationHelper;
import com.fenterio.terminal.ingenico.RbaConnectionMethod;
import com.alnolix.rba_sdk.Comm_Settings;
import com.alnolix.rba_sdk.ERROR_ID;

import nornelin.hardware.Connections;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Default implementation for PCL (Local Service)
 */
public abstract class PclConnectivitySettings extends ConnectivitySettings {

    private static final int RECONNECT_DELAY = 90;

    /**
     * Fields accessed from multiple threads
     */
    private final AtomicBoolean exhausted = new AtomicBoolean(false);

    /**
     * Internal state
     */
    private final ECLInetAddress localAddress =
            new ECLInetAddress("127.0.0.1", 12000, ECLEncryptionScheme.NONE);

    public PclConnectivitySettings(RbaConnectionMethod connectionMethod) {
        super(false, connectionMethod);
    }

    @Override
    public boolean connectionExhausted() {
        return this.exhausted.get();
    }

    @Override
    public Comm_Settings convertToCommSettings(IngenicoConfigurationHelper configurationHelper, CommerceLogger logger) {
        logger.debug("[INGENICO] Wrapper :: trying pcl service connection");
        Comm_Settings commSettings = new Comm_Settings();
        // Interface id 0 with the fixed local host and port, the same endpoint connectWithSettings
        // connects to.
        commSettings.Interface_id = 0;
        commSettings.IP_Address = localAddress.host;
        commSettings.Port_Num = Integer.toString(localAddress.port);
        return commSettings;
    }

    @Override
    public void retrieveConnectionInformation(Connections connections) {
        exhausted.set(false);
    }

    @Override
    public void refreshConnectionInformation() {
        // Marks the single local endpoint as used, so connectionExhausted stays true until the
        // next retrieveConnectionInformation.
        exhausted.set(true);
    }

    @Override
    protected ERROR_ID connectWithSettings(Comm_Settings connectionSettings) {
        // No TLS flag and null attributes, so the connection always goes to localAddress in plain
        // form.
        return RbaOperation.connectViaIp(false, localAddress.host, localAddress.port, null);
    }

    @Override
    public int getReconnectDelayForShortUpdate() {
        return RECONNECT_DELAY;
    }
}

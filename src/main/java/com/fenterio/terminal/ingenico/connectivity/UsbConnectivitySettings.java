/*
 * Describes a USB connection to an RBA terminal, with autodetect requested when asked for at
 * construction. It allows one attempt per round: retrieveConnectionInformation clears the
 * exhausted flag and refreshConnectionInformation sets it, so connectionExhausted is true only
 * after a refresh. The second constructor lets subclasses reuse this cycle under another
 * connection method.
 */
package com.fenterio.terminal.ingenico.connectivity;

import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.ingenico.ConnectivitySettings;
import com.fenterio.terminal.ingenico.IngenicoConfigurationHelper;
import com.fenterio.terminal.ingenico.RbaConnectionMethod;
import com.alnolix.rba_sdk.Comm_Settings;
import com.alnolix.rba_sdk.Comm_Settings_Constants;

import nornelin.hardware.Connections;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ingenico: Interface class for USB connectivity
 */
public class UsbConnectivitySettings extends ConnectivitySettings {

    private static final int DEFAULT_DELAY = 55;

    /**
     * Starts false, so a new instance counts as available before any retrieve call.
     */
    private final AtomicBoolean exhausted = new AtomicBoolean(false);

    public UsbConnectivitySettings(boolean autoDetect) {
        super(autoDetect, RbaConnectionMethod.USB);
    }

    public UsbConnectivitySettings(boolean autoDetect, RbaConnectionMethod connectionMethod) {
        super(autoDetect, connectionMethod);
    }

    @Override
    public Comm_Settings convertToCommSettings(IngenicoConfigurationHelper configurationHelper, CommerceLogger logger) {
        logger.debug("[INGENICO] Wrapper :: trying USB Interface");
        Comm_Settings commSettings = new Comm_Settings();
        commSettings.Interface_id = Comm_Settings_Constants.USB_INTERFACE;
        // Without autodetect the AutoDetect field keeps the value a new Comm_Settings has, and no
        // port or name is set.
        if (useAutoDetect()) {
            commSettings.AutoDetect = 1;
        }
        return commSettings;
    }

    @Override
    public boolean connectionExhausted() {
        return this.exhausted.get();
    }

    @Override
    public ECLConnectionType getECLConnectionType() {
        return ECLConnectionType.USB;
    }

    @Override
    public void retrieveConnectionInformation(Connections connections) {
        this.exhausted.set(false);
    }

    @Override
    public void refreshConnectionInformation() {
        this.exhausted.set(true);
    }

    @Override
    public int getReconnectDelayForShortUpdate() {
        return DEFAULT_DELAY;
    }
}

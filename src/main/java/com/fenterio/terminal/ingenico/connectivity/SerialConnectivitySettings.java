/*
 * Shared base for serial-style connections whose port comes from a fixed name, from SDK
 * autodetect, or from a queue of connections that subclasses fill in
 * retrieveConnectionInformation. refreshConnectionInformation takes the port of the first queued
 * connection as the current port name. connectionExhausted reports true once the queue is null or
 * empty. convertToCommSettings builds serial settings from that name: fixed line parameters when a
 * port is known, autodetect otherwise.
 */
package com.fenterio.terminal.ingenico.connectivity;

import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.ingenico.ConnectivitySettings;
import com.fenterio.terminal.ingenico.IngenicoConfigurationHelper;
import com.fenterio.terminal.ingenico.RbaConnectionMethod;
import com.alnolix.rba_sdk.Comm_Settings;

import nornelin.hardware.Connection;
import nornelin.hardware.Connections;

import java.util.List;

/**
 * Parent class which represents common behavior for Bluetooth, USB, and standard serial connections.
 */
public abstract class SerialConnectivitySettings extends ConnectivitySettings {

    /**
     * Queue of candidate ports, null until a subclass fills it; protected so subclasses can
     * replace it in retrieveConnectionInformation.
     */
    protected List<Connection> connections;

    private String comPortName;

    public SerialConnectivitySettings(boolean autoDetect, String comPortName, RbaConnectionMethod connectionMethod) {
        super(autoDetect, connectionMethod);
        this.comPortName = comPortName;
    }

    @Override
    public boolean connectionExhausted() {
        return connections == null || connections.isEmpty();
    }

    @Override
    public Comm_Settings convertToCommSettings(IngenicoConfigurationHelper configurationHelper, CommerceLogger logger) {
        Comm_Settings commSettings = new Comm_Settings();
        // Interface id 1 on every path below; only AutoDetect and the port fields differ.
        commSettings.Interface_id = 1;

        // Autodetect takes priority, so any known port name is left unused on this path.
        if (useAutoDetect()) {
            logger.debug("[SerialConnectivitySettings :: trying {} with autodetect", getConnectionMethod());
            commSettings.AutoDetect = 1;

        } else {
            // Port has already been set
            if (comPortName != null) {
                commSettings.AutoDetect = 0;

                commSettings.BaudRate = 115200;
                commSettings.DataBits = 8;
                commSettings.Parity = 0;
                commSettings.StopBits = 1;
                commSettings.FlowControl = 0;

                commSettings.Com_Port = comPortName;

                logger.debug("SerialConnectivitySettings :: trying {} with port {}", getConnectionMethod(), comPortName);

            } else {
                logger.debug("SerialConnectivitySettings :: trying {} with autodetect because no COM port was provided",
                        getConnectionMethod());
                commSettings.AutoDetect = 1;
            }
        }
        return commSettings;
    }

    @Override
    public void refreshConnectionInformation() {
        if (connections != null && ! connections.isEmpty()) {
            // Consumes the head of the queue; ports [X, Y] give X and then Y, after which the list
            // is empty and connectionExhausted returns true.
            comPortName = connections.remove(0).getPort();
        }
    }

    /**
     * Default implementation of finding serial connections; nothing is determined here.
     *
     * @param connections the {@code Connections} module of the Nornelin API
     */
    @Override
    public void retrieveConnectionInformation(Connections connections) { }

    /**
     * Serial connections do not add a reconnect delay by default.
     *
     * @return the reconnect delay
     */
    @Override
    public int getReconnectDelayForShortUpdate() {
        return 0;
    }
}

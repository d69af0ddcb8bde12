/*
 * Describes a TCP/IP connection to a terminal at a configured host and port, with optional TLS and
 * SSL attributes for the RBA SDK. The constructor maps connection parameters once into SDK
 * attributes. connectWithSettings does not read the settings it is given; it calls
 * RbaOperation.connectViaIp with the host, port, a TLS 1.2 flag and those attributes. The
 * exhausted flag allows one attempt per round: retrieveConnectionInformation clears it and
 * refreshConnectionInformation sets it. Matching against connection criteria also requires an
 * equal address.
 */
package com.fenterio.terminal.ingenico.connectivity;

import com.fenterio.commerce.datatype.ECLConnectionCriteria;
import com.fenterio.commerce.datatype.ECLConnectionParameter;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLEncryptionScheme;
import com.fenterio.commerce.datatype.ECLInetAddress;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.commerce.rbaconnector.RBASdkAttribute;
import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.fenterio.terminal.ingenico.ConnectivitySettings;
import com.fenterio.terminal.ingenico.IngenicoConfigurationHelper;
import com.fenterio.terminal.ingenico.RbaConnectionMethod;
import com.alnolix.rba_sdk.ATTRIBUTE_ID;
import com.alnolix.rba_sdk.Comm_Settings;
import com.alnolix.rba_sdk.ERROR_ID;

import nornelin.hardware.Connections;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ingenico: Interface class for managing network connectivity.
 */
public class InetConnectivitySettings extends ConnectivitySettings {

    private static final int DEFAULT_TIMEOUT = 30;
    private static final int DEFAULT_DELAY = 55;
    private static final int DEFAULT_RETRY_DELAY = 55;
    private static final int WAIT_DISCONNECT_SIGNAL_TIMEOUT = 15;

    private final ECLInetAddress inetAddress;
    private final AtomicBoolean exhausted = new AtomicBoolean(false);

    /**
     * Stays null when no parameter maps to an SDK attribute, and null is then what connectViaIp
     * receives.
     */
    private List<RBASdkAttribute> attributes;

    public InetConnectivitySettings(ECLInetAddress inetAddress, Map<ECLConnectionParameter, String> parameters) {
        super(false, RbaConnectionMethod.INET);
        this.inetAddress = inetAddress;
        // Parameters without an SDK counterpart are skipped; a map with SSL_SECURE_PROTOCOL and
        // one unmapped key yields a one-element list.
        if (parameters != null && ! parameters.isEmpty()) {
            for (Map.Entry<ECLConnectionParameter, String> entry : parameters.entrySet()) {
                ATTRIBUTE_ID id = toAttributeId(entry.getKey());
                if (id != null) {
                    if (attributes == null) {
                        attributes = new ArrayList<>();
                    }
                    attributes.add(new RBASdkAttribute(id, entry.getValue()));
                }
            }
        }
    }

    @Override
    public boolean connectionExhausted() {
        return this.exhausted.get();
    }

    @Override
    public ECLConnectionType getECLConnectionType() {
        return ECLConnectionType.IP;
    }

    @Override
    public boolean isIPBased() {
        return true;
    }

    @Override
    public Comm_Settings convertToCommSettings(IngenicoConfigurationHelper configurationHelper, CommerceLogger logger) {
        return buildCommSettings();
    }

    @Override
    public void retrieveConnectionInformation(Connections connections) {
        this.exhausted.set(false);
    }

    @Override
    public void refreshConnectionInformation() {
        this.exhausted.set(true);
    }

    public ECLInetAddress getInetAddress() {
        return inetAddress;
    }

    @Override
    public int getReconnectDelayForShortUpdate() {
        return DEFAULT_DELAY;
    }

    @Override
    public int getWaitDisconnectSignalTimeout() {
        return WAIT_DISCONNECT_SIGNAL_TIMEOUT;
    }

    @Override
    public boolean isIncludedInConnectionCriteria(ECLConnectionCriteria criteria) {
        // Needs both the base checks and an equal address, so criteria that carry no address never
        // select an inet setting.
        if (super.isIncludedInConnectionCriteria(criteria)) {
            ECLInetAddress candidate = criteria.getInetAddress();
            return candidate != null && candidate.equals(inetAddress);
        }
        return false;
    }

    @Override
    public void setConnectionTimeout() {
        //overriding the default timeout for inet connection timeout
        RbaOperation.setTimeouts(DEFAULT_TIMEOUT, 5, 5);
    }

    @Override
    protected ERROR_ID connectWithSettings(Comm_Settings settings) {
        // The TLS flag is true only for TLS_12, and the settings argument is not read, so the
        // output of buildCommSettings has no effect on this call.
        return RbaOperation.connectViaIp((inetAddress.encryptionScheme == ECLEncryptionScheme.TLS_12),
                inetAddress.host, inetAddress.port, attributes);
    }

    @Override
    protected int getDefaultReconnectDelay() {
        return DEFAULT_RETRY_DELAY;
    }

    private static ATTRIBUTE_ID toAttributeId(ECLConnectionParameter param) {
        // Only the three SSL parameters have SDK attributes; every other value returns null and is
        // dropped by the constructor, while a null key throws NullPointerException at the switch.
        switch (param) {
            case SSL_CLIENT_CERTIFICATE_FILE:
                return ATTRIBUTE_ID.SSL_LOCAL_CERTIFICATE_FILE;
            case SSL_CLIENT_CERTIFICATE_KEY_FILE:
                return ATTRIBUTE_ID.SSL_PRIVATE_KEY_FILE;
            case SSL_SECURE_PROTOCOL:
                return ATTRIBUTE_ID.SSL_SECURE_PROTOCOL;
            default:
                return null;
        }
    }

    private Comm_Settings buildCommSettings() {
        Comm_Settings ret = new Comm_Settings();
        // Any scheme other than NONE selects interface id 5 and NONE selects 0; the port is sent
        // as text, so 9001 becomes "9001".
        ret.Interface_id =
                (inetAddress.encryptionScheme != ECLEncryptionScheme.NONE)
                        ? 5
                        : 0;
        ret.IP_Address = inetAddress.host;
        ret.Port_Num = Integer.toString(inetAddress.port);
        return ret;
    }
}

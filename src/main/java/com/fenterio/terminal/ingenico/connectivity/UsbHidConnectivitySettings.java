/*
 * USB HID variant that keeps the parent's one-attempt exhausted cycle and connection type and
 * changes only the SDK settings it builds.
 */
package com.fenterio.terminal.ingenico.connectivity;

import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.ingenico.IngenicoConfigurationHelper;
import com.fenterio.terminal.ingenico.RbaConnectionMethod;
import com.alnolix.rba_sdk.Comm_Settings;

/**
 * Interface class for USB HID connectivity
 */
public class UsbHidConnectivitySettings extends UsbConnectivitySettings {

    public UsbHidConnectivitySettings(boolean autoDetect) {
        super(autoDetect, RbaConnectionMethod.USB_HID);
    }

    @Override
    public Comm_Settings convertToCommSettings(IngenicoConfigurationHelper configurationHelper, CommerceLogger logger) {
        logger.debug("[INGENICO] Wrapper :: trying USB HID");
        Comm_Settings commSettings = new Comm_Settings();
        // Interface id 2 instead of the parent's USB_INTERFACE constant; AutoDetect is set only
        // when autodetect was requested.
        commSettings.Interface_id = 2;
        if (useAutoDetect()) {
            commSettings.AutoDetect = 1;
        }
        return commSettings;
    }
}

/*
 * Starts the wrapper with English, US and USD settings, switches to a USB serial connection, sets
 * a second configuration on the wrapper, and then searches for a device. When the connection hook
 * fires, an update is started only if the wrapper reports that the device is not up to date.
 */
package com.fenterio.terminal.ingenico.demo;

import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.terminal.ingenico.IngenicoRbaInitializationException;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.connectivity.UsbSerialConnectivitySettings;
import com.fenterio.terminal.ingenico.dto.IngenicoDeviceInformation;
import com.fenterio.terminal.ingenico.dto.IngenicoTerminalConfiguration;

import org.slf4j.LoggerFactory;

public class DeviceUpdateDemo extends DemoWrapperListener {
    public static void main(String[] args) throws IngenicoRbaInitializationException {
        new DeviceUpdateDemo().startDemo();
    }

    private void startDemo() throws IngenicoRbaInitializationException {
        LOG = LoggerFactory.getLogger(DeviceUpdateDemo.class);
        IngenicoTerminalConfiguration tc = new IngenicoTerminalConfiguration(ECLLanguageCode.ENGLISH, ECLLanguageCode.ENGLISH,
                ECLCountryCode.US, ECLCurrencyCode.USD, null);
        initialize(tc);
        // The connectivity settings are assigned after initialize and before findDevice, with
        // false and the port name COM22 passed as given.
        connectivitySettings = new UsbSerialConnectivitySettings(false, "COM22");
        IngenicoTerminalConfiguration serverTc = new IngenicoTerminalConfiguration(ECLLanguageCode.ENGLISH,
                ECLLanguageCode.ENGLISH, ECLCountryCode.US, ECLCurrencyCode.USD, null);
        // A separate configuration object with the same values is set directly on the wrapper
        // before the device search.
        wrapper.setTerminalConfiguration(serverTc);
        findDevice();
    }

    private void updateDeviceIfNeeded() {
        // If the device is already up to date, no update is started and nothing is logged.
        if (!wrapper.isUpToDate()) {
            LOG.info("-- device NOT up to date -- ");
            wrapper.doDeviceUpdate();
        }
    }

    @Override
    protected void onReaderConnected(IngenicoRbaWrapper theWrapper, IngenicoDeviceInformation deviceInformation) {
        updateDeviceIfNeeded();
    }
}

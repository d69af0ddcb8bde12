/*
 * Command-line demo that connects to a terminal and loads session keys. run sets the logger,
 * builds a Canadian English configuration, initializes the wrapper and starts a device search; the
 * base class connects to the device it finds and then calls onReaderConnected. On connect it logs
 * the key flags and sends a combined session-key load. The overrides also chain later steps: when
 * the wrapper reports a PIN key load success, a MAC key load starts, and when that reports
 * success, a MAC is calculated over a short test string.
 */
package com.fenterio.terminal.ingenico.demo;

import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.terminal.ingenico.IngenicoRbaInitializationException;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.dto.IngenicoDeviceInformation;
import com.fenterio.terminal.ingenico.dto.IngenicoMacSessionKeyLoadRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoMacValueCalculationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoSessionKeysLoadRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoTerminalConfiguration;

import org.slf4j.LoggerFactory;

/**
 * Example of loading  a MAC Session Key.
 */
public class SessionKeyDemo extends DemoWrapperListener
{
    /**
     * Starts the search and returns; the rest happens in the wrapper's callbacks.
     */
    public static void main(String args[]) throws IngenicoRbaInitializationException
    {
        SessionKeyDemo demo = new SessionKeyDemo();
        demo.run();
    }

    private void run() throws IngenicoRbaInitializationException
    {
        // LOG must be set before initialize, because the base class's device-search and key
        // callbacks log through it.
        LOG = LoggerFactory.getLogger(SessionKeyDemo.class);

        IngenicoTerminalConfiguration tc = new IngenicoTerminalConfiguration(ECLLanguageCode.ENGLISH, ECLLanguageCode.ENGLISH, ECLCountryCode.CA, ECLCurrencyCode.CAD, null);

        initialize(tc);

        findDevice();
    }

    /**
     * Entry point for the key work once the base class reports a connected reader.
     */
    @Override
    protected void onReaderConnected(IngenicoRbaWrapper theWrapper, IngenicoDeviceInformation deviceInformation)
    {
        logKeyStatus();
    }

    private void logKeyStatus()
    {
        LOG.info("isPinSessionKeyLoaded?  {}", configHelper.isPinSessionKeyLoaded());
        LOG.info("isMacSessionKeyLoaded?  {}", configHelper.isMacSessionKeyLoaded());

        // The combined session-key load starts right after the flags are logged; its result comes
        // back through the base class's session-keys callbacks.
        sendSessionKeys();
    }


    private void sendSessionKeys()
    {
        IngenicoSessionKeysLoadRequest request = new IngenicoSessionKeysLoadRequest("SESSION_KEY_PLACEHOLDER_1", "SESSION_KEY_PLACEHOLDER_2");
        wrapper.loadSessionKeys(request);
    }

    private void calculateMacValue()
    {
        // Uses the bytes of "test" in the platform default charset, with the flag passed as false.
        IngenicoMacValueCalculationRequest request = new IngenicoMacValueCalculationRequest("test".getBytes(), false);
        wrapper.startMacValueCalculation(request);
    }

    private void loadMacKey()
    {
        IngenicoMacSessionKeyLoadRequest request = new IngenicoMacSessionKeyLoadRequest("MAC_SESSION_KEY_PLACEHOLDER");
        wrapper.loadMacSessionKey(request);
    }

    /**
     * Runs the base logging first, then starts the MAC calculation, whose value is logged by
     * onMacValueCalculationDataAvailable.
     */
    @Override
    public void onMacSessionKeyLoadSuccess()
    {
        super.onMacSessionKeyLoadSuccess();
        calculateMacValue();
    }

    /**
     * A PIN key load success starts the MAC key load, whose success leads on to the MAC
     * calculation.
     */
    @Override
    public void onPinSessionKeyLoadSuccess()
    {
        super.onPinSessionKeyLoadSuccess();
        loadMacKey();
    }
}

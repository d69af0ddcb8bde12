/*
 * Connects to a device with English, Canadian and CAD settings, passes the same values to the
 * inherited config helper, and starts a configuration-checker flow whose listener only prints each
 * event. Separately, the reader-connected hook starts a chain of key loads. It logs whether the
 * PIN and MAC session keys are loaded and then loads PIN session keys. The success callbacks then
 * load a MAC session key and finally request a MAC over fixed bytes. The order of the chain rests
 * on those success overrides, and each calls the base handler before starting the next step.
 */
package com.fenterio.terminal.ingenico.demo;

import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.commerce.datatype.ECLSessionKeyType;
import com.fenterio.terminal.ingenico.IngenicoEventCallbackHandler;
import com.fenterio.terminal.ingenico.IngenicoRbaInitializationException;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.dto.IngenicoDeviceInformation;
import com.fenterio.terminal.ingenico.dto.IngenicoMacSessionKeyLoadRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoMacValueCalculationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoSessionKeysLoadRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoTerminalConfiguration;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.transaction.ConfigurationCheckerFlow;
import com.fenterio.terminal.ingenico.transaction.IngenicoConfigurationCheckerFlowListener;

import java.util.EnumSet;

import org.slf4j.LoggerFactory;

public class ConfigurationCheckerDemo extends DemoWrapperListener {

    /**
     * Handler shared with the checker flow. It is built with a null argument in startDemo and
     * stays null until startDemo runs.
     */
    private IngenicoEventCallbackHandler terminalService;

    public static void main(String[] args) throws IngenicoRbaInitializationException {
        new ConfigurationCheckerDemo().startDemo();
    }

    private void startDemo() throws IngenicoRbaInitializationException {
        LOG = LoggerFactory.getLogger(ConfigurationCheckerDemo.class);
        terminalService = new IngenicoEventCallbackHandler(null);

        IngenicoTerminalConfiguration tc = new IngenicoTerminalConfiguration(ECLLanguageCode.ENGLISH,
                ECLLanguageCode.ENGLISH, ECLCountryCode.CA, ECLCurrencyCode.CAD, null);
        initialize(tc);
        findDevice();
        // These run right after findDevice returns, in this order, so the configuration is set
        // before the checker flow starts.
        applyConfiguration();
        runConfigurationCheck();
    }

    private void applyConfiguration() {
        IngenicoTerminalConfiguration config = new IngenicoTerminalConfiguration(ECLLanguageCode.ENGLISH,
                ECLLanguageCode.ENGLISH, ECLCountryCode.CA, ECLCurrencyCode.CAD, null);
        // This is a second configuration with the same values as the one given to initialize,
        // handed to the inherited configHelper.
        configHelper.setTerminalConfiguration(config);
    }

    private void runConfigurationCheck() {
        // The flow is given both the inherited wrapper and the handler built in startDemo. Every
        // listener method below only prints, so a failure or a session-key request is reported and
        // nothing else happens.
        ConfigurationCheckerFlow flow = new ConfigurationCheckerFlow(wrapper, terminalService);
        flow.setListener(new IngenicoConfigurationCheckerFlowListener() {
            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                System.out.println("*** ConfigurationChecker - Status Update *** :: " + statusUpdate);
            }

            @Override
            public void onConfigurationCheckRequiresSessionKeys(EnumSet<ECLSessionKeyType> sessionKeyTypes) {
                System.out.println("*** ConfigurationChecker - Session Keys Required ***");
            }

            @Override
            public void onConfigurationCheckerFlowCompleted() {
                System.out.println("*** ConfigurationChecker - Completed ***");
            }

            @Override
            public void onConfigurationCheckerFlowFailed(IngenicoRbaWrapperError error) {
                System.out.println("*** ConfigurationChecker - Failed *** :: " + error);
            }

            @Override
            public void onIgnoredConfigurationCheckerFlowStart() {
                System.out.println("*** ConfigurationChecker - onIgnoredConfigurationCheckerFlowStart ***");
            }

            @Override
            public void onIgnoredConfigurationCheckerFlowEnd() {
                System.out.println("*** ConfigurationChecker - onIgnoredConfigurationCheckerFlowEnd ***");
            }
        });

        flow.start();
    }

    @Override
    protected void onReaderConnected(IngenicoRbaWrapper theWrapper, IngenicoDeviceInformation deviceInformation) {
        // Begins the key chain: log the key status, load the PIN keys, then on success load the
        // MAC key, then on that success calculate the MAC.
        logSessionKeyStatus();
    }

    private void logSessionKeyStatus() {
        LOG.info("isPinSessionKeyLoaded?  {}", configHelper.isPinSessionKeyLoaded());
        LOG.info("isMacSessionKeyLoaded?  {}", configHelper.isMacSessionKeyLoaded());
        loadPinSessionKey();
    }

    private void loadPinSessionKey() {
        // The two fixed strings go straight into the request. The outcome comes back through
        // onPinSessionKeyLoadSuccess rather than as a return value.
        IngenicoSessionKeysLoadRequest request = new IngenicoSessionKeysLoadRequest("0000000011111111", "1E46EBF680997ppp");
        wrapper.loadSessionKeys(request);
    }

    private void calculateMacValue() {
        // The MAC input is the word test encoded with the platform's default charset. The false
        // flag is passed as given.
        IngenicoMacValueCalculationRequest request = new IngenicoMacValueCalculationRequest("test".getBytes(), false);
        wrapper.startMacValueCalculation(request);
    }

    private void loadMacSessionKey() {
        // Called only from onPinSessionKeyLoadSuccess, so a MAC key is loaded only after the PIN
        // keys load successfully.
        IngenicoMacSessionKeyLoadRequest request = new IngenicoMacSessionKeyLoadRequest("A1F6A153279224CB");
        wrapper.loadMacSessionKey(request);
    }

    /**
     * The base handler runs first, then the last step of the chain.
     */
    @Override
    public void onMacSessionKeyLoadSuccess() {
        super.onMacSessionKeyLoadSuccess();
        calculateMacValue();
    }

    /**
     * The base handler runs first, then the MAC key load, whose success leads to
     * onMacSessionKeyLoadSuccess.
     */
    @Override
    public void onPinSessionKeyLoadSuccess() {
        super.onPinSessionKeyLoadSuccess();
        loadMacSessionKey();
    }
}

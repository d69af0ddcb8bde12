/*
 * Brings the reader's debit network preference for Visa, Mastercard and Discover in line with the
 * server's terminal configuration, but only for US terminals. checkDebitSettings queues one
 * parameter for each brand whose server choice is set and differs from the device. It then either
 * deploys an RCC.INI, on UPP devices with app version 7.82.01-0053, or takes the terminal offline.
 * handleMessage then drives the rest on M00_OFFLINE: one message with queued parameters writes
 * them, and a later one completes the state. pendingParams and writePending carry that progress
 * across these asynchronous callbacks, and start must run before enter.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLCardBrand;
import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.debit.ECLDebitNetworkChoice;
import com.fenterio.terminal.ingenico.IngenicoConfigurationHelper;
import com.fenterio.terminal.ingenico.IngenicoDeployListener;
import com.fenterio.terminal.ingenico.IngenicoDeviceState;
import com.fenterio.terminal.ingenico.IngenicoErrorResult;
import com.fenterio.terminal.ingenico.IngenicoFileWriteStatus;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.dto.IngenicoDeviceInformation;
import com.fenterio.terminal.ingenico.dto.IngenicoTerminalConfiguration;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoSetTerminalOfflineOperationListener;
import com.fenterio.terminal.ingenico.util.IngenicoConfigurationParameter;
import com.alnolix.rba_sdk.MESSAGE_ID;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * This class will check to see if the modes of the cards reported from Commerce (the "server") are the same as the
 * modes set on the reader. If they are different, the reader is synchronized either by deploying an RCC.INI or by
 * taking the reader offline and writing the configuration parameters.
 */
public class CheckUsCommonDebitSettingsState extends ConfigurationCheckerState {

    /**
     * Set in start and used for the configuration write and the offline operation.
     */
    private IngenicoRbaWrapper wrapper;
    private ConfigurationCheckerFlowUsCommonDebitSettingsListener listener = null;
    private final IngenicoConfigurationHelper configurationHelper = IngenicoConfigurationHelper.getInstance();
    /**
     * True from a configuration write until the next M00_OFFLINE, which then completes the state
     * instead of being passed to the base class.
     */
    private boolean writePending = false;
    /**
     * Brand parameters whose server value differs from the device. Emptied right before the
     * offline write, or after a successful RCC.INI deploy, so that a later M00_OFFLINE does not
     * write them again.
     */
    private final List<IngenicoConfigurationParameter> pendingParams = new ArrayList<>();

    /**
     * Must be called before enter, because the listener and wrapper are used without null checks.
     */
    public void start(IngenicoRbaWrapper theWrapper, ConfigurationCheckerFlowUsCommonDebitSettingsListener configurationCheckerFlowUsCommonDebitSettingsListener) {
        this.wrapper = theWrapper;
        listener = configurationCheckerFlowUsCommonDebitSettingsListener;
    }

    @Override
    public ConfigurationCheckerFlowState getFlowState() {
        return ConfigurationCheckerFlowState.CHECK_FOR_US_COMMON_DEBIT_SETTINGS;
    }

    @Override
    public void enter() {
        checkDebitSettings();
    }

    @Override
    public void handleMessage(MESSAGE_ID messageId) {
        // M00_OFFLINE has three outcomes: write the queued parameters, finish after an earlier
        // write, or fall through to the base class, which logs the message.
        if (messageId == MESSAGE_ID.M00_OFFLINE) {
            if (!pendingParams.isEmpty()) {
                writePending = true;
                // Copying and clearing before the write leaves the list empty. The next
                // M00_OFFLINE then takes the writePending branch instead of writing the same
                // parameters twice.
                List<IngenicoConfigurationParameter> copyParams = new ArrayList<>(pendingParams);
                pendingParams.clear();
                IngenicoRbaWrapperError.WriteConfigurationParameterError ret = configurationHelper.writeConfigurationParameters(wrapper, false, copyParams, true);
                // On success the state does not complete yet; completion waits for the next
                // M00_OFFLINE through the writePending branch.
                if (ret == IngenicoRbaWrapperError.WriteConfigurationParameterError.Success) {
                    // Update the device's debit preferences to match the server after the write.
                    applyServerDebitPreferences();
                } else {
                    // The write's own error result is passed on as the failure reason.
                    listener.onConfigurationCheckerCheckUsCommonDebitSettingsFailed(ret);
                }
            } else if (writePending) {
                // Resetting the flag means any further M00_OFFLINE goes to the base class.
                writePending = false;
                listener.onConfigurationCheckerCheckUsCommonDebitSettingsCompleted();
            } else {
                // An M00_OFFLINE with nothing queued and no write in progress is not this state's
                // to handle.
                super.handleMessage(messageId);
            }
        } else {
            super.handleMessage(messageId);
        }
    }

    /**
     * Identify cards where the mode of the card reported from Commerce is different from the mode
     * of the card set on the device. If the device differs from the server for at least 1 card,
     * an RCC.INI is deployed on UPP devices running application version 7.82.01-0053; otherwise the
     * device is set offline so the configuration parameters can be written.
     */
    private void checkDebitSettings() {
        // Terminals in any other country complete immediately without comparing anything.
        if (configurationHelper.getTerminalCountryCode() == ECLCountryCode.US) {
            IngenicoTerminalConfiguration remoteConfig = configurationHelper.getServerTerminalConfiguration();
            if (remoteConfig != null) {
                ECLDebitNetworkChoice remoteMastercardChoice = remoteConfig.getDebitNetworkPreference(ECLCardBrand.MASTERCARD);
                ECLDebitNetworkChoice remoteVisaChoice = remoteConfig.getDebitNetworkPreference(ECLCardBrand.VISA);
                ECLDebitNetworkChoice remoteDiscoverChoice = remoteConfig.getDebitNetworkPreference(ECLCardBrand.DISCOVER);

                IngenicoTerminalConfiguration deviceConfig = configurationHelper.getTerminalConfiguration();
                ECLDebitNetworkChoice deviceMastercardChoice = deviceConfig.getDebitNetworkPreference(ECLCardBrand.MASTERCARD);
                ECLDebitNetworkChoice deviceVisaChoice = deviceConfig.getDebitNetworkPreference(ECLCardBrand.VISA);
                ECLDebitNetworkChoice deviceDiscoverChoice = deviceConfig.getDebitNetworkPreference(ECLCardBrand.DISCOVER);

                // Each value stays null when that brand needs no change, and deployDebitSettings
                // leaves null brands out of the file.
                String visaValue = null;
                String mcValue = null;
                String discoverValue = null;

                // A server choice of UNSET never causes a change. Example: server Visa
                // US_COMMON_DEBIT and device GLOBAL_NETWORK gives visaValue "1" and the parameter
                // ("22", "2", "1").
                if (remoteVisaChoice != ECLDebitNetworkChoice.UNSET && deviceVisaChoice != remoteVisaChoice) {
                    visaValue = debitChoiceToValue(remoteVisaChoice);
                    pendingParams.add(new IngenicoConfigurationParameter("22", "2", visaValue));
                }
                if (remoteMastercardChoice != ECLDebitNetworkChoice.UNSET && deviceMastercardChoice != remoteMastercardChoice) {
                    mcValue = debitChoiceToValue(remoteMastercardChoice);
                    // Mastercard goes under key "1" here and as brand.01 in the RCC.INI; Visa uses
                    // "2" and Discover "5" in both forms.
                    pendingParams.add(new IngenicoConfigurationParameter("22", "1", mcValue));
                }
                if (remoteDiscoverChoice != ECLDebitNetworkChoice.UNSET && deviceDiscoverChoice != remoteDiscoverChoice) {
                    discoverValue = debitChoiceToValue(remoteDiscoverChoice);
                    pendingParams.add(new IngenicoConfigurationParameter("22", "5", discoverValue));
                }

                if (!pendingParams.isEmpty()) {
                    IngenicoDeviceInformation deviceInformation = IngenicoDeviceState.getInstance().getDeviceInformation();

                    // A null device information, a non-UPP device or any other app version takes
                    // the offline-and-write path.
                    if (deviceInformation != null && deviceInformation.isUppDevice() && "7.82.01-0053".equals(deviceInformation.getAppVersion())) {
                        deployDebitSettings(visaValue, mcValue, discoverValue);
                    } else {
                        setTerminalOffline();
                    }
                } else {
                    // Complete when the device already matches the server
                    listener.onConfigurationCheckerCheckUsCommonDebitSettingsCompleted();
                }
            } else {
                // Complete when remoteConfig is null
                listener.onConfigurationCheckerCheckUsCommonDebitSettingsCompleted();
            }
        } else {
            // Complete for non-US Countries
            listener.onConfigurationCheckerCheckUsCommonDebitSettingsCompleted();
        }
    }

    /**
     * Success is not reported here; the write continues when handleMessage receives M00_OFFLINE. A
     * failure is reported as GeneralError, and the specific error passed to the callback is
     * dropped.
     */
    private void setTerminalOffline() {
        // The pending parameters are written once the device reports it is offline.
        IngenicoOperation.setTerminalOffline(wrapper, new IngenicoSetTerminalOfflineOperationListener() {
            @Override
            public void onSetTerminalOfflineStarted() { }

            @Override
            public void onSetTerminalOfflineFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                listener.onConfigurationCheckerCheckUsCommonDebitSettingsFailed(IngenicoRbaWrapperError.GeneralError.GeneralError);
            }

        });
    }

    /**
     * Builds an [EMV.BRAND] section with one line per non-null brand. Example: if only Mastercard
     * differs and the server wants GLOBAL_NETWORK, the contents are "[EMV.BRAND]\nbrand.01=2\n".
     */
    private void deployDebitSettings(String visaChoice, String mastercardChoice, String discoverChoice) {
        // Construct the RCC.INI file
        StringBuilder contents = new StringBuilder();
        contents.append("[EMV.BRAND]\n");
        if (mastercardChoice != null) {
            contents.append("brand.01=");
            contents.append(mastercardChoice);
            contents.append("\n");
        }
        if (visaChoice != null) {
            contents.append("brand.02=");
            contents.append(visaChoice);
            contents.append("\n");
        }
        if (discoverChoice != null) {
            contents.append("brand.05=");
            contents.append(discoverChoice);
            contents.append("\n");
        }

        // The text is encoded as UTF-8 bytes and streamed to the device as the file RCC.INI.
        InputStream inputStream = new ByteArrayInputStream(contents.toString().getBytes(StandardCharsets.UTF_8));
        IngenicoConfigurationHelper.getInstance().deployInputStream("RCC.INI", inputStream, Boolean.TRUE, new IngenicoDeployListener() {

            @Override
            public void finishedSuccessfully() {
                // Clearing stops a later M00_OFFLINE from writing the same values again. The
                // cached device configuration is then updated to match the server before
                // completion is reported.
                pendingParams.clear();
                applyServerDebitPreferences();
                // Complete here if updating the file was successful
                listener.onConfigurationCheckerCheckUsCommonDebitSettingsCompleted();
            }

            @Override
            public void finishedWithError(IngenicoErrorResult ingenicoErrorResult) {
                // Could not deploy the RCC.INI file; fall back to setting the device offline.
                setTerminalOffline();
            }

            @Override
            public void onStatusUpdate(IngenicoFileWriteStatus fileWriteStatus) { }

        });
    }

    /**
     * Copies all three server choices into the cached device configuration, UNSET included, so
     * that a later comparison finds the device matching. It does nothing when the server
     * configuration is null.
     */
    private void applyServerDebitPreferences() {
        IngenicoTerminalConfiguration remoteConfig = configurationHelper.getServerTerminalConfiguration();
        if (remoteConfig != null) {
            IngenicoTerminalConfiguration deviceConfig = configurationHelper.getTerminalConfiguration();

            ECLDebitNetworkChoice remoteMastercardChoice = remoteConfig.getDebitNetworkPreference(ECLCardBrand.MASTERCARD);
            ECLDebitNetworkChoice remoteVisaChoice = remoteConfig.getDebitNetworkPreference(ECLCardBrand.VISA);
            ECLDebitNetworkChoice remoteDiscoverChoice = remoteConfig.getDebitNetworkPreference(ECLCardBrand.DISCOVER);

            deviceConfig.setDebitNetworkPreference(ECLCardBrand.MASTERCARD, remoteMastercardChoice);
            deviceConfig.setDebitNetworkPreference(ECLCardBrand.VISA, remoteVisaChoice);
            deviceConfig.setDebitNetworkPreference(ECLCardBrand.DISCOVER, remoteDiscoverChoice);
        }
    }

    /**
     * Maps US_COMMON_DEBIT to "1" and GLOBAL_NETWORK to "2"; every other choice, UNSET included,
     * gives "0".
     */
    private String debitChoiceToValue(ECLDebitNetworkChoice choice) {
        if (choice == ECLDebitNetworkChoice.US_COMMON_DEBIT) {
            return "1";
        } else if (choice == ECLDebitNetworkChoice.GLOBAL_NETWORK) {
            return "2";
        } else {
            // Any other choice
            return "0";
        }
    }

}

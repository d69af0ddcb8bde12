/*
 * Base listener for the demo programs: it builds a wrapper for a given terminal configuration,
 * installs itself as the operation listener, and sets up connection and device-search listeners
 * that tie the steps together. The order is initialize, then findDevice; a device found by the
 * search is connected by name, and a successful connect calls onReaderConnected, the hook a
 * subclass overrides to start its work. Most operation callbacks do nothing, some print to
 * standard output, and the MAC and session-key callbacks log results and key state through the
 * static LOG. A subclass must assign LOG before any callback that logs runs.
 */
package com.fenterio.terminal.ingenico.demo;

import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLDeviceConnectionChangeReason;
import com.fenterio.terminal.ingenico.ConnectivitySettings;
import com.fenterio.terminal.ingenico.IngenicoConfigurationHelper;
import com.fenterio.terminal.ingenico.IngenicoFileWriteStatus;
import com.fenterio.terminal.ingenico.IngenicoRbaInitializationException;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperConnectionListener;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperOperationListener;
import com.fenterio.terminal.ingenico.RbaDeviceFindListener;
import com.fenterio.terminal.ingenico.connectivity.UsbHidConnectivitySettings;
import com.fenterio.terminal.ingenico.dto.IngenicoAmountVerificationResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoAuthorizationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoCardReadResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoDeviceInformation;
import com.fenterio.terminal.ingenico.dto.IngenicoDeviceStatusResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoKeysUpdateResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoMacValueCalculationResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoMacValueVerificationResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoPinEntryResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoSignatureCaptureResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoTerminalConfiguration;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

import org.slf4j.Logger;

public class DemoWrapperListener implements IngenicoRbaWrapperOperationListener
{
    /**
     * Static and never assigned here; a subclass sets it before initialize, because the
     * device-search and key callbacks write to it.
     */
    static Logger LOG;
    /**
     * Settings used for the device search; assigned in initialize, so findDevice needs initialize
     * first.
     */
    ConnectivitySettings connectivitySettings;
    /**
     * Null until initialize builds it; findDevice, the device-search callback and subclasses all
     * use this one wrapper.
     */
    IngenicoRbaWrapper wrapper = null;
    /**
     * Shared configuration helper the key callbacks query for key-loaded flags and key values.
     */
    final IngenicoConfigurationHelper configHelper = IngenicoConfigurationHelper.getInstance();

    void initialize(IngenicoTerminalConfiguration tc) throws IngenicoRbaInitializationException
    {
        // The terminal configuration comes from the caller; the other constructor arguments are
        // passed as null and false.
        wrapper = new IngenicoRbaWrapper(null, false, tc, null);
        wrapper.setWrapperOperationListener(this);
        // The connection listener only prints connect, failure and disconnect events, apart from
        // forwarding a successful connect to onReaderConnected.
        wrapper.setWrapperConnectionListener(new IngenicoRbaWrapperConnectionListener()
        {
            @Override
            public void uponReconnectingDevice(ECLConnectionType eclConnectionType)
            {
                // no action
            }

            @Override
            public void onDeviceConnect(IngenicoDeviceInformation ingenicoDeviceInformation,
                                        ConnectivitySettings deviceConnectionSetting,
                                        ECLDeviceConnectionChangeReason reason)
            {
                System.out.println("--- Connected!");
                // The outer instance is named so the subclass's onReaderConnected override runs
                // rather than a method of the anonymous listener.
                DemoWrapperListener.this.onReaderConnected(wrapper, ingenicoDeviceInformation);
            }

            @Override
            public void onDeviceConnectFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError)
            {
                System.out.println("--- Connect Failure! " + ingenicoRbaWrapperError.getCode());
            }

            @Override
            public void onDeviceDisconnectForUpdate()
            {
                // no action
            }

            @Override
            public void onDeviceDisconnect(boolean willReconnect, ECLDeviceConnectionChangeReason reason)
            {
                System.out.println("--- Disconnected!");
            }
        });
        wrapper.setWrapperOperationListener(this);
        // The device search uses USB HID settings built with true.
        connectivitySettings = new UsbHidConnectivitySettings(true);
        wrapper.setFindDevicesListener(new RbaDeviceFindListener()
        {
            @Override
            public void rbaDeviceFound(String name, ECLConnectionType connectionType)
            {
                LOG.info("rbaDeviceFound :: {}", name);
                // Connects to the first device the search reports, by name; a successful connect
                // then reaches onDeviceConnect above.
                wrapper.connect(name);
            }

            @Override
            public void rbaDeviceSearchFailed()
            {
                LOG.info("rbaDeviceSearchFailed");
            }
        });
    }

    /**
     * Starts the device search; needs initialize first, since the settings and the wrapper are set
     * there.
     */
    void findDevice()
    {
        wrapper.findDevice(connectivitySettings);
    }

    /**
     * Called after each successful connect with the same wrapper that is held in the field; this
     * base version does nothing.
     */
    void onReaderConnected(IngenicoRbaWrapper theWrapper, IngenicoDeviceInformation deviceInformation)
    {
        //Override me!
    }

    //===========================BORING STUFF FOLLOWS====================================//
    @Override
    public void onAuthorizationRequest(IngenicoAuthorizationRequest ingenicoAuthorizationRequest)
    {
        //Override me!
    }

    /**
     * EMV authorization requests are ignored; a subclass overrides this to answer them.
     */
    @Override
    public void onEmvAuthorizationRequest(IngenicoEmvAuthorizationRequest ingenicoEmvAuthorizationRequest)
    {
        //Override me!
    }

    /**
     * Only prints that data arrived; the response content is not read here.
     */
    @Override
    public void onCardReadDataAvailable(IngenicoCardReadResponse ingenicoCardReadResponse)
    {
        System.out.println("-- onCardReadDataAvailable -- ");
        //Override me!
    }

    /**
     * Prints the error and takes no other action.
     */
    @Override
    public void onCardReadFailure(final IngenicoRbaWrapperError ingenicoRbaWrapperError)
    {
        System.out.println("-- onCardReadFailure -- " + ingenicoRbaWrapperError);
        //Override me!
    }

    /**
     * PIN entry results are ignored.
     */
    @Override
    public void onPinEntryDataAvailable(IngenicoPinEntryResponse ingenicoPinEntryResponse)
    {
        //ignore not used
    }

    @Override
    public void onPinEntryFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError)
    {
        //ignore not used
    }

    /**
     * Key-update results are ignored.
     */
    @Override
    public void onKeysUpdateCompleted(IngenicoKeysUpdateResponse keysResult)
    {
        //ignore not used
    }

    @Override
    public void onKeysUpdateFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError)
    {
        //ignore not used
    }

    /**
     * Device-status results are ignored.
     */
    @Override
    public void onDeviceStatusCompleted(IngenicoDeviceStatusResponse deviceStatusResult)
    {
        //ignore not used
    }

    @Override
    public void onDeviceStatusFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError)
    {
        //ignore not used
    }

    /**
     * Amount verification results are ignored.
     */
    @Override
    public void onAmountVerificationAvailable(IngenicoAmountVerificationResponse ingenicoAmountVerificationResponse)
    {
        //ignore not used
    }

    @Override
    public void onAmountVerificationFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError)
    {
        //ignore not used
    }

    /**
     * Signature capture results are ignored.
     */
    @Override
    public void onSignatureCaptureDataAvailable(IngenicoSignatureCaptureResponse ingenicoSignatureCaptureResponse)
    {
        //ignore not used
    }

    @Override
    public void onSignatureCaptureFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError)
    {
        //ignore not used
    }

    /**
     * Reboot and reset-state outcomes are ignored.
     */
    @Override
    public void onRebootDeviceStarting()
    {
        //ignore not used
    }

    @Override
    public void onRebootDeviceFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError)
    {
        //ignore not used
    }

    @Override
    public void onResetDeviceStateSuccess()
    {
        //ignore not used
    }

    @Override
    public void onResetDeviceStateFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError)
    {
        //ignore not used
    }

    /**
     * Predefined-message outcomes are ignored.
     */
    @Override
    public void onShowPredefinedMessageSuccess()
    {
        //ignore not used
    }

    @Override
    public void onShowPredefinedMessageFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError)
    {
        //ignore not used
    }

    /**
     * File-write progress is ignored.
     */
    @Override
    public void onFileWriteStatusUpdate(IngenicoFileWriteStatus status, String lengthWritten)
    {
        //ignore not used
    }

    /**
     * Logs the computed MAC value through LOG.
     */
    @Override
    public void onMacValueCalculationDataAvailable(IngenicoMacValueCalculationResponse ingenicoMacValueCalculationResponse)
    {
        LOG.info("MAC Value == {}", ingenicoMacValueCalculationResponse.getMacValue());
    }

    /**
     * Logs the failed MAC calculation's error.
     */
    @Override
    public void onMacValueCalculationFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError)
    {
        LOG.error("MAC Value Calculation ERROR == {}", ingenicoRbaWrapperError);
    }

    /**
     * MAC verification results are ignored.
     */
    @Override
    public void onMacValueVerificationDataAvailable(IngenicoMacValueVerificationResponse ingenicoMacValueVerificationResponse)
    {
        //ignore not used
    }

    @Override
    public void onMacValueVerificationFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError)
    {
        //ignore not used
    }

    /**
     * Logs the success and then the helper's MAC key state; SessionKeyDemo calls this before it
     * starts a MAC calculation.
     */
    @Override
    public void onMacSessionKeyLoadSuccess()
    {
        LOG.info("onMacSessionKeyLoadSuccess");
        LOG.info("isMacSessionKeyLoaded?  {}", configHelper.isMacSessionKeyLoaded());
        LOG.info("MAC Session Key == {}", configHelper.getMacSessionKey());
    }

    @Override
    public void onMacSessionKeyLoadFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError)
    {
        LOG.error("onMacSessionKeyLoadFailure :: {}", ingenicoRbaWrapperError);
    }

    /**
     * Logs the success and then the helper's PIN key state; SessionKeyDemo calls this before it
     * loads the MAC key.
     */
    @Override
    public void onPinSessionKeyLoadSuccess()
    {
        LOG.info("onPinSessionKeyLoadSuccess");
        LOG.info("isPinSessionKeyLoaded?  {}", configHelper.isPinSessionKeyLoaded());
        LOG.info("PIN SessionKey == {}", configHelper.getPinSessionKey());
    }

    @Override
    public void onPinSessionKeyLoadFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError)
    {
        LOG.error("onPinSessionKeyLoadFailure :: {}", ingenicoRbaWrapperError);
    }

    /**
     * Logs the state of both keys after a combined load, taken from the configuration helper.
     */
    @Override
    public void onSessionKeysLoadSuccess()
    {
        LOG.info("onSessionKeysLoadSuccess");
        LOG.info("isPinSessionKeyLoaded?  {}", configHelper.isPinSessionKeyLoaded());
        LOG.info("PIN SessionKey == {}", configHelper.getPinSessionKey());
        LOG.info("isMacSessionKeyLoaded?  {}", configHelper.isMacSessionKeyLoaded());
        LOG.info("MAC SessionKey == {}", configHelper.getMacSessionKey());
    }

    /**
     * Logs the error and then both keys' state, so the log shows what was loaded despite the
     * failure.
     */
    @Override
    public void onSessionKeysLoadFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError)
    {
        LOG.error("onSessionKeysLoadFailure :: {}", ingenicoRbaWrapperError);
        LOG.info("isPinSessionKeyLoaded?  {}", configHelper.isPinSessionKeyLoaded());
        LOG.info("PIN SessionKey == {}", configHelper.getPinSessionKey());
        LOG.info("isMacSessionKeyLoaded?  {}", configHelper.isMacSessionKeyLoaded());
        LOG.info("MAC SessionKey == {}", configHelper.getMacSessionKey());
    }

    /**
     * Outcomes of setting the daily reboot time are ignored.
     */
    @Override
    public void onSetDailyRebootTimeSuccess(boolean rebootingNow)
    {
        //ignore not used
    }

    @Override
    public void onSetDailyRebootTimeFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError)
    {
        //ignore not used
    }

}

/*
 * Deploys a package file to a device, reboots it, checks after reconnection that its custom
 * configuration version matches the expected constant, and then exits. A single-thread scheduler
 * polls findDevice every ten seconds until the wrapper reports a connection. The connection hook
 * shuts that scheduler down and uses deployState to tell the first connection, which starts the
 * deploy, from the one after the reboot, which runs the check. Both outcomes end the process
 * through System.exit.
 */
package com.fenterio.terminal.ingenico.demo;

import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.commerce.rbaconnector.ParamData;
import com.fenterio.terminal.ingenico.IngenicoDeployListener;
import com.fenterio.terminal.ingenico.IngenicoErrorResult;
import com.fenterio.terminal.ingenico.IngenicoFileWriteStatus;
import com.fenterio.terminal.ingenico.IngenicoRbaInitializationException;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.dto.IngenicoDeviceInformation;
import com.fenterio.terminal.ingenico.dto.IngenicoTerminalConfiguration;
import com.fenterio.terminal.ingenico.operation.RbaMessageDispatcher;
import com.fenterio.terminal.ingenico.tms.IngenicoDeployUtil;
import com.alnolix.rba_sdk.MESSAGE_ID;
import com.alnolix.rba_sdk.PARAMETER_ID;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.slf4j.LoggerFactory;

public class FirmwareDeployDemo extends DemoWrapperListener {

    /**
     * Compared with equals against the version read after the reboot. Any other value, including
     * null, is reported as an error.
     */
    private static final String EXPECTED_CONFIG_VERSION = "IPP320_FENTERIO_US_EMV_011";

    /**
     * Each scheduleReconnectPolling call replaces this with a new executor, and the hook shuts
     * down whichever one is current.
     */
    private ScheduledExecutorService reconnectScheduler = null;
    private DeployState deployState = DeployState.INITIAL;

    public static void main(String[] args) throws IngenicoRbaInitializationException {
        new FirmwareDeployDemo().startDemo();
    }

    private void startDemo() throws IngenicoRbaInitializationException {
        LOG = LoggerFactory.getLogger(FirmwareDeployDemo.class);

        IngenicoTerminalConfiguration tc = new IngenicoTerminalConfiguration(ECLLanguageCode.FRENCH, ECLLanguageCode.FRENCH,
                ECLCountryCode.CA, ECLCurrencyCode.CAD, null);
        initialize(tc);
        System.out.println("Waiting for Device to Connect... Please plug in device if need be.");
        // The first poll runs after seven seconds.
        scheduleReconnectPolling(7);

    }

    private void scheduleReconnectPolling(int reconnectionInitialDelay) {
        reconnectScheduler = Executors.newSingleThreadScheduledExecutor();
        // The ten-second delay counts from the end of one run to the start of the next.
        reconnectScheduler.scheduleWithFixedDelay(() -> {
            System.out.println("Task Run...");
            // Throwing stops further runs of this task once the device is connected
            if (wrapper.isDeviceConnected()) {
                throw new RuntimeException();
            }
            findDevice();
        }, reconnectionInitialDelay, 10, TimeUnit.SECONDS);
    }

    private void deployFirmware(File fileToDeploy, IngenicoDeployListener deployListener) {
        // The device-side name matches the local file name. true and null are passed as given, and
        // results arrive only through the listener.
        IngenicoDeployUtil.deployResourceFile(fileToDeploy, "TGZ030617.TGZ", true, null, deployListener);
    }

    @Override
    protected void onReaderConnected(IngenicoRbaWrapper theWrapper, IngenicoDeviceInformation deviceInformation) {
        // The inherited wrapper field, not theWrapper, is passed to the base hook. Polling then
        // stops, letting a running task finish but starting no new ones, before the state is
        // checked.
        super.onReaderConnected(wrapper, deviceInformation);
        reconnectScheduler.shutdown();
        if (deployState == DeployState.INITIAL) {
            String connectInfo = String.format("Device Connected - %s :: Serial Number %s", deviceInformation.getDeviceModel(),
                    deviceInformation.getSerialNumber());
            System.out.println(connectInfo);
            deployUpdateFile();
        } else if (deployState == DeployState.RECONNECT_AFTER_UPDATE_REBOOT) {
            String connectInfo = String.format("Device RE-connected After Update - %s :: Serial Number %s",
                    deviceInformation.getDeviceModel(), deviceInformation.getSerialNumber());
            System.out.println(connectInfo);
            verifyUpdateAndExit(theWrapper);
        }
    }

    private void deployUpdateFile() {
        File fileToDeploy = new File("./TGZ030617.TGZ");
        IngenicoDeployListener deployListener = new IngenicoDeployListener() {
            @Override
            public void onStatusUpdate(IngenicoFileWriteStatus status) {
            }

            @Override
            public void finishedWithError(IngenicoErrorResult error) {
                System.out.println("ERROR!!  Deploy failed.  Please rerun.  (" + error + ")");
                // A failed deploy ends the process with status 1, and the state stays INITIAL.
                System.exit(1);
            }

            @Override
            public void finishedSuccessfully() {
                rebootAfterDeploy();
            }
        };
        deployFirmware(fileToDeploy, deployListener);
    }

    private void rebootAfterDeploy() {
        // The state is set before the reboot so that the next connection hook takes the
        // verification branch. Polling then restarts with a 35-second first delay.
        deployState = DeployState.RECONNECT_AFTER_UPDATE_REBOOT;
        System.out.println("Deploy completed.  Waiting for pinpad to reboot...");
        wrapper.rebootDevice();
        scheduleReconnectPolling(35);
    }

    private void verifyUpdateAndExit(IngenicoRbaWrapper theWrapper) {
        String configurationVersion = configHelper.getCustomConfigurationVersion(theWrapper);
        if (EXPECTED_CONFIG_VERSION.equals(configurationVersion)) {
            System.out.println("SUCCESS!  You may now unplug the device...");
            String customMessage = "24.MSG.K3Z\u001cTPROMPTLINE1,You may disconnect me now : )";
            RbaMessageDispatcher.INSTANCE.sendStringMessage(theWrapper, customMessage, false);

            ArrayList<ParamData> parameters = new ArrayList<>();
            // Beep request with tone and time both set to 2, sent after the on-screen message.
            parameters.add(new ParamData(PARAMETER_ID.P51_REQ_TONE, "2", 0));
            parameters.add(new ParamData(PARAMETER_ID.P51_REQ_TIME, "2", 0));
            RbaMessageDispatcher.INSTANCE.sendMessage(theWrapper, MESSAGE_ID.M51_BEEP, parameters, null);
        } else {
            System.out.println("ERROR!!  Please rerun.  (Received incorrect version value: " + configurationVersion);
        }
        // Exits with status 0 whether or not the version matched, so a mismatch shows only in the
        // printed message.
        System.exit(0);
    }

    private enum DeployState {
        INITIAL, RECONNECT_AFTER_UPDATE_REBOOT;
    }
}

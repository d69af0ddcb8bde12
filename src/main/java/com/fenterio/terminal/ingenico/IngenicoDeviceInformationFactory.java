/*
 * Builds an IngenicoDeviceInformation by querying the terminal through the RBA SDK. An M07
 * unit-data request fills the version, model and hardware fields, and an M08 health request
 * follows only if the M07 request succeeds; the M08 request fills the counters, the device name
 * and the pen status. When both succeed, configuration values are fetched through
 * IngenicoConfigurationHelper and signature-capture support is derived from the device name and
 * pen status. The model is set twice, first from the M07 device field and then possibly from the
 * M08 device name on UPP firmware, so the version read must come first. Response fields are read
 * through one shared parameter reader right after each successful send.
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.commerce.datatype.ECLStringUtil;
import com.fenterio.commerce.rbaconnector.ParamData;
import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.fenterio.terminal.ingenico.dto.IngenicoDeviceInformation;
import com.fenterio.terminal.ingenico.operation.RbaMessageDispatcher;
import com.alnolix.rba_sdk.ERROR_ID;
import com.alnolix.rba_sdk.MESSAGE_ID;
import com.alnolix.rba_sdk.PARAMETER_ID;

import java.util.ArrayList;

public class IngenicoDeviceInformationFactory {
    public static final String UPP_VERSION_7_82_01 = "7.82.01-0053";
    /**
     * Matched as a prefix of the full dashed model string, not of the base name, to decide whether
     * the V4 suffix is appended.
     */
    protected static final String IPP320_MODEL = "ipp320-31t";
    protected static final String IPP320_SUFFIX = "V4";
    protected static final String LK2500_MODEL = "lk2500";
    protected static final String LK2500_SUFFIX = "V2";
    private static final String IMP657_MODEL = "imp657";
    private static final String ISMP4_MODEL = "iSMP4";
    private static final String IMP627_MODEL = "imp627";
    private static final String ISMP4N_MODEL = "iSMP4n";
    /**
     * Shared by both reads; each getParameter call follows the successful send of the message
     * whose fields it reads.
     */
    private final IngenicoParameterReader responseParams = new IngenicoParameterReader();

    /**
     * Reads the device information from the Ingenico unit.
     * <p/>
     * This runs the following commands
     * - Get Version info
     * - Get Health Status
     * - Get Custom Configuration version and branding
     * - Get Emv Contactless Pinless Debit Amount
     * - Get Terminal Capabilities
     * - Get List of Enabled Card Reader Input Modes
     *
     * @param theWrapper RBA Adapter
     * @return Returns the info of the device, or null if the health status could not be read
     */
    public IngenicoDeviceInformation getDeviceInformation(IngenicoRbaWrapper theWrapper,
                                                          boolean reconnectIfNeeded,
                                                          boolean versionInfoOnly) {
        // Callers asking only for version info get this object back even when the M07 read failed,
        // so it may be empty; the full path instead returns null if either read fails.
        IngenicoDeviceInformation deviceInformation = new IngenicoDeviceInformation();
        // Timeouts are applied to the SDK before the first message goes out, so both reads below
        // run under them.
        RbaOperation.setTimeouts(0, 2, 2);

        boolean retrievedVersionInfo = readVersionInfo(theWrapper, deviceInformation, reconnectIfNeeded);
        if (versionInfoOnly) {
            return deviceInformation;
        }

        // The health read is skipped when the version read failed, which leads to the null return
        // below.
        boolean retrievedHealth = false;
        if (retrievedVersionInfo) {
            retrievedHealth = readHealthStatus(theWrapper, deviceInformation);
        }

        if (retrievedHealth) {
            //Getting the RBA SDK version
            deviceInformation.setRbaSdkVersion(RbaOperation.getVersion());

            // Get the Fenterio Custom Configuration version and branding
            IngenicoConfigurationHelper ingenicoConfigurationHelper = IngenicoConfigurationHelper.getInstance();
            // These values are fetched only after both reads succeed, and each is stored as
            // returned, with no check here.
            deviceInformation.setFenterioConfigVersion(ingenicoConfigurationHelper.getCustomConfigurationVersion(theWrapper));
            deviceInformation.setFenterioConfigBranding(ingenicoConfigurationHelper.getCustomConfigurationBranding(theWrapper));

            // Get the Emv Contactless Pinless Debit Amount
            deviceInformation.setEmvClessPinlessDebitAmount(ingenicoConfigurationHelper.getEmvClessPinlessDebitAmount(theWrapper));

            // Get Terminal Capabilities
            deviceInformation.setTerminalCapabilitiesBaseline(ingenicoConfigurationHelper.getTerminalCapabilitiesBaseline(theWrapper, false));

            // Determine supported capabilities
            boolean isISC = false;
            boolean isPenUnsupported = false;

            // Determine list of supported reader input modes
            deviceInformation.setEnabledCardReaderInputModes(ingenicoConfigurationHelper.getEnabledCardReaderInputModes(theWrapper));

            if (deviceInformation.getDeviceName() != null && deviceInformation.getDeviceName().toUpperCase().contains("ISC")) {
                isISC = true;
            }
            if (deviceInformation.getPenStatus() != null && deviceInformation.getPenStatus().toUpperCase().contains("UNSUPPORTED")) {
                isPenUnsupported = true;
            }
            // Supported when the name contains ISC in any case, or when the pen status does not
            // contain UNSUPPORTED; a null pen status counts as supported. Example: name "iSC250"
            // with pen "Unsupported" gives true, while a name without ISC and pen "UNSUPPORTED"
            // gives false.
            deviceInformation.setSignatureCaptureSupported(isISC || !isPenUnsupported);
        } else {
            return null;
        }

        return deviceInformation;
    }


    /**
     * Send M07, GET UNIT DATA command/response to the Ingenico unit.
     *
     * @param theWrapper adapter for the ingenico sdk
     */
    private boolean readVersionInfo(IngenicoRbaWrapper theWrapper,
                                                 IngenicoDeviceInformation deviceInformation,
                                                 boolean reconnectIfNeeded) {
        boolean result = false;
        RbaOperation.setProcessMessageSyncMode();

        // Unlike the health read, this send may reconnect, but only when the caller asks for it.
        ERROR_ID unitDataErrorId = RbaMessageDispatcher.INSTANCE.sendMessageWithReconnect(theWrapper, MESSAGE_ID.M07_UNIT_DATA, null, null, reconnectIfNeeded);
        if (unitDataErrorId == ERROR_ID.RESULT_SUCCESS) {
            // Stored before applyDeviceModel runs, because that method reads the app version to
            // decide the LK2500 suffix.
            deviceInformation.setAppVersion(responseParams.getParameter(PARAMETER_ID.P07_RES_APPLICATION_VERSION));

            applyDeviceModel(deviceInformation, responseParams.getParameter(PARAMETER_ID.P07_RES_DEVICE));

            deviceInformation.setSerialNumber(responseParams.getParameter(PARAMETER_ID.P07_RES_UNIT_SERIAL_NUMBER));
            deviceInformation.setRamSize(responseParams.getParameter(PARAMETER_ID.P07_RES_RAM_SIZE));
            deviceInformation.setFlashSize(responseParams.getParameter(PARAMETER_ID.P07_RES_FLASH_SIZE));

            deviceInformation.setDigitizerVersion(responseParams.getParameter(PARAMETER_ID.P07_RES_DIGITIZER_VERSION));

            deviceInformation.setSecurityModuleVersion(responseParams.getParameter(PARAMETER_ID.P07_RES_SECURITY_MODULE_VERSION));
            deviceInformation.setOsVersion(responseParams.getParameter(PARAMETER_ID.P07_RES_OS_VERSION));
            deviceInformation.setEftlVersion(responseParams.getParameter(PARAMETER_ID.P07_RES_EFTL_VERSION));
            deviceInformation.setEftpVersion(responseParams.getParameter(PARAMETER_ID.P07_RES_EFTP_VERSION));
            deviceInformation.setPciVersion(responseParams.getParameter(PARAMETER_ID.P07_RES_PCI_VERSION));
            deviceInformation.setBatteryChargingState(responseParams.getParameter(PARAMETER_ID.P07_RES_MOB_DEV_BATTERY_CHRG_STAT));
            deviceInformation.setBatteryLevel(responseParams.getParameter(PARAMETER_ID.P07_RES_MOB_DEV_BATTERY_LEVEL));

            result = true;
        }

        return result;
    }

    /**
     * Splits the raw model at its first dash into a base name and a hardware config reference,
     * then normalizes the base; a null argument leaves the object untouched. Examples:
     * "iPP320-31T-01" gives "iPP320V4" and "31T-01"; "lk2500-11" with app version "7.90.00" gives
     * "lk2500V2" and "11"; "imp657-x" gives "iSMP4" and "x".
     */
    protected void applyDeviceModel(IngenicoDeviceInformation deviceInformation, String deviceModel) {
        if ((deviceInformation != null) && (deviceModel != null)) {
            //parse the device name and the hw version
            String baseDeviceModel;
            // Stays null when there is no dash, and is still written below, replacing any earlier
            // value.
            String hardwareConfigRef = null;

            int indexOfDash = deviceModel.indexOf('-');

            if (indexOfDash == -1) {
                baseDeviceModel = deviceModel;
            } else {
                //split the string based on the dash
                baseDeviceModel = deviceModel.substring(0, indexOfDash);

                // for legacy units, will include version in the model name
                if (deviceModel.toLowerCase().startsWith(IPP320_MODEL)) {
                    baseDeviceModel += IPP320_SUFFIX;
                }

                // Everything after the first dash, including any further dashes.
                hardwareConfigRef = deviceModel.substring(indexOfDash + 1);
            }

            // add the version suffix for lk2500 units running UPP firmware
            if (baseDeviceModel.toLowerCase().startsWith(LK2500_MODEL)) {
                if (isUppFirmware(deviceInformation.getAppVersion())) {
                    baseDeviceModel += LK2500_SUFFIX;
                }
            }
            // convert imp657 to iSMP4
            else if (baseDeviceModel.toLowerCase().startsWith(IMP657_MODEL)) {
                baseDeviceModel = ISMP4_MODEL;
            }
            // convert imp627 to iSMP4n
            else if (baseDeviceModel.toLowerCase().startsWith(IMP627_MODEL)) {
                baseDeviceModel = ISMP4N_MODEL;
            }

            deviceInformation.setDeviceModel(baseDeviceModel);
            deviceInformation.setHardwareConfigReference(hardwareConfigRef);
        }
    }

    /**
     * Send M08, GET HEALTH STATS command/response to the Ingenico unit.
     *
     * @param theWrapper adapter for the ingenico sdk
     */
    private boolean readHealthStatus(IngenicoRbaWrapper theWrapper, IngenicoDeviceInformation deviceInfo) {

        boolean result = false;

        RbaOperation.setProcessMessageSyncMode();

        //Set the request type STANDARD for 0 request type
        ArrayList<ParamData> parameters = new ArrayList<>();
        ParamData paramDataThis = new ParamData(PARAMETER_ID.P08_REQ_REQUEST_TYPE, "0", 0);
        parameters.add(paramDataThis);

        // Sent without the reconnect option that the version read offers.
        ERROR_ID healthDataErrorId = RbaMessageDispatcher.INSTANCE.sendMessage(theWrapper, MESSAGE_ID.M08_HEALTH_STAT, parameters, null);
        if (healthDataErrorId == ERROR_ID.RESULT_SUCCESS) {
            deviceInfo.setDeviceName(responseParams.getParameter(PARAMETER_ID.P08_RES_DEVICE_NAME));

            deviceInfo.setTdaVersion(responseParams.getParameter(PARAMETER_ID.P08_RES_TDA_VERSION));

            deviceInfo.setManufactureDate(responseParams.getParameter(PARAMETER_ID.P08_RES_MANUFACTURE_DATE));
            deviceInfo.setCpemType(responseParams.getParameter(PARAMETER_ID.P08_RES_CPEM_TYPE));
            deviceInfo.setPenStatus(responseParams.getParameter(PARAMETER_ID.P08_RES_PEN_STATUS));

            deviceInfo.setPaymentAppName(responseParams.getParameter(PARAMETER_ID.P08_RES_APP_NAME));
            deviceInfo.setPaymentAppVersion(responseParams.getParameter(PARAMETER_ID.P08_RES_APP_VERSION));

            deviceInfo.setSecurityLibVersion(responseParams.getParameter(PARAMETER_ID.P08_RES_SECURITY_LIB_VERSION));
            deviceInfo.setManufactureId(responseParams.getParameter(PARAMETER_ID.P08_RES_MANUFACTURE_ID));
            deviceInfo.setDigitizerVersion(responseParams.getParameter(PARAMETER_ID.P08_RES_DIGITIZER_VERSION));
            deviceInfo.setManufactureSerialNumber(responseParams.getParameter(PARAMETER_ID.P08_RES_MANUFACTURING_SERIAL_NUMBER));

            responseParams.getParameter(PARAMETER_ID.P08_RES_S2_MSR_ENABLED);
            responseParams.getParameter(PARAMETER_ID.P08_RES_S2_SMART_ENABLED);
            responseParams.getParameter(PARAMETER_ID.P08_RES_S2_BARCODE_ENABLED);
            responseParams.getParameter(PARAMETER_ID.P08_RES_S2_BLUETOOTH_SEARCHING);
            responseParams.getParameter(PARAMETER_ID.P08_RES_S2_BLUETOOTH_CONNECTED);
            responseParams.getParameter(PARAMETER_ID.P08_RES_S2_DISPLAY_LIGHT_ENABLED);

            deviceInfo.setCountMsrSwipes(responseParams.getParameter(PARAMETER_ID.P08_RES_COUNT_MSR_SWIPES));
            deviceInfo.setCountBadTrack1Reads(responseParams.getParameter(PARAMETER_ID.P08_RES_COUNT_BAD_TRACK1_READS));
            deviceInfo.setCountBadTrack2Reads(responseParams.getParameter(PARAMETER_ID.P08_RES_COUNT_BAD_TRACK2_READS));
            deviceInfo.setCountBadTrack3Reads(responseParams.getParameter(PARAMETER_ID.P08_RES_COUNT_BAD_TRACK3_READS));
            deviceInfo.setCountSignatures(responseParams.getParameter(PARAMETER_ID.P08_RES_COUNT_SIGNATURES));
            deviceInfo.setCountReboots(responseParams.getParameter(PARAMETER_ID.P08_RES_COUNT_REBOOT));

            // Runs last so that, on UPP firmware, the device name can replace the model set from
            // the M07 device field.
            applyDeviceNameAsModel(deviceInfo);

            result = true;
        }

        return result;
    }

    /**
     * Replaces the model with the trimmed device name, but only for devices where isUppDevice is
     * true and whose app version passes isUppFirmware; a missing name returns before anything
     * changes. Example: name " lk2500 " on firmware "7.82.01-0053" becomes "lk2500V2".
     */
    private void applyDeviceNameAsModel(IngenicoDeviceInformation deviceInformation) {
        //first get device name
        String deviceModel = deviceInformation.getDeviceName();

        if (ECLStringUtil.isNullOrEmpty(deviceModel, true)) {
            return;
        }

        // UPP devices running firmware 7.82.01 or higher use the device name as model
        if (deviceInformation.isUppDevice() && isUppFirmware(deviceInformation.getAppVersion())) {
            deviceModel = deviceModel.trim();

            // lk2500 units get the version suffix in the model name
            if (deviceModel.toLowerCase().startsWith(LK2500_MODEL)) {
                deviceModel += LK2500_SUFFIX;
            }

            deviceInformation.setDeviceModel(deviceModel);
        }
    }

    /**
     * Trims the version, then compares it with UPP_VERSION_7_82_01 as text, character by character
     * and ignoring case. For example, "7.82.01-0053" and "7.90.00" pass, "7.81.99" fails, and a
     * null or empty version gives false.
     */
    private boolean isUppFirmware(String firmwareVersion) {
        if (!ECLStringUtil.isNullOrEmpty(firmwareVersion, true)) {
            if (firmwareVersion.trim().compareToIgnoreCase(UPP_VERSION_7_82_01) >= 0) {
                return true;
            }
        }

        return false;
    }
}

/*
 * Reads and writes device configuration parameters for a card reader through RBA messages, keeps a
 * cached terminal configuration and deploys configuration bundles from classpath resources. Each
 * parameter access goes through the shared RbaMessageDispatcher: an M60 write or an M61 read is
 * sent, then the status is read back from RbaOperation's response parameters. Because of this,
 * every send must be followed by its own status read before the next message goes out. Bundle
 * deployment has a fixed order: files from the manifest are copied to temp files and sent to the
 * device, then the manifest's parameters are written, and the device is sent offline last. The
 * same singleton also holds the PIN and MAC session keys behind two separate locks, and forwards
 * key-load callbacks to the caller's listener and to registered internal listeners.
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.commerce.datatype.ECLCardBrand;
import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.commerce.datatype.ECLTriState;
import com.fenterio.commerce.datatype.EmvTerminalCardInputCapabilityType;
import com.fenterio.commerce.datatype.EmvTerminalCvmCapabilityType;
import com.fenterio.commerce.datatype.debit.ECLDebitNetworkChoice;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.commerce.rbaconnector.ParamData;
import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.fenterio.terminal.ingenico.dto.IngenicoDeviceInformation;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvTerminalCapabilities;
import com.fenterio.terminal.ingenico.dto.IngenicoMacSessionKeyLoadRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoPinSessionKeyLoadRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoSessionKeysLoadRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoTerminalConfiguration;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.operation.RbaMessageDispatcher;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoMacSessionKeyLoadOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoPinSessionKeyLoadOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoSessionKeysLoadOperationListener;
import com.fenterio.terminal.ingenico.tms.IngenicoActivateFileListener;
import com.fenterio.terminal.ingenico.tms.IngenicoDeployUtil;
import com.fenterio.terminal.ingenico.tms.PBTConfiguration;
import com.fenterio.terminal.ingenico.util.ConfigurationBundleManifest;
import com.fenterio.terminal.ingenico.util.DateTimeUtil;
import com.fenterio.terminal.ingenico.util.EmvCapabilityParser;
import com.fenterio.terminal.ingenico.util.FileUtil;
import com.fenterio.terminal.ingenico.util.IngenicoConfigurationParameter;
import com.fenterio.terminal.ingenico.util.IngenicoSupportedLanguages;
import com.fenterio.terminal.ingenico.util.StringUtil2;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alnolix.rba_sdk.ERROR_ID;
import com.alnolix.rba_sdk.MESSAGE_ID;
import com.alnolix.rba_sdk.PARAMETER_ID;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton helper. All callers share the cached terminal configuration, card reader model and
 * session-key state, so a change made by one caller is seen by every other.
 */
public class IngenicoConfigurationHelper {

    /**
     * Lower-case model names. The model checks at the end of the class compare against these
     * ignoring case.
     */
    private final static String ISC250_MODEL = "isc250";
    private final static String L5000_MODEL = "l5000";
    private final static String IUC285_MODEL = "iuc285";
    private final static Logger LOGGER = LoggerFactory.getLogger(IngenicoConfigurationHelper.class);
    private static final CommerceLogger COMMERCE_LOGGER = CommerceLogger.getLogger(LOGGER);
    /**
     * Created eagerly when the class loads. Together with the private constructor, it is the only
     * instance.
     */
    private static final IngenicoConfigurationHelper INSTANCE = new IngenicoConfigurationHelper();
    /**
     * Limit for PBT file contents, compared against the String length of the generated text, not
     * against an encoded byte count.
     */
    private static final int MAX_PBT_FILE_SIZE = 4096;
    /**
     * Lower-cased text before the first underscore of a manifest version, set by
     * prepareForFirmwareUpdate or setCardReaderModel. While it is null, every model check returns
     * false and bundle paths are built with "null" as the model.
     */
    private String cardReaderModel;
    /**
     * Cache for the EMV key date, capabilities baseline, languages, reboot time and clock offset.
     * loadTerminalConfiguration replaces it, and the write helpers update it alongside the device.
     */
    private IngenicoTerminalConfiguration terminalConfiguration = new IngenicoTerminalConfiguration();
    /**
     * Kept apart from the device-derived configuration. It is only stored and returned, never
     * merged into terminalConfiguration.
     */
    private IngenicoTerminalConfiguration serverTerminalConfiguration = null;
    
    /**
     * Notified only when a bundle file deploy reports an error, just before the deploy listener
     * throws.
     */
    private IngenicoRbaWrapperUpdateListener ingenicoRbaWrapperUpdateListener;
    /**
     * Each loaded flag is set and cleared together with its key, under that key's lock.
     */
    private boolean pinSessionKeyLoaded = false;
    private boolean macSessionKeyLoaded = false;
    
    private String pinSessionKey = null;
    private String macSessionKey = null;
    
    /**
     * Separate locks, so PIN and MAC state can be read or updated independently. A pair of reads
     * across both keys is therefore not atomic.
     */
    private final Object pinSessionKeyLock = new Object();
    private final Object macSessionKeyLock = new Object();
    
    /**
     * Guarded by synchronizing on the list itself. The loadSessionKeys callbacks iterate over a
     * copy, so a listener may add or remove itself during a notification.
     */
    private final List<IngenicoSessionKeysLoadOperationListener> internalSessionKeysListeners = new ArrayList<>();
    
    private IngenicoConfigurationHelper() {}
    
    public static IngenicoConfigurationHelper getInstance() {
        return INSTANCE;
    }
    
    /**
     * Sets the {@link IngenicoTerminalConfiguration} that this helper will use as the baseline.
     * <p>
     * The {@link #applyBaselineBundle(IngenicoRbaWrapper, ConfigurationBundleManifest, boolean)} operation 
     * uses the country code of this configuration to select the files to deploy.
     */
    public void setTerminalConfiguration(IngenicoTerminalConfiguration terminalConfiguration) {
        // Stores a new instance built from the argument instead of the caller's reference.
        // Afterwards, only this helper's methods change the cached configuration.
        this.terminalConfiguration = new IngenicoTerminalConfiguration(terminalConfiguration);
    }
    
    /**
     * Stores a copy of the {@link IngenicoTerminalConfiguration} received from the server; null clears it.
     * <p>
     * Use {@link #getServerTerminalConfiguration()} to read it back.
     */
    public void setTerminalConfigurationFromServer(IngenicoTerminalConfiguration terminalConfiguration) {
        // A null argument clears the server configuration rather than keeping the previous one.
        if (terminalConfiguration != null) {
        	this.serverTerminalConfiguration = new IngenicoTerminalConfiguration(terminalConfiguration);;
        } else {
        	this.serverTerminalConfiguration = null;
        }
    }

    /**
     * Writes a single group/index/data triple. It always sends an offline message first. The M60
     * status is only logged and not returned, so callers cannot tell whether the write was
     * accepted.
     */
    private void writeConfigurationParameter(IngenicoRbaWrapper theWrapper, String group, String index, String data, boolean persist) {
        // Set to OFFLINE
        RbaMessageDispatcher.INSTANCE.sendMessage(theWrapper, MESSAGE_ID.M00_OFFLINE, null, null);
        
        // Configuration Write
        ArrayList<ParamData> parameters = new ArrayList<>();
        // The three ParamData entries must go in group, index, data order with 0 as the third
        // argument, which matches the first entry of the batched form below.
        parameters.add(new ParamData(PARAMETER_ID.P60_REQ_GROUP_NUM, group, 0));
        parameters.add(new ParamData(PARAMETER_ID.P60_REQ_INDEX_NUM, index, 0));
        parameters.add(new ParamData(PARAMETER_ID.P60_REQ_DATA_CONFIG_PARAM, data, 0));
        ERROR_ID result = RbaMessageDispatcher.INSTANCE.sendMessage(theWrapper, MESSAGE_ID.M60_CONFIGURATION_WRITE, parameters, null);
        COMMERCE_LOGGER.debug("[INGENICO] writeConfigurationParameter :: M60_CONFIGURATION_WRITE result = " + result);
        // Check Result
        String status60 = RbaOperation.getStringParam(PARAMETER_ID.P60_RES_STATUS);
        COMMERCE_LOGGER.debug("[INGENICO] writeConfigurationParameter :: group = " + group + " ... index = " + index + " ... data = " + data + " -> Status = " + status60);
        
        // When persist is true, a second offline message follows the write. applyManifest passes
        // false here and sends one offline message at the very end instead.
        if(persist) {
	        // Set to OFFLINE
	        sendOfflineMessage(theWrapper);
        }
    }
    
    /**
     * Sends every parameter in one M60 message and maps the single reply status to an error value.
     * A null or empty list sends no write and returns Success, although the leading offline
     * message is still sent if requested.
     */
    public IngenicoRbaWrapperError.WriteConfigurationParameterError writeConfigurationParameters(IngenicoRbaWrapper theWrapper, boolean sendOfflineMessageFirst, List<IngenicoConfigurationParameter> configurationParameters, boolean persist) {
        if (sendOfflineMessageFirst) {
            // Set to OFFLINE
            RbaMessageDispatcher.INSTANCE.sendMessage(theWrapper, MESSAGE_ID.M00_OFFLINE, null, null);
        }
        
        int resultCode;
        // Starts as Success, so the empty-list case below returns success without contacting the
        // device for a write.
        IngenicoRbaWrapperError.WriteConfigurationParameterError ret = IngenicoRbaWrapperError.WriteConfigurationParameterError.Success;
        
        if (configurationParameters != null && !configurationParameters.isEmpty()) {
            // Configuration Write
            ListIterator<IngenicoConfigurationParameter> listIterator = configurationParameters.listIterator();
            // The first triple is added with 0 as the third ParamData argument. Every later triple
            // uses 2.
            IngenicoConfigurationParameter configurationParameter = listIterator.next();
            ArrayList<ParamData> parameters = new ArrayList<>();
            parameters.add(new ParamData(PARAMETER_ID.P60_REQ_GROUP_NUM, configurationParameter.getGroup(), 0));
            parameters.add(new ParamData(PARAMETER_ID.P60_REQ_INDEX_NUM, configurationParameter.getIndex(), 0));
            parameters.add(new ParamData(PARAMETER_ID.P60_REQ_DATA_CONFIG_PARAM, configurationParameter.getData(), 0));
            // For example, three parameters give nine ParamData entries: three with 0 followed by
            // six with 2.
            while (listIterator.hasNext()) {
                configurationParameter = listIterator.next();
                parameters.add(new ParamData(PARAMETER_ID.P60_REQ_GROUP_NUM, configurationParameter.getGroup(), 2));
                parameters.add(new ParamData(PARAMETER_ID.P60_REQ_INDEX_NUM, configurationParameter.getIndex(), 2));
                parameters.add(new ParamData(PARAMETER_ID.P60_REQ_DATA_CONFIG_PARAM, configurationParameter.getData(), 2));
            }
            ERROR_ID result = RbaMessageDispatcher.INSTANCE.sendMessage(theWrapper, MESSAGE_ID.M60_CONFIGURATION_WRITE, parameters, null);
            COMMERCE_LOGGER.debug("[INGENICO] writeConfigurationParameter :: M60_CONFIGURATION_WRITE result = " + result);
            // Check Result
            String status60 = RbaOperation.getStringParam(PARAMETER_ID.P60_RES_STATUS);
            COMMERCE_LOGGER.debug("[INGENICO] writeConfigurationParameters :: Status = " + status60);
            
            // Maps the single-digit form of a status to an even code and the two-digit form to the
            // following odd code. For example, "3" gives 4 and "03" gives 5. Any other text,
            // including an empty string, gives -1.
            switch (status60) {
            case "1":
                resultCode = 0;
                break;
            case "2":
                resultCode = 2;
                break;
            case "3":
                resultCode = 4;
                break;
            case "4":
                resultCode = 6;
                break;
            case "5":
                resultCode = 8;
                break;
            case "01":
                resultCode = 1;
                break;
            case "02":
                resultCode = 3;
                break;
            case "03":
                resultCode = 5;
                break;
            case "04":
                resultCode = 7;
                break;
            case "05":
                resultCode = 9;
                break;
            default:
                resultCode = -1;
            }
            
            // Each even/odd pair collapses to one result. For example, "02" becomes 3, which is
            // Success, and "4" becomes 6, which is OneOrMoreParamsWasNotUpdated. "1", "01" and
            // unmapped statuses all give UnknownError.
            switch (resultCode) {
            case 0:
            case 1:
                COMMERCE_LOGGER.debug("[INGENICO] writeConfigurationParameters - FAIL, unknown error");
                ret = IngenicoRbaWrapperError.WriteConfigurationParameterError.UnknownError;
                break;
            case 2:
            case 3:
                COMMERCE_LOGGER.debug("[INGENICO] writeConfigurationParameters - SUCCESS");
                ret = IngenicoRbaWrapperError.WriteConfigurationParameterError.Success;
                break;
            case 4:
            case 5:
                COMMERCE_LOGGER.debug("[INGENICO] writeConfigurationParameters - FAIL, one or more params has invalid Id");
                ret = IngenicoRbaWrapperError.WriteConfigurationParameterError.OneOrMoreParamsHasInvalidId;
                break;
            case 6:
            case 7:
                COMMERCE_LOGGER.debug("[INGENICO] writeConfigurationParameters - FAIL, one or more params was not updated");
                ret = IngenicoRbaWrapperError.WriteConfigurationParameterError.OneOrMoreParamsWasNotUpdated;
                break;
            case 8:
            case 9:
                COMMERCE_LOGGER.debug("[INGENICO] writeConfigurationParameters - FAIL, message rejected, can't be executed");
                ret = IngenicoRbaWrapperError.WriteConfigurationParameterError.CanNotBeExecuted;
                break;
            default:
                COMMERCE_LOGGER.debug("[INGENICO] writeConfigurationParameters - FAIL, unknown status response");
                ret = IngenicoRbaWrapperError.WriteConfigurationParameterError.UnknownError;
            }
            
            // Only reached when the list was non-empty. An empty list never triggers the persist
            // offline message.
            if (persist) {
                // Set to OFFLINE
                sendOfflineMessage(theWrapper);
            }
        }
        
        return ret;
    }
    
    /**
     * Sends an M61 read for one group/index pair. It returns the data only when the reply status
     * is "2", and null for any other status. The echoed group and index are logged only and are
     * not compared with the ones requested.
     */
    public String readConfigurationParameter(IngenicoRbaWrapper theWrapper, String group, String index) {
        String readData = null;
        // Configuration Read
        ArrayList<ParamData> parameters = new ArrayList<>();
        parameters.add(new ParamData(PARAMETER_ID.P61_REQ_GROUP_NUM, group, 0));
        parameters.add(new ParamData(PARAMETER_ID.P61_REQ_INDEX_NUM, index, 0));
        RbaMessageDispatcher.INSTANCE.sendMessage(theWrapper, MESSAGE_ID.M61_CONFIGURATION_READ, parameters, null);
        // Check Result
        String status61 = RbaOperation.getStringParam(PARAMETER_ID.P61_RES_STATUS);
        // Any status other than "2" leaves readData null, so a failed read and a missing value
        // look the same to callers.
        if (status61.equals("2")) {
            String readGroup = RbaOperation.getStringParam(PARAMETER_ID.P61_RES_GROUP_NUM);
            String readIndex = RbaOperation.getStringParam(PARAMETER_ID.P61_RES_INDEX_NUM);
            readData = RbaOperation.getStringParam(PARAMETER_ID.P61_RES_DATA_CONFIG_PARAMETER);
            COMMERCE_LOGGER.debug("[INGENICO] readConfigurationParameter :: group = " + readGroup + " ... index = " + readIndex + " ... data = " + readData);
        }
        return readData;
    }
    
    /**
     * Retrieves the current custom configuration version from the Ingenico device.
     * @return the current version in use by the Ingenico device, or null if none.
     */
    public String getCustomConfigurationVersion(IngenicoRbaWrapper theWrapper) {
        // Group 14, index 1 holds the version text that applyManifest writes from the manifest.
        // Null, empty or whitespace-only values are reported as null.
        String configVersion = readConfigurationParameter(theWrapper, "14", "1");
        if(configVersion == null || configVersion.trim().isEmpty())
            return null;
        return configVersion;
    }

    /**
     * Counterpart of getCustomConfigurationVersion. It is private because it is only written as
     * part of applying a manifest.
     */
    private void writeCustomConfigurationVersion(IngenicoRbaWrapper theWrapper, String version, boolean persist) {
        writeConfigurationParameter(theWrapper, "14", "1", version, persist);
    }

    private void writeCustomConfigurationBranding(IngenicoRbaWrapper theWrapper, String branding, boolean persist) {
        writeConfigurationParameter(theWrapper, "14", "3", branding, persist);
    }

    /**
     * Reads the branding slot that applyManifest fills from the manifest. Whitespace-only values
     * count as absent and give null.
     */
    public String getCustomConfigurationBranding(IngenicoRbaWrapper theWrapper) {
        String branding = readConfigurationParameter(theWrapper, "14", "3");
        if (branding == null || branding.trim().isEmpty())
            return null;
        return branding;
    }
    
    /**
     * applyManifest writes a single space here, which this getter reports as null because of the
     * trim check.
     */
    public String getEmvClessPinlessDebitAmount(IngenicoRbaWrapper theWrapper) {
        String emvClessPinlessDebitAmount = readConfigurationParameter(theWrapper, "14", "7");
        if(emvClessPinlessDebitAmount == null || emvClessPinlessDebitAmount.trim().isEmpty())
            return null;
        return emvClessPinlessDebitAmount;
    }

    public void setEmvClessPinlessDebitAmount(IngenicoRbaWrapper theWrapper, String emvClessPinlessDebitAmount, boolean persist) {
        writeConfigurationParameter(theWrapper, "14", "7", emvClessPinlessDebitAmount, persist);
    }
    
    /**
     * Uses the cached value when there is one. loadTerminalConfiguration is the caller that forces
     * a device read.
     */
    public String getEmvKeyDate(IngenicoRbaWrapper theWrapper) {
        return fetchEmvKeyDate(theWrapper, false);
    }

    /**
     * Reads group 14, index 2 from the device when forced or when nothing is cached, and stores
     * whatever was read, including null, in the cache. A cached whitespace-only value is returned
     * as null without a new device read. A cached null causes a fresh read on the next call.
     */
    private String fetchEmvKeyDate(IngenicoRbaWrapper theWrapper, boolean forceRetrieveFromDevice) {
        String emvKeyDate;
        if (forceRetrieveFromDevice || terminalConfiguration == null || terminalConfiguration.getEmvKeyDate() == null) {
            if (forceRetrieveFromDevice) {
                COMMERCE_LOGGER.warn("emvKeyDate forced to be refreshed from device");
            } else {
                COMMERCE_LOGGER.warn("Don't have the emvKeyDate yet, fetching it from device");
            }
            emvKeyDate = readConfigurationParameter(theWrapper, "14", "2");
            if (terminalConfiguration != null) {
                terminalConfiguration.setEmvKeyDate(emvKeyDate);
            }
        } else {
            emvKeyDate = terminalConfiguration.getEmvKeyDate();
            COMMERCE_LOGGER.debug("returning cached emvKeyDate - " + emvKeyDate);
        }

        if (emvKeyDate == null || emvKeyDate.trim().isEmpty()) {
            return null;
        }
        return emvKeyDate;
    }
    
	/**
	 * The cache is updated before the device write, and the write's status is not checked. After
	 * this call, the cache holds the requested value whatever the device answered.
	 */
	public void setEmvKeyDate(IngenicoRbaWrapper theWrapper, String emvKeyDate, boolean persist) {
		if (terminalConfiguration != null) {
			terminalConfiguration.setEmvKeyDate(emvKeyDate);
		}
	    writeConfigurationParameter(theWrapper, "14", "2", emvKeyDate, persist);
	}
	
	
	/**
	 * Retrieve the Ingenico Terminal Capabilities bit mask values from the device. 
	 * If <code>forceRetrieveFromDevice</code> is true, then even if we have a cached value, read from the device.
	 * @param theWrapper Rba wrappers
	 * @param forceRetrieveFromDevice True to read from the device
	 * @return A {@link IngenicoEmvTerminalCapabilities}
	 */
	public IngenicoEmvTerminalCapabilities getTerminalCapabilitiesBaseline(IngenicoRbaWrapper theWrapper, boolean forceRetrieveFromDevice) {
		// Uses the same cache-or-device pattern as the EMV key date. A forced read replaces the
		// cached baseline with whatever the parser returns for the group 14, index 6 hex text.
		IngenicoEmvTerminalCapabilities terminalCapabilitiesBaseline;
		if (forceRetrieveFromDevice || terminalConfiguration == null || terminalConfiguration.getTerminalCapabilitiesBaseline() == null) {
			String hexString = readConfigurationParameter(theWrapper, "14", "6");
			terminalCapabilitiesBaseline = EmvCapabilityParser.parseTerminalCapabilities(hexString);
			
			if (terminalConfiguration != null) {
				terminalConfiguration.setTerminalCapabilitiesBaseline(terminalCapabilitiesBaseline);
			}
		} else {
			terminalCapabilitiesBaseline = terminalConfiguration.getTerminalCapabilitiesBaseline();
			COMMERCE_LOGGER.debug("[INGENICO] getTerminalCapabilitiesBaseline :: Returning cached terminalCapabilitiesBaseline - " + EmvCapabilityParser.toHexString(terminalCapabilitiesBaseline));
		}
		return terminalCapabilitiesBaseline;
	}

	/**
	 * The cache holds the parsed form, while the device receives the hex text unchanged. Both come
	 * from the same string, so they stay in step.
	 */
	private void writeTerminalCapabilitiesBaseline(IngenicoRbaWrapper theWrapper, String terminalCapabilitiesBaselineAsHexString, boolean persist) {
		if (terminalConfiguration != null) {
			IngenicoEmvTerminalCapabilities terminalCapabilitiesBaseline = EmvCapabilityParser.parseTerminalCapabilities(terminalCapabilitiesBaselineAsHexString);
			terminalConfiguration.setTerminalCapabilitiesBaseline(terminalCapabilitiesBaseline);
		}
		
		writeConfigurationParameter(theWrapper, "14", "6", terminalCapabilitiesBaselineAsHexString, persist);
	}
    
    /**
     * Combines reader settings with the EMV capability baseline. When nothing is cached, this can
     * mean up to three parameter reads plus one capabilities read. For example, a group 8, index 1
     * value of "9" enables MSD proximity, chip proximity and MOBILE. A value of "1" enables only
     * MSD proximity and MOBILE.
     */
    public EnumSet<IngenicoCardReaderMode> getEnabledCardReaderInputModes(IngenicoRbaWrapper theWrapper) {
        final EnumSet<IngenicoCardReaderMode> supportedCardReaderModes = EnumSet.noneOf(IngenicoCardReaderMode.class);
        // Check if proximity is enabled so we can add IngenicoCardReaderMode.MOBILE
        boolean isDeviceInputConfiguredForMsdProximity = isCardReaderModeEnabled(theWrapper, IngenicoCardReaderMode.MSD_PROXIMITY);
        boolean isDeviceInputConfiguredForChipProximity = isCardReaderModeEnabled(theWrapper, IngenicoCardReaderMode.CHIP_PROXIMITY);
        boolean isDeviceInputConfiguredForChipContact = isCardReaderModeEnabled(theWrapper, IngenicoCardReaderMode.CHIP_CONTACT);
        if (isDeviceInputConfiguredForMsdProximity) {
            supportedCardReaderModes.add(IngenicoCardReaderMode.MSD_PROXIMITY);
        }
        if (isDeviceInputConfiguredForChipProximity) {
            supportedCardReaderModes.add(IngenicoCardReaderMode.CHIP_PROXIMITY);
        }
        // MOBILE has no setting of its own. It is added whenever either proximity mode is on.
        if (isDeviceInputConfiguredForMsdProximity || isDeviceInputConfiguredForChipProximity ) {
            supportedCardReaderModes.add(IngenicoCardReaderMode.MOBILE);
        }
        // Check Terminal Capabilities to see what is supported
        IngenicoEmvTerminalCapabilities terminalCapabilitiesBaseline = getTerminalCapabilitiesBaseline(theWrapper, false);
        if (terminalCapabilitiesBaseline != null) {
            Set<EmvTerminalCardInputCapabilityType> terminalInputCapabilities = terminalCapabilitiesBaseline.getCardInputCapabilities();
            // Loop through and check manual entry, MSR and ICC.
            for (EmvTerminalCardInputCapabilityType terminalInputCapability : terminalInputCapabilities) {
                switch (terminalInputCapability) {
                case MANUAL:
                    supportedCardReaderModes.add(IngenicoCardReaderMode.MANUAL_ENTRY);
                    break;
                case MSR:
                    supportedCardReaderModes.add(IngenicoCardReaderMode.SWIPE);
                    break;
                // Contact chip needs both the CHIP capability and the separate group 19 enable
                // flag. The capability alone adds nothing.
                case CHIP:
                    if (isDeviceInputConfiguredForChipContact) {
                        supportedCardReaderModes.add(IngenicoCardReaderMode.CHIP_CONTACT);
                    }
                    break;
                default:
                    break;
                }
            }
        } else {
            // Default manual, swipe, chip
            supportedCardReaderModes.add(IngenicoCardReaderMode.MANUAL_ENTRY);
            supportedCardReaderModes.add(IngenicoCardReaderMode.SWIPE);
            if (isDeviceInputConfiguredForChipContact) {
                supportedCardReaderModes.add(IngenicoCardReaderMode.CHIP_CONTACT);
            }
        }
        
        return supportedCardReaderModes;
    }
	
	/**
	 * Checks the modes cached in the device information first and reads the device only on a miss.
	 * The cache is rebuilt on every call, so nothing read from the device here is kept.
	 */
	private boolean isCardReaderModeEnabled(IngenicoRbaWrapper theWrapper, IngenicoCardReaderMode cardReaderMode) {
        boolean isEnabled = false;
        String value;
        final EnumSet<IngenicoCardReaderMode> cachedEnabledConfiguredCardReaderInputModes = EnumSet.noneOf(IngenicoCardReaderMode.class);
        
        IngenicoDeviceInformation deviceInformation = IngenicoDeviceState.getInstance().getDeviceInformation();
        if (deviceInformation != null) {
            cachedEnabledConfiguredCardReaderInputModes.addAll(deviceInformation.getEnabledCardReaderInputModes());
        }
        
        switch (cardReaderMode) {
        case MSD_PROXIMITY:
            if (cachedEnabledConfiguredCardReaderInputModes.contains(IngenicoCardReaderMode.MSD_PROXIMITY)) {
                isEnabled = true;
            } else {
                value = readConfigurationParameter(theWrapper, "8", "1");
                // Any non-null value other than "0" counts as enabled for MSD proximity. A failed
                // read, which gives null, counts as disabled.
                if (value != null && !"0".equals(value)) {
                    isEnabled = true;
                }
            }
            break;
        case CHIP_PROXIMITY:
            if (cachedEnabledConfiguredCardReaderInputModes.contains(IngenicoCardReaderMode.CHIP_PROXIMITY)) {
                isEnabled = true;
            } else {
                value = readConfigurationParameter(theWrapper, "8", "1");
                // Chip proximity needs exactly "9" in the same slot that MSD proximity checks. So
                // "9" turns on both modes.
                if ("9".equals(value)) {
                    isEnabled = true;
                }
            }
            break;
        case CHIP_CONTACT:
            if (cachedEnabledConfiguredCardReaderInputModes.contains(IngenicoCardReaderMode.CHIP_CONTACT)) {
                isEnabled = true;
            } else {
                value = readConfigurationParameter(theWrapper, "19", "1");
                if ("1".equals(value)) {
                    isEnabled = true;
                }
            }
            break;
        default:
            break;
        }
        
        return isEnabled;
    }

	/**
	 * Loads manifest.json for the current cardReaderModel and cached country code. Read or JSON
	 * errors, which Jackson reports as IOException, become a ConfigurationUpdateFailed wrapper
	 * exception. A missing resource fails earlier with ModelNotSupported.
	 */
	public ConfigurationBundleManifest getCardReaderBundleManifest() {
		ObjectMapper mapper = new ObjectMapper();
		try (InputStream manifestResourceStream = getManifestInputStream(cardReaderModel, getTerminalCountryCode())){
			return mapper.readValue(manifestResourceStream, ConfigurationBundleManifest.class);
		} catch (IOException e) {
			throw new IngenicoRbaWrapperException("problem reading bundle manifest: " + e, IngenicoRbaWrapperError.ConfigurationUpdateError.ConfigurationUpdateFailed);
		} 
	}

    /**
     * Deploys the files listed in the manifest, writes its configuration parameters to the device
     * and finally sends the device offline.
     */
    public void applyBaselineBundle(IngenicoRbaWrapper theWrapper, ConfigurationBundleManifest manifest, boolean firmwareJustUpdated) {
    	// Files are deployed before any parameter is written. A deploy failure throws here and
    	// leaves the device parameters untouched.
    	deployManifestFiles(manifest, firmwareJustUpdated);
    	applyManifest(theWrapper, manifest, false);

		// do offline as last step
        sendOfflineMessage(theWrapper);
    }
   
	/**
	 * M00 with no parameters. It is sent as the final step of a bundle apply and after writes made
	 * with persist set.
	 */
	private void sendOfflineMessage(IngenicoRbaWrapper theWrapper) {
		RbaMessageDispatcher.INSTANCE.sendMessage(theWrapper, MESSAGE_ID.M00_OFFLINE, null, null);
	}
	
	/**
	 * Writes every manifest value in a fixed order. The batched parameter write comes first, and
	 * each later single write sends its own offline message before writing.
	 */
	private void applyManifest(IngenicoRbaWrapper theWrapper, ConfigurationBundleManifest manifest,
			boolean persist) {
		// Apply parms
        COMMERCE_LOGGER.debug("About to apply configuration parameters");

		// Send the device offline before writing the parameters
		writeConfigurationParameters(theWrapper, true, manifest.getConfigurationParameters(), persist);
        // The version slot is written after the batched parameters, so
        // getCustomConfigurationVersion reports the new version only once the parameter batch has
        // been sent.
        writeCustomConfigurationVersion(theWrapper, manifest.getVersion(), persist);
        writeCustomConfigurationBranding(theWrapper, manifest.getBranding(), persist);
        // Goes through the public setter, so the cached EMV key date also takes the manifest's
        // value.
        setEmvKeyDate(theWrapper, manifest.getEmvKeyDate(), persist);
        // Updates both the language count and language list slots, and the cached language data.
        writeSupportedLanguages(theWrapper, manifest.getSupportedLanguages(), persist);
		// Only has an effect on V4 devices, and only when group 14, index 5 is still blank.
		setDailyRebootTimeIfNotAlreadySet(theWrapper);
		writeTerminalCapabilitiesBaseline(theWrapper, manifest.getTerminalCapabilitiesBaseline(), persist);
		// Writes a single space instead of leaving the old value, so getEmvClessPinlessDebitAmount
		// returns null afterwards.
		setEmvClessPinlessDebitAmount(theWrapper, " ", persist);
	}

    /**
     * Must run before getCardReaderBundleManifest, because that method builds its resource path
     * from the model set here.
     */
    public void prepareForFirmwareUpdate(ConfigurationBundleManifest manifest) {
        setCardReaderModel(deriveCardReaderModel(manifest));
    }

	private String deriveCardReaderModel(ConfigurationBundleManifest manifest) {
		// Takes the text before the first underscore and lower-cases it. For example,
		// "ISC250_0001" gives "isc250". A version without an underscore makes indexOf return -1,
		// and substring then throws.
		return manifest.getVersion().substring(0, manifest.getVersion().indexOf('_')).toLowerCase();
	}

	private void deployManifestFiles(ConfigurationBundleManifest manifest, boolean firmwareJustUpdated) {
		// Uses the model derived from this manifest, not the cardReaderModel field. Deployment
		// therefore does not depend on prepareForFirmwareUpdate having been called.
		String cardReaderModel = deriveCardReaderModel(manifest);
        // A missing, UNSET or UNKNOWN country stops deployment before any file is sent, because
        // the resource directory name needs a numeric country code.
        if(terminalConfiguration.getCountryCode() == null || terminalConfiguration.getCountryCode() == ECLCountryCode.UNSET || terminalConfiguration.getCountryCode() == ECLCountryCode.UNKNOWN) {
            throw new IngenicoRbaWrapperException("Terminal Country Code Not Specified", IngenicoRbaWrapperError.ConfigurationUpdateError.ConfigurationUpdateFailed);
        }
		COMMERCE_LOGGER.debug("About to apply file operations");

		// One listener is shared by every file in this deployment. Its error callback throws, so
		// the failure surfaces through whichever deploy call invokes it.
		IngenicoDeployListener deployListener = new IngenicoDeployListener() {

			@Override
			public void onStatusUpdate(IngenicoFileWriteStatus status) {
				COMMERCE_LOGGER.debug("Deploy resource file status: {}", status);
			}

			@Override
			public void finishedWithError(IngenicoErrorResult error) {

			    // The update listener is told first, because the exception thrown next ends the
			    // callback.
			    if (null != ingenicoRbaWrapperUpdateListener) {
                    ingenicoRbaWrapperUpdateListener.onDeviceUpdateFailure(IngenicoRbaWrapperError.ConfigurationUpdateError.ConfigurationUpdateFailed);
                }

				throw new IngenicoRbaWrapperException("Could not send file to the device: " + error.getFileWriteStatusError(), IngenicoRbaWrapperError.ConfigurationUpdateError.ConfigurationUpdateFailed);
			}

			@Override
			public void finishedSuccessfully() {	
				COMMERCE_LOGGER.debug("File write finished successfully");
			}
		};
		// Files are deployed one at a time in manifest order, with doFast set and unpack left
		// null.
		for (String updateFilename : manifest.getFilesToUpdate()) {
			deployResourceFile(cardReaderModel, terminalConfiguration.getCountryCode(), updateFilename, true, null, deployListener);
		}
		// The encryption settings file is optional and is deployed after all listed files. Blank
		// names are skipped.
		if(StringUtil2.isNotBlank(manifest.getEncryptionSettingsFile())) {
			deployResourceFile(cardReaderModel, terminalConfiguration.getCountryCode(), manifest.getEncryptionSettingsFile(), true, null, deployListener);
		}
	}

    /**
     * Convenience overload that leaves unpack null.
     */
    public void deployInputStream(String filename, InputStream inputStream, IngenicoDeployListener deployListener){
        deployInputStream(filename, inputStream, null, deployListener);
    }
    
	/**
	 * Send the file from the given InputStream to the Ingenico device.
	 * 
	 * Caller must close the InputStream.
	 * 
	 * @param filename Target filename on device.
	 * @param inputStream Stream to read file
	 * @param unpack passed on to the file deployment
	 */
	public void deployInputStream(String filename, InputStream inputStream, Boolean unpack, IngenicoDeployListener deployListener) {
		
		File tempFile;
		try {
			// The stream is copied to a temp file first, because the deploy utility takes a File
			// rather than a stream.
			tempFile = FileUtil.writeToTempFile(inputStream, true);
		} catch (IOException e) {
			String msg = String.format("deployInputStream couldn't create temp file - %s (%s)", filename, e.getMessage());
			throw new IngenicoRbaWrapperException(msg);
		}
		
		try {
			IngenicoDeployUtil.deployResourceFile(tempFile, filename, true, unpack, deployListener);
		} catch (IngenicoRbaWrapperException e) {
			COMMERCE_LOGGER.error("Error attempting to deploy input stream: {} ({})", filename, e);
			throw e;
		} finally {
			// Runs on success and on failure, so the temp copy does not outlive the deploy. The
			// result of delete is ignored.
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}
	
	/**
	 * Copies the bundle resource to a temp file, deploys it and deletes the temp copy in all
	 * cases. It returns the deploy utility's result. The country's name() is logged first, so a
	 * null country fails before any lookup.
	 */
	public boolean deployResourceFile(String cardReaderModel, ECLCountryCode terminalCountyCode, String filename, boolean doFast, Boolean unpack, IngenicoDeployListener deployListener) throws IngenicoRbaWrapperException {
		COMMERCE_LOGGER.info("Preparing to deploy resource file: {} / {} / {}", cardReaderModel, terminalCountyCode.name(), filename);
		boolean ret;
		File tempResourceFile = null;
		try {
			tempResourceFile = getCardReaderBundleTempFile(cardReaderModel, terminalCountyCode, filename);
			ret = IngenicoDeployUtil.deployResourceFile(tempResourceFile, filename, doFast, unpack, deployListener);
		} catch (IngenicoRbaWrapperException e) {
			COMMERCE_LOGGER.error("Error attempting to deploy: {} / {} / {} ({})", cardReaderModel, terminalCountyCode.name(), filename, e);
			throw e;
		} finally {
			if (tempResourceFile != null) {
				tempResourceFile.delete();  
			}
		}
		return ret;
	  }





	  /**
	  * Deploys the contents of the PBTConfiguration object to the device under the given file name.
	  * @param filename Name of the PBT File
	  * @param configuration PBTConfiguration object with basic PBT settings
	  * @param deployListener Listener to monitor the deployment 
	  * @return true if succeeded, false otherwise
	  */
	  public boolean deployPBTFile(String filename, PBTConfiguration configuration, IngenicoDeployListener deployListener) {
		  // Serialises the configuration with toString and rejects contents longer than 4096
		  // characters without contacting the device. Wrapper exceptions from deployment are
		  // logged and turned into false.
		  boolean ret = false;
		  String fileContents = configuration.toString();
		  if(fileContents.length() > MAX_PBT_FILE_SIZE) {
			  COMMERCE_LOGGER.error("PBT file contents exceed the max size ({}B)...", MAX_PBT_FILE_SIZE);
			  return false;
		  }
		  
		  try {
			  ret = IngenicoDeployUtil.deployPBTFile(filename, fileContents, deployListener);
		  } catch (IngenicoRbaWrapperException e) {
			  COMMERCE_LOGGER.error("Could not deploy: {}", filename);
		  }
		  return ret;
	  }

	  

	  /**
	  * Activate a deployed file.  
	  * @param filename Name of the file to be activated
	  * @param activateFileListener Listener to monitor the file activation 
	  * @return true if succeeded, false otherwise
	  */
	  public boolean activateFile(String filename, IngenicoActivateFileListener activateFileListener) {
		  // Wrapper exceptions from activation are logged and turned into false, so callers only
		  // see a boolean.
		  boolean ret = false;
		  try {
			  ret = IngenicoDeployUtil.activateDeployedFile(filename, activateFileListener);
		  } catch (IngenicoRbaWrapperException e) {
			  COMMERCE_LOGGER.error("Could not deploy: {}", filename);
		  }
		  return ret;
	  }

	/**
	 * Every bundle directory is expected to contain a manifest.json at its root.
	 */
	private static InputStream getManifestInputStream(String cardReaderModel, ECLCountryCode terminalCountyCode) throws IngenicoRbaWrapperException {
		return getCardReaderBundleFileInputStream(cardReaderModel, terminalCountyCode, "manifest.json");
	}

	/**
	 * Retrieve the Input Stream based on model, country code and file name.
	 * @param cardReaderModel Ingenico CardReader Model
	 * @param terminalCountyCode Ingenico Terminal Country Code
	 * @param filename Filename of the file to be retrieved.
	 * @return An InputStream of the file requested.
	 * @throws IngenicoRbaWrapperException if file cannot be found
	 */
	public static InputStream getCardReaderBundleFileInputStream(String cardReaderModel, ECLCountryCode terminalCountyCode, String filename) throws IngenicoRbaWrapperException {
    	// Resolved through IngenicoRbaWrapper's class loader. The path starts with "/", so it is
    	// absolute on the classpath. The caller owns and must close the returned stream.
    	String resourceFilePath = buildBundleFilePath(filename, cardReaderModel, terminalCountyCode);
    	InputStream inputStream = IngenicoRbaWrapper.class.getResourceAsStream(resourceFilePath);
	    if (inputStream == null) {
            throw new IngenicoRbaWrapperException("IngenicoConfigurationHelper::getCardReaderBundleFileInputStream couldn't find file: " + resourceFilePath, IngenicoRbaWrapperError.ConfigurationUpdateError.ModelNotSupported);
        }
	    return inputStream;
	}
	
    /**
     * Copy the file requested to a temp location in the filesystem if possible, else throw an exception.
     * @param cardReaderModel CardReader Model
     * @param terminalCountryCode Ingenico Terminal Country Code
     * @param filename Filename of the file to be retrieved
     * @return A File object that is stored on the filesystem and is ready for deployment via file write.
     * @throws IngenicoRbaWrapperException if the file cannot be found or copied
     */
    private static File getCardReaderBundleTempFile(String cardReaderModel, ECLCountryCode terminalCountryCode, String filename)
            throws IngenicoRbaWrapperException {
        // The resource stream is closed by try-with-resources once it has been copied. The
        // returned temp file belongs to the caller, and deployResourceFile deletes it.
        String resourceFilePath = buildBundleFilePath(filename, cardReaderModel, terminalCountryCode);
        try (InputStream inputStream = IngenicoRbaWrapper.class.getResourceAsStream(resourceFilePath)) {
            if (inputStream == null) {
                // A missing resource is reported directly. This exception is not an IOException,
                // so the outer catch does not rewrap it.
                throw new IngenicoRbaWrapperException(
                        "IngenicoConfigurationHelper::getCardReaderBundleFileInputStream couldn't find file: "
                                + resourceFilePath);
            }
            try {
                File file = FileUtil.writeToTempFile(inputStream, true);
                return file;
            } catch (IOException e) {
                String msg = String.format(
                        "IngenicoConfigurationHelper::getCardReaderBundleFileInputStream couldn't create temp file - %s (%s)",
                        resourceFilePath, e.getMessage());
                throw new IngenicoRbaWrapperException(msg);
            }

        } catch (IOException e1) {
            String msg = String.format(
                    "IngenicoConfigurationHelper::getCardReaderBundleFileInputStream couldn't get resource as stream - %s (%s)",
                    resourceFilePath, e1.getMessage());
            throw new IngenicoRbaWrapperException(msg);
        }
    }
	
	/**
	 * For example, model "isc250", a country whose getIsoNumericCode() returns 840, and
	 * "manifest.json" give "/isc250_840/manifest.json".
	 */
	private static String buildBundleFilePath(String filename, String cardReaderModel, ECLCountryCode terminalCountyCode) {
		return String.format("%s/%s", buildBundleDirectory(cardReaderModel, terminalCountyCode), filename);
	}

	private static String buildBundleDirectory(String cardReaderModel, ECLCountryCode terminalCountyCode) {
		// The directory is named after the model and the country's numeric code, separated by an
		// underscore.
		return String.format("/%s_%s", cardReaderModel, terminalCountyCode.getIsoNumericCode());
	}

	/**
	 * Loads the Ingenico Terminal Configuration object from the device: languages, country,
	 * currency and the country specific debit and PIN encryption settings.
	 * 
	 * @param theWrapper RBA Wrapper
	 */
	protected void loadTerminalConfiguration(IngenicoRbaWrapper theWrapper) {	
		
		// Rebuilds the cached configuration from live device reads. The per-country debit or PIN
		// settings are added to the new cache afterwards.
		ECLLanguageCode terminalDefaultLanguage = IngenicoRbaVariables.getDefaultLanguageCode(theWrapper);
		ECLLanguageCode terminalCurrentLanguage = IngenicoRbaVariables.getCurrentLanguageCode(theWrapper); 
		ECLCountryCode terminalCountry = ECLCountryCode.UNKNOWN;
		ECLCurrencyCode terminalCurrency = ECLCurrencyCode.UNKNOWN;
        
        // "0" maps to US and "1" to CA. Anything else, including a failed read that gives null,
        // leaves both country and currency UNKNOWN.
        String deviceCountry = readConfigurationParameter(theWrapper, "7", "44");

        if (null != deviceCountry) {
            switch (deviceCountry) {
                case "0": 
                    terminalCountry = ECLCountryCode.US;
                    break;
                case "1": 
                    terminalCountry = ECLCountryCode.CA;
                    break;
                default: 
                    terminalCountry = ECLCountryCode.UNKNOWN;
                    break;
            }
            
            // Currency follows country: USD for US and CAD for CA. It stays UNKNOWN when the
            // country is unknown.
            if (terminalCountry != ECLCountryCode.UNKNOWN) {
                switch (terminalCountry) {
                    case US: 
                        terminalCurrency = ECLCurrencyCode.USD;
                        break;
                    case CA: 
                        terminalCurrency = ECLCurrencyCode.CAD;
                        break;
                    default: 
                        terminalCurrency = ECLCurrencyCode.UNKNOWN;
                        break;
                }
            }
        }
		
		// Both language values come from the device. The count falls back to 1 when it is missing
		// or not a number.
		int supportedLanguagesCount = readSupportedLanguagesCount(theWrapper);
		List<ECLLanguageCode> supportedLanguages = readSupportedLanguages(theWrapper);
		long timeDiffMillis = 0;
		String terminalDailyRebootTime = null;
		// Only V4 devices supply a clock offset and reboot time. On other devices the offset stays
		// 0 and the reboot time stays null.
		IngenicoDeviceInformation deviceInformation = IngenicoDeviceState.getInstance().getDeviceInformation();
		if (deviceInformation != null && deviceInformation.isV4Device()) {
			timeDiffMillis = retrieveTimeDiffMillis(theWrapper);
			terminalDailyRebootTime = readConfigurationParameter(theWrapper, "7", "46");
		}
		IngenicoTerminalConfiguration localTerminalConfiguration = new IngenicoTerminalConfiguration(terminalDefaultLanguage,terminalCurrentLanguage,terminalCountry,terminalCurrency,null);
		
		localTerminalConfiguration.setEmvKeyDate(fetchEmvKeyDate(theWrapper, true));
		localTerminalConfiguration.setSupportedLanguages(supportedLanguages, supportedLanguagesCount);
		localTerminalConfiguration.setCardReaderDailyRebootTime(terminalDailyRebootTime);
		localTerminalConfiguration.setTimeDiffMillis(timeDiffMillis);
		// Also forced, for the same reason as the key date.
		localTerminalConfiguration.setTerminalCapabilitiesBaseline(getTerminalCapabilitiesBaseline(theWrapper, true));
		
		// Must run before the country switch, because the debit and PIN settings below are written
		// into the new cached instance, not into localTerminalConfiguration.
		setTerminalConfiguration(localTerminalConfiguration);	
        
		// US devices read three per-brand debit preferences, and CA devices read the PIN
		// encryption method. Other countries add nothing.
		switch (terminalCountry) {
		case US:
            String mastercardUsCommonDebitPreference = readConfigurationParameter(theWrapper, "22", "1");
            ECLDebitNetworkChoice mastercardChoice = parseDebitNetworkChoice(mastercardUsCommonDebitPreference);
            terminalConfiguration.setDebitNetworkPreference(ECLCardBrand.MASTERCARD, mastercardChoice);

            String visaUsCommonDebitPreference = readConfigurationParameter(theWrapper, "22", "2");
            ECLDebitNetworkChoice visaChoice = parseDebitNetworkChoice(visaUsCommonDebitPreference);
            terminalConfiguration.setDebitNetworkPreference(ECLCardBrand.VISA, visaChoice);

            String discoverUsCommonDebitPreference = readConfigurationParameter(theWrapper, "22", "5");
            ECLDebitNetworkChoice discoverChoice = parseDebitNetworkChoice(discoverUsCommonDebitPreference);
            terminalConfiguration.setDebitNetworkPreference(ECLCardBrand.DISCOVER, discoverChoice);
			break;
		case CA:
            // Group 6, index 7 decides DUKPT or MasterSession. See parsePinEncryptionMethod for
            // how values map.
            terminalConfiguration.setPinEncryptionMethod(parsePinEncryptionMethod(readConfigurationParameter(theWrapper, "6", "7")));
			break;
		default:
			break;
		}	
	}

	/**
	 * Returns the difference between the terminal's HHmmss time and the current time, as computed
	 * by DateTimeUtil. A parse failure, or a null time that raises NullPointerException, gives 0.
	 */
	private long retrieveTimeDiffMillis(IngenicoRbaWrapper theWrapper) {
		String s = IngenicoRbaVariables.getTerminalTime(theWrapper);	
		try {
			return DateTimeUtil.diffFromNow(s, "HHmmss");
		} catch (ParseException | NullPointerException e) {
			// default to 0
			COMMERCE_LOGGER.debug("retrieveTimeDiffMillis :: Failed to parse time difference; default to 0");
			return 0;
		}
	}

	/**
	 * Only acts on V4 devices whose group 14, index 5 slot is blank. In that case the reboot time
	 * is set to "0400" in terminal time.
	 */
	private void setDailyRebootTimeIfNotAlreadySet(IngenicoRbaWrapper theWrapper) {
		IngenicoDeviceInformation deviceInformation = IngenicoDeviceState.getInstance().getDeviceInformation();
		if (deviceInformation != null && deviceInformation.isV4Device()) {
			String savedDailyRebootTime = readConfigurationParameter(theWrapper, "14", "5");
			if (!StringUtil2.isNotBlank(savedDailyRebootTime)) {
				try {
					setDailyRebootTime(theWrapper, "0400");
				} catch (ParseException e) {
					COMMERCE_LOGGER.debug("setDailyRebootTimeIfNotAlreadySet :: Failed to parse time; reboot time not changed");
				}
			}
		}
	}

	/**
	 * Shifts the wanted HHmm time by the cached clock offset, rounds the result and writes it to
	 * group 7, index 46 when it differs from the cached reboot time. Group 14, index 5 always
	 * stores the unshifted wanted time. It returns true when the reboot slot was changed.
	 */
	boolean setDailyRebootTime(IngenicoRbaWrapper theWrapper, String wantedRebootTime) throws ParseException {
		// Uses the default time zone for both parse and format, and only HHmm is written back, so
		// the date part drops out. For example, "2359" with an offset of two minutes wraps to
		// "0001".
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHmm");
		Date wantedRebootTimeDate = simpleDateFormat.parse(wantedRebootTime);
		Date adjustedWantedRebootTimeDate = new Date(wantedRebootTimeDate.getTime() + terminalConfiguration.getTimeDiffMillis());
		Date roundedDate = DateTimeUtil.roundUpToMinute(adjustedWantedRebootTimeDate);
		String adjustedWantedRebootTime = simpleDateFormat.format(roundedDate);
		boolean needsReboot = false;
		// Compared with the reboot time cached by loadTerminalConfiguration. When that cache is
		// null, the adjusted time is always written.
		if (!adjustedWantedRebootTime.equals(terminalConfiguration.getCardReaderDailyRebootTime())) {
			writeConfigurationParameter(theWrapper, "7", "46", adjustedWantedRebootTime, false);
			needsReboot = true;
		}
		// When the reboot slot was changed, neither write sends the trailing offline message, so
		// persist is true only when 7/46 was left alone.
		writeConfigurationParameter(theWrapper, "14", "5", wantedRebootTime, !needsReboot);
		return needsReboot;
	}
	
	/**
	 * Reads the device every time, unlike the cached reboot time used by setDailyRebootTime.
	 */
	String getDailyRebootTime(IngenicoRbaWrapper theWrapper) {
		return readConfigurationParameter(theWrapper, "7", "46");
	}
	
	/**
	 * Reads group 13, index 23 and writes "1" with persist only when the current value is anything
	 * else, including null after a failed read.
	 */
	void ensureHardwareReferenceSet(IngenicoRbaWrapper theWrapper) {
		final String hardwareReference = readConfigurationParameter(theWrapper, "13", "23");
		if(!"1".equals(hardwareReference)) {
			writeConfigurationParameter(theWrapper, "13", "23", "1", true);
		}
	}

	/**
	 * "0", "1" and "2" map to the three preferences. Null, empty or any other value gives UNSET.
	 */
	private ECLDebitNetworkChoice parseDebitNetworkChoice(String settingValue) {
	    if(settingValue != null && !settingValue.isEmpty()) {
    		switch (settingValue) {
    		case "0":
                return ECLDebitNetworkChoice.NO_PREFERENCE;
    		case "1":
                return ECLDebitNetworkChoice.US_COMMON_DEBIT;
    		case "2":
                return ECLDebitNetworkChoice.GLOBAL_NETWORK;
    		default:
    		    break;
    		}
	    }
	    return ECLDebitNetworkChoice.UNSET;
	}
	
	/**
	 * Only "1" gives DUKPT. Null, empty and every other value give MasterSession, so this method
	 * never returns Unset.
	 */
	private static PinEncryptionMethod parsePinEncryptionMethod(String settingValue) {
		PinEncryptionMethod ret;
		if(settingValue != null && !settingValue.isEmpty()) {
    		switch (settingValue) {
    		case "1":
                ret = PinEncryptionMethod.DUKPT;
                break;
    		default:
    		    ret = PinEncryptionMethod.MasterSession;
    		    break;
    		}
		} else {
		    ret = PinEncryptionMethod.MasterSession;
		}
		return ret;
	}
	
    /**
     * Defaults to 1 when the read fails or the text is not a plain integer. Integer.valueOf does
     * not trim, so " 2" also falls back to 1.
     */
    private int readSupportedLanguagesCount(IngenicoRbaWrapper theWrapper) {
    	int ret = 1;
        String supportedLanguagesCount = readConfigurationParameter(theWrapper, "7", "3");
        COMMERCE_LOGGER.info("Read supported languages count: {}", supportedLanguagesCount);
        if(supportedLanguagesCount != null) {
            try {
            ret = Integer.valueOf(supportedLanguagesCount);
            } catch (NumberFormatException e) {
                COMMERCE_LOGGER.debug("Failed to get a valid value for the number of supported languages: " + supportedLanguagesCount + "; defaulting to 1");
            }
        }
        
        return ret;
    }
    
    /**
     * The device value is a comma-separated list, which ECLLanguageCode turns into codes.
     */
    private List<ECLLanguageCode> readSupportedLanguages(IngenicoRbaWrapper theWrapper) {
        String supportedLanguagesAsString = readConfigurationParameter(theWrapper, "14", "4");
        COMMERCE_LOGGER.info("Read supported languages: {}", supportedLanguagesAsString);
        return ECLLanguageCode.getLanguageCodesFromString(supportedLanguagesAsString, ",");
    }
    
	/**
	 * Writes the count and then the list, each with its own offline message, and then mirrors both
	 * into the cache. The cache is updated even if the device rejected the writes, because their
	 * status is not returned.
	 */
	private void writeSupportedLanguages(IngenicoRbaWrapper theWrapper, IngenicoSupportedLanguages supportedLanguages, boolean persist) {
		writeConfigurationParameter(theWrapper, "7", "3", supportedLanguages.getCount(), persist);
		writeConfigurationParameter(theWrapper, "14", "4", supportedLanguages.getData(), persist);
        List<ECLLanguageCode> languages = ECLLanguageCode.getLanguageCodesFromString(supportedLanguages.getData(), ",");
        int count;
        try {
            count = Integer.valueOf(supportedLanguages.getCount());
        } catch (NumberFormatException e) {
            COMMERCE_LOGGER.debug("Failed to set a valid value for the number of supported languages: " + supportedLanguages.getCount() + "; defaulting to 1");
            count = 1;
        }
        terminalConfiguration.setSupportedLanguages(languages, count);
	}

	/**
	 * Returns the live cached instance, not a copy. Changes made through it alter what this helper
	 * uses.
	 */
	public IngenicoTerminalConfiguration getTerminalConfiguration() {
		return terminalConfiguration;
	}
	
	public IngenicoTerminalConfiguration getServerTerminalConfiguration() {
		return serverTerminalConfiguration;
	}
    
    public int getSupportedLanguagesCount() {
        return terminalConfiguration.getSupportedLanguagesCount();
    }


	/**
	 * Perform a PIN Session Key load against the Ingenico device.
	 * 
	 * @param theWrapper RBA Wrapper
	 * @param request Request Object with the data required
	 * @param listener Listener to interpret results
	 */
	public void loadPinSessionKey(IngenicoRbaWrapper theWrapper, IngenicoPinSessionKeyLoadRequest request, IngenicoPinSessionKeyLoadOperationListener listener) {
        final IngenicoOperation ingenicoOperation = new IngenicoOperation(theWrapper);
        
        IngenicoPinSessionKeyLoadOperationListener internalListener = new IngenicoPinSessionKeyLoadOperationListener() {
            @Override
            public void onPinSessionKeyLoadFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                clearPinSessionKey();
                listener.onPinSessionKeyLoadFailure(ingenicoRbaWrapperError);
            }
            
            @Override
            public void onPinSessionKeyLoadStarted() {
                clearPinSessionKey();
                listener.onPinSessionKeyLoadStarted();
            }
            
            @Override
            public void onPinSessionKeyLoadSuccess() {
                storePinSessionKey(request.getSessionKey());
                listener.onPinSessionKeyLoadSuccess();
            }
        };
        
        // The operation reports progress only through internalListener, so the stored key always
        // matches the outcome it reported last.
        ingenicoOperation.startPinSessionKeyLoad(request, internalListener);
	}
	
	
	/**
	 * Validates and stores the MAC Session Key from the request.
	 * 
	 * @param theWrapper RBA Wrapper
	 * @param request Request Object with the data required
	 * @param listener Listener to interpret results
	 */
    public void loadMacSessionKey(IngenicoRbaWrapper theWrapper, IngenicoMacSessionKeyLoadRequest request, IngenicoMacSessionKeyLoadOperationListener listener) {
		IngenicoMacSessionKeyLoadOperationListener internalListener = new IngenicoMacSessionKeyLoadOperationListener() {
			@Override
			public void onMacSessionKeyLoadFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
				clearMacSessionKey();
				listener.onMacSessionKeyLoadFailure(ingenicoRbaWrapperError);
			}
			
			@Override
			public void onMacSessionKeyLoadStarted() {
				clearMacSessionKey();
				listener.onMacSessionKeyLoadStarted();
			}
			
			@Override
			public void onMacSessionKeyLoadSuccess() {
				storeMacSessionKey(request.getSessionKey());
				listener.onMacSessionKeyLoadSuccess();
			}
		};
		
		// The started callback runs first and clears any earlier MAC key, so a rejected request
		// leaves no key loaded.
		internalListener.onMacSessionKeyLoadStarted();
		// A null request or a blank key fails with InvalidOperationParameters. Success then stores
		// the request's key.
		if (request == null || !StringUtil2.isNotBlank(request.getSessionKey())) {
		    internalListener.onMacSessionKeyLoadFailure(IngenicoRbaWrapperError.GeneralError.InvalidOperationParameters);
		    return;
		}
		
		internalListener.onMacSessionKeyLoadSuccess();
    }
    
    /**
     * Loads the MAC Session Key and then the PIN Session Key.
     * 
     * @param theWrapper RBA Wrapper
     * @param request Request Object with the data required
     * @param listener Listener to interpret results
     */
    public void loadSessionKeys(IngenicoRbaWrapper theWrapper, IngenicoSessionKeysLoadRequest request, IngenicoSessionKeysLoadOperationListener listener) {
        IngenicoSessionKeysLoadOperationListener internalListener = new IngenicoSessionKeysLoadOperationListener() {
            @Override
            public void onSessionKeysLoadFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                clearSessionKeys();
                listener.onSessionKeysLoadFailure(ingenicoRbaWrapperError);
                // Copying under the lock lets listeners run without holding it, and lets a
                // listener remove itself during the loop.
                List<IngenicoSessionKeysLoadOperationListener> copy;
                synchronized (internalSessionKeysListeners) {
                    copy = new ArrayList<>(internalSessionKeysListeners);
                }
                for(IngenicoSessionKeysLoadOperationListener registeredListener : copy) {
                    registeredListener.onSessionKeysLoadFailure(ingenicoRbaWrapperError);
                }
            }
            
            @Override
            public void onSessionKeysLoadStarted() {
                listener.onSessionKeysLoadStarted();
            }
            
            @Override
            public void onSessionKeysLoadSuccess() {
                listener.onSessionKeysLoadSuccess();
                List<IngenicoSessionKeysLoadOperationListener> copy = new ArrayList<>(internalSessionKeysListeners);
                for(IngenicoSessionKeysLoadOperationListener registeredListener : copy) {
                    registeredListener.onSessionKeysLoadSuccess();
                }
            }
            
            @Override
            public void onMacSessionKeyLoadStarted() {
                listener.onMacSessionKeyLoadStarted();
            }
            
            @Override
            public void onMacSessionKeyLoadSuccess() {
                listener.onMacSessionKeyLoadSuccess();
            }
            
            @Override
            public void onPinSessionKeyLoadStarted() {
                listener.onPinSessionKeyLoadStarted();
            }
            
            @Override
            public void onPinSessionKeyLoadSuccess() {
                listener.onPinSessionKeyLoadSuccess();
            }
        };
        
        // Only the MAC part of the combined request is passed on here. The PIN part is read when
        // the MAC load succeeds.
        IngenicoMacSessionKeyLoadRequest macRequest = new IngenicoMacSessionKeyLoadRequest(request.getMacSessionKey());
        loadMacSessionKey(theWrapper, macRequest, new IngenicoMacSessionKeyLoadOperationListener() {
            @Override
            public void onMacSessionKeyLoadFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                internalListener.onSessionKeysLoadFailure(ingenicoRbaWrapperError);
            }
            
            @Override
            public void onMacSessionKeyLoadStarted() {
                internalListener.onMacSessionKeyLoadStarted();
            }
            
            @Override
            public void onMacSessionKeyLoadSuccess() {
                internalListener.onMacSessionKeyLoadSuccess();
                // Because the MAC path completes synchronously, the PIN load starts inside the
                // original loadSessionKeys call.
                IngenicoPinSessionKeyLoadRequest pinRequest = new IngenicoPinSessionKeyLoadRequest(request.getPinSessionKey());
                loadPinSessionKey(theWrapper, pinRequest, new IngenicoPinSessionKeyLoadOperationListener() {
                    @Override
                    public void onPinSessionKeyLoadFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                        internalListener.onSessionKeysLoadFailure(ingenicoRbaWrapperError);
                    }
                    
                    @Override
                    public void onPinSessionKeyLoadStarted() {
                        internalListener.onPinSessionKeyLoadStarted();
                    }
                    
                    @Override
                    public void onPinSessionKeyLoadSuccess() {
                        // Success is reported in two steps: first the per-key PIN event, then the
                        // combined event that also reaches registered listeners.
                        internalListener.onPinSessionKeyLoadSuccess();
                        internalListener.onSessionKeysLoadSuccess();
                    }
                });
            }
        });
    }
    
    /* To know if the PIN session key were loaded successfully or not */
    public boolean isPinSessionKeyLoaded() {
		
		// Synchronizing on the same lock as the store and clear methods makes the latest update
		// visible to the reading thread.
		synchronized (pinSessionKeyLock) {
			return pinSessionKeyLoaded;
		}
	}
    
    /* To know if the MAC session key were loaded successfully or not */
    public boolean isMacSessionKeyLoaded() {
		
		synchronized (macSessionKeyLock) {
			return macSessionKeyLoaded;
		}
	}
    
    /* To obtain the PIN session key as it was configured when it was loaded */
    public String getPinSessionKey() {
    	// Returns the key as given in the last successful request, or null after a clear or
    	// failure.
    	synchronized (pinSessionKeyLock) {
			return pinSessionKey;
		}
	}
    
    /* To obtain the MAC session key as it was configured when it was loaded */
    public String getMacSessionKey() {
    	synchronized (macSessionKeyLock) {
			return macSessionKey;
		}
	}
    
    
    private void clearPinSessionKey() {
    	synchronized (pinSessionKeyLock) {
    		pinSessionKeyLoaded = false;
			pinSessionKey = null;
		}
	}
    
    private void clearMacSessionKey() {
    	synchronized (macSessionKeyLock) {
    		macSessionKeyLoaded = false;
			macSessionKey = null;
		}
	}
    
    private void storePinSessionKey(String pinSessionKey) {
    	synchronized (pinSessionKeyLock) {
    		pinSessionKeyLoaded = true;
    		this.pinSessionKey = pinSessionKey;
		}
	}
    
    private void storeMacSessionKey(String macSessionKey) {
    	synchronized (macSessionKeyLock) {
    		macSessionKeyLoaded = true;
    		this.macSessionKey = macSessionKey;
		}
	}
    
    /**
     * PIN is cleared before MAC, each under its own lock. Another thread may see one key cleared
     * and the other still present.
     */
    public void clearSessionKeys() {
    	clearPinSessionKey();
    	clearMacSessionKey();
    }

	public String getCardReaderModel() {
		return cardReaderModel;
	}

	public void setCardReaderModel(String cardReaderModel) {
		this.cardReaderModel = cardReaderModel;
	}

	/**
	 * Depends on the cached configuration, so it is UNSET or UNKNOWN until a configuration has
	 * been loaded or set.
	 */
	public ECLCountryCode getTerminalCountryCode() {
		return terminalConfiguration.getCountryCode();
	}

    public PinEncryptionMethod getTerminalPinEncryptionMethod() {
        // Gives Unset only when there is no configuration object. A loaded CA configuration gets
        // DUKPT or MasterSession from parsePinEncryptionMethod.
        return terminalConfiguration != null ? terminalConfiguration.getPinEncryptionMethod() : PinEncryptionMethod.Unset;
    }
    
    public void setIngenicoRbaWrapperUpdateListener(IngenicoRbaWrapperUpdateListener ingenicoRbaWrapperUpdateListener) {
        this.ingenicoRbaWrapperUpdateListener = ingenicoRbaWrapperUpdateListener;
    }
    
    /**
     * Add a {@link IngenicoSessionKeysLoadOperationListener} internally. It is notified after
     * a session keys load from {@link #loadSessionKeys} has succeeded or failed.
     * @param listener listener to add; added only once
     */
    public void addInternalSessionKeysLoadOperationListener(IngenicoSessionKeysLoadOperationListener listener) {
    	// Duplicates are detected with equals, so the same listener is notified at most once per
    	// load.
    	synchronized(internalSessionKeysListeners) {
            if(!(internalSessionKeysListeners.contains(listener))) {
                internalSessionKeysListeners.add(listener);
            }
    	}
    }
    
    /**
     * Remove a {@link IngenicoSessionKeysLoadOperationListener} added by
     * {@link #addInternalSessionKeysLoadOperationListener}.
     * @param listener listener to remove
     */
    public void removeInternalSessionKeysLoadOperationListener(IngenicoSessionKeysLoadOperationListener listener) {
        synchronized(internalSessionKeysListeners) {
            internalSessionKeysListeners.remove(listener);	
        }
	}

    /**
     * Consolidate that the Ingenico device is either ISC250 or L5000 by checking 
     * the cardReaderModel property field.
     * @return True if the device is of type ISC250 or L5000, False otherwise.
     */
    public boolean isTouchDevice() {
        // Matches either model name ignoring case. A null model gives false.
        return cardReaderModel != null && (cardReaderModel.compareToIgnoreCase(ISC250_MODEL) == 0 || cardReaderModel.compareToIgnoreCase(L5000_MODEL) == 0);
    }
    
    public boolean isTouchUppDevice() {
        return cardReaderModel != null && (cardReaderModel.compareToIgnoreCase(L5000_MODEL) == 0);
    }
    
    /**
     * Examines the baseline IngenicoEmvTerminalCapabilities of the {@link IngenicoConfigurationHelper} instance.
     * <p>
     * Determines if the device is configured to support PIN by looking at the CVM capabilities of the baseline.
     * @return YES if offline enciphered PIN, online enciphered PIN or plaintext PIN verification by ICC is found; 
     * NO if there are CVM options listed and none of those are found; UNKNOWN if there is no baseline or CVM is NULL
     */
    public ECLTriState doesDeviceSupportPinCvm(IngenicoRbaWrapper theWrapper) {
        // May read the capabilities from the device if none are cached. For example, a CVM set
        // containing only online enciphered PIN gives YES, and an empty set gives NO.
        ECLTriState pinCvmSupported = ECLTriState.UNKNOWN;
        
        IngenicoEmvTerminalCapabilities terminalCapabilitiesBaseline = getTerminalCapabilitiesBaseline(theWrapper, false);
        if(terminalCapabilitiesBaseline != null) {
        	Set<EmvTerminalCvmCapabilityType> cvmTypes = terminalCapabilitiesBaseline.getCvmCapabilities();
        	if(cvmTypes != null) {
                if(cvmTypes.contains(EmvTerminalCvmCapabilityType.ENCIPHERED_PIN_VERIFICATION_OFFLINE)) {
                    pinCvmSupported = ECLTriState.YES;	
                } else if(cvmTypes.contains(EmvTerminalCvmCapabilityType.ENCIPHERED_PIN_VERIFICATION_ONLINE)) {
                    pinCvmSupported = ECLTriState.YES;
                } else if(cvmTypes.contains(EmvTerminalCvmCapabilityType.PLAINTEXT_PIN_VERIFICATION_BY_ICC)) {
                	pinCvmSupported = ECLTriState.YES;
                } else {
                	pinCvmSupported = ECLTriState.NO;
                }
        	}
        }
        return pinCvmSupported;
    }
    
    public boolean isUnattendedKeylessDevice() {
        return cardReaderModel != null && cardReaderModel.compareToIgnoreCase(IUC285_MODEL) == 0;
    }
    
    public boolean supportCustomizedFieldEntry() {
        // True only when a model is known and it is not iuc285. A null model gives false, even
        // though isUnattendedKeylessDevice would also be false.
        return cardReaderModel != null && !isUnattendedKeylessDevice();
    }
}

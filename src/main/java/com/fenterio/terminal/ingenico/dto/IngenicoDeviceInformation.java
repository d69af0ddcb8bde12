package com.fenterio.terminal.ingenico.dto;

import com.fenterio.terminal.ingenico.IngenicoCardReaderMode;

import java.util.EnumSet;

/**
 * Mutable description of a connected card reader. Every string field starts null and holds the
 * value as reported, unparsed. Counters, sizes and dates are therefore strings, not numbers, and
 * callers must parse them themselves.
 */
public class IngenicoDeviceInformation {

	private String rbaSdkVersion					= null;
	private String deviceModel						= null;
	private String deviceName						= null;
	private String serialNumber						= null;
	private String hardwareConfigReference 			= null;
	private String osVersion						= null;
	private String appVersion						= null;
	private String securityLibVersion				= null;
	private String securityModuleVersion			= null;
	private String tdaVersion						= null;
	private String eftlVersion						= null;
	private String eftpVersion						= null;
	private String pciVersion						= null;
	private String digitizerVersion					= null;
	private String ramSize 							= null;
	private String flashSize						= null;
	private String manufactureDate					= null;
	private String manufactureId					= null;
	private String manufactureSerialNumber			= null;
	private String cpemType							= null;
	private String penStatus						= null;
	private String paymentAppName					= null;
	private String paymentAppVersion				= null;
	private String fenterioConfigVersion				= null;
	private String fenterioConfigBranding				= null;
	
	/**
	 * Is signature capture currently supported by this card reader?
	 */
	private boolean signatureCaptureSupported		= false;
	/**
	 * Raw strings, not the battery enum types used by DeviceStatusInformation. No mapping between
	 * the two happens in this class.
	 */
	private String batteryChargingState				= null;
	private String batteryLevel						= null;

	// Card reader status counters
	private String countMsrSwipes 					= null;
	/**
	 * These counters may be null when not reported. A numeric parse by the caller must handle both
	 * null and non-numeric text.
	 */
	private String countBadTrack1Reads 				= null;
	private String countBadTrack2Reads 				= null;
	private String countBadTrack3Reads 				= null;
	private String countSignatures 					= null;
	private String countReboots 					= null;
	
	/**
	 * Kept as text. No currency or decimal handling is applied here.
	 */
	private String emvClessPinlessDebitAmount		= null;
	
	/**
	 * Null until set. Callers must check before reading capabilities from it.
	 */
	private IngenicoEmvTerminalCapabilities terminalCapabilitiesBaseline = null;
	
	// Card reader status: enabled card reader input modes
	EnumSet<IngenicoCardReaderMode> enabledCardReaderInputModes = EnumSet.noneOf(IngenicoCardReaderMode.class);
	
	/**
	 * Get the RBA SDK version string.
	 * 
	 * @return the RBA SDK version string, or null if there is none. 
	 */
	public String getRbaSdkVersion() {
		return rbaSdkVersion;
	}

	/**
	 * Set the RBA SDK version string.
	 *  
	 * @param rbaSdkVersion the RBA SDK version string.
	 */
	public void setRbaSdkVersion(String rbaSdkVersion) {
		this.rbaSdkVersion = rbaSdkVersion;
	}

	/**
	 * Get the internal model of the device, e.g., "ipp350"
	 *  
	 * @return the internal model of the device, e.g., "ipp350".
	 */
	public String getDeviceModel() {
		return deviceModel;
	}

	/**
	 * Set the internal model of the device, e.g., "ipp350"
	 *  
	 * @param deviceModel the internal model of the device, e.g., "ipp350".
	 */
	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	/**
	 * Get the friendly device name.
	 * 
	 * @return the friendly device name.
	 */
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * Set the friendly device name.
	 * 
	 * @param deviceName the friendly device name.
	 */
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * Get the device serial number.
	 * 
	 * @return the device serial number.
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Set the device serial number.
	 * 
	 * @param serialNumber the device serial number.
	 */
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * Get the hardware configuration reference.
	 * 
	 * @return the hardware configuration reference.
	 */
	public String getHardwareConfigReference() {
		return hardwareConfigReference;
	}

	/**
	 * Set the hardware configuration reference.
	 * 
	 * @param hardwareConfigReference the hardware configuration reference.
	 */
	public void setHardwareConfigReference(String hardwareConfigReference) {
		this.hardwareConfigReference = hardwareConfigReference;
	}

	/**
	 * Get the OS Version.
	 * 
	 * @return the OS Version.
	 */
	public String getOsVersion() {
		return osVersion;
	}

	/**
	 * Set the OS Version.
	 * 
	 * @param osVersion the OS Version.
	 */
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	/**
	 * Get the application version.
	 * 
	 * @return the application version.
	 */
	public String getAppVersion() {
		return appVersion;
	}

	/**
	 * Set the application version.
	 * 
	 * @param appVersion the application version.
	 */
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	/**
	 * Get the security library version.
	 * 
	 * @return the security library version.
	 */
	public String getSecurityLibVersion() {
		return securityLibVersion;
	}

	/**
	 * Set the security library version.
	 * 
	 * @param securityLibVersion the security library version.
	 */
	public void setSecurityLibVersion(String securityLibVersion) {
		this.securityLibVersion = securityLibVersion;
	}

	/**
	 * Get the security module version.
	 * 
	 * @return the security module version.
	 */
	public String getSecurityModuleVersion() {
		return securityModuleVersion;
	}

	/**
	 * Set the security module version.
	 * 
	 * @param securityModuleVersion the security module version.
	 */
	public void setSecurityModuleVersion(String securityModuleVersion) {
		this.securityModuleVersion = securityModuleVersion;
	}

	/**
	 * Get the TDA version.
	 * 
	 * @return the TDA version.
	 */
	public String getTdaVersion() {
		return tdaVersion;
	}

	/**
	 * Set the TDA version.
	 * 
	 * @param tdaVersion the TDA version.
	 */
	public void setTdaVersion(String tdaVersion) {
		this.tdaVersion = tdaVersion;
	}

	/**
	 * Get the EFTL version.
	 * 
	 * @return the EFTL version.
	 */
	public String getEftlVersion() {
		return eftlVersion;
	}

	/**
	 * Set the EFTL version.
	 * 
	 * @param eftlVersion the EFTL version.
	 */
	public void setEftlVersion(String eftlVersion) {
		this.eftlVersion = eftlVersion;
	}

	/**
	 * Get the EFTP version.
	 * 
	 * @return the EFTP version.
	 */
	public String getEftpVersion() {
		return eftpVersion;
	}

	/**
	 * Set the EFTP version.
	 * 
	 * @param eftpVersion the EFTP version.
	 */
	public void setEftpVersion(String eftpVersion) {
		this.eftpVersion = eftpVersion;
	}

	/**
	 * Get the PCI version.
	 * 
	 * @return the PCI version.
	 */
	public String getPciVersion() {
		return pciVersion;
	}

	/**
	 * Set the PCI version.
	 * 
	 * @param pciVersion the PCI version.
	 */
	public void setPciVersion(String pciVersion) {
		this.pciVersion = pciVersion;
	}

	/**
	 * Get the digitizer version.
	 * 
	 * @return the digitizer version.
	 */
	public String getDigitizerVersion() {
		return digitizerVersion;
	}

	/**
	 * Set the digitizer version.
	 * 
	 * @param digitizerVersion the digitizer version.
	 */
	public void setDigitizerVersion(String digitizerVersion) {
		this.digitizerVersion = digitizerVersion;
	}

	/**
	 * Get the RAM size.
	 * 
	 * @return the RAM size.
	 */
	public String getRamSize() {
		return ramSize;
	}

	/**
	 * Set the RAM size.
	 * 
	 * @param ramSize the RAM size.
	 */
	public void setRamSize(String ramSize) {
		this.ramSize = ramSize;
	}

	/**
	 * Get the flash size.
	 * 
	 * @return the flash size.
	 */
	public String getFlashSize() {
		return flashSize;
	}

	/**
	 * Set the flash size.
	 * 
	 * @param flashSize the flash size.
	 */
	public void setFlashSize(String flashSize) {
		this.flashSize = flashSize;
	}

	/**
	 * Get the manufacture date.
	 * 
	 * @return the manufacture date.
	 */
	public String getManufactureDate() {
		return manufactureDate;
	}

	/**
	 * Set the manufacture date.
	 * 
	 * @param manufactureDate the manufacture date.
	 */
	public void setManufactureDate(String manufactureDate) {
		this.manufactureDate = manufactureDate;
	}

	/**
	 * Get the manufacture ID.
	 * 
	 * @return the manufacture ID.
	 */
	public String getManufactureId() {
		return manufactureId;
	}

	/**
	 * Set the manufacture ID.
	 * 
	 * @param manufactureId the manufacture ID.
	 */
	public void setManufactureId(String manufactureId) {
		this.manufactureId = manufactureId;
	}

	/**
	 * Get the manufacture serial number representation.
	 * 
	 * @return the manufacture serial number representation.
	 */
	public String getManufactureSerialNumber() {
		return manufactureSerialNumber;
	}

	/**
	 * Set the manufacture serial number representation.
	 * 
	 * @param manufactureSerialNumber the manufacture serial number representation.
	 */
	public void setManufactureSerialNumber(String manufactureSerialNumber) {
		this.manufactureSerialNumber = manufactureSerialNumber;
	}

	/**
	 * Get the CPEM type.
	 * 
	 * @return the CPEM type.
	 */
	public String getCpemType() {
		return cpemType;
	}

	/**
	 * Set the CPEM type.
	 * 
	 * @param cpemType the CPEM type.
	 */
	public void setCpemType(String cpemType) {
		this.cpemType = cpemType;
	}

	/**
	 * Get the pen status.
	 * 
	 * @return the pen status.
	 */
	public String getPenStatus() {
		return penStatus;
	}

	/**
	 * Set the pen status.
	 * 
	 * @param penStatus the pen status.
	 */
	public void setPenStatus(String penStatus) {
		this.penStatus = penStatus;
	}

	/**
	 * Get the payment application name.
	 * 
	 * @return the payment application name.
	 */
	public String getPaymentAppName() {
		return paymentAppName;
	}

	/**
	 * Set the payment application name.
	 * 
	 * @param paymentAppName the payment application name.
	 */
	public void setPaymentAppName(String paymentAppName) {
		this.paymentAppName = paymentAppName;
	}

	/**
	 * Get the payment application version.
	 * 
	 * @return the payment application version.
	 */
	public String getPaymentAppVersion() {
		return paymentAppVersion;
	}

	/**
	 * Set the payment application version.
	 * 
	 * @param paymentAppVersion the payment application version.
	 */
	public void setPaymentAppVersion(String paymentAppVersion) {
		this.paymentAppVersion = paymentAppVersion;
	}

	/**
	 * Get the Fenterio configuration version.
	 * 
	 * @return the Fenterio configuration version.
	 */
	public String getFenterioConfigVersion() {
		return fenterioConfigVersion;
	}

	/**
	 * Set the Fenterio configuration version.
	 * 
	 * @param fenterioConfigVersion the Fenterio configuration version.
	 */
	public void setFenterioConfigVersion(String fenterioConfigVersion) {
		this.fenterioConfigVersion = fenterioConfigVersion;
	}

	/**
	 * Get the Fenterio Configuration branding.
	 * 
	 * @return the Fenterio Configuration branding.
	 */
	public String getFenterioConfigBranding() {
		return fenterioConfigBranding;
	}

	/**
	 * Set the Fenterio Configuration branding.
	 * 
	 * @param fenterioConfigBranding the Fenterio Configuration branding.
	 */
	public void setFenterioConfigBranding(String fenterioConfigBranding) {
		this.fenterioConfigBranding = fenterioConfigBranding;
	}

	/**
	 * Get the total number of MSR swipes.
	 * 
	 * @return the total number of MSR swipes.
	 */
	public String getCountMsrSwipes() { 
		return countMsrSwipes; 
	} 

	/**
	 * Set the total number of MSR swipes.
	 * 
	 * @param countMsrSwipes the total number of MSR swipes.
	 */
	public void setCountMsrSwipes(String countMsrSwipes) {
		this.countMsrSwipes = countMsrSwipes;
	}
	  
	/**
	 * Get the number of bad track 1 reads.
	 * 
	 * @return the number of bad track 1 reads.
	 */
	public String getCountBadTrack1Reads() { 
		return countBadTrack1Reads; 
	} 

	/**
	 * Set the number of bad track 1 reads.
	 * 
	 * @param countBadTrack1Reads the number of bad track 1 reads.
	 */
	public void setCountBadTrack1Reads(String countBadTrack1Reads) {
		this.countBadTrack1Reads = countBadTrack1Reads;
	}
	  
	/**
	 * Get the number of bad track 2 reads.
	 * 
	 * @return the number of bad track 2 reads.
	 */
	public String getCountBadTrack2Reads(){ 
		return countBadTrack2Reads; 
	} 

	/**
	 * Set the number of bad track 2 reads.
	 * 
	 * @param countBadTrack2Reads the number of bad track 2 reads.
	 */
	public void setCountBadTrack2Reads(String countBadTrack2Reads) {
		this.countBadTrack2Reads = countBadTrack2Reads;
	}
	  
	/**
	 * Get the number of bad track 3 reads.
	 * 
	 * @return the number of bad track 3 reads.
	 */
	public String getCountBadTrack3Reads(){ 
		return countBadTrack3Reads; 
	} 

	/**
	 * Set the number of bad track 3 reads.
	 * 
	 * @param countBadTrack3Reads the number of bad track 3 reads.
	 */
	public void setCountBadTrack3Reads(String countBadTrack3Reads) {
		this.countBadTrack3Reads = countBadTrack3Reads;
	}
	  
	/**
	 * Get the total number of signatures captured.
	 * 
	 * @return the total number of signatures captured.
	 */
	public String getCountSignatures(){ 
		return countSignatures; 
	} 

	/**
	 * Set the total number of signatures captured.
	 * 
	 * @param countSignatures the total number of signatures captured.
	 */
	public void setCountSignatures(String countSignatures) {
		this.countSignatures = countSignatures;
	}
	  
	/**
	 * Get the total number of times the card reader has been rebooted.
	 * 
	 * @return the total number of times the card reader has been rebooted.
	 */	  
	public String getCountReboots(){ 
		return countReboots; 
	} 

	/**
	 * Set the total number of times the card reader has been rebooted.
	 * 
	 * @param countReboots the total number of times the card reader has been rebooted.
	 */
	public void setCountReboots(String countReboots) {
		this.countReboots = countReboots;
	}
	  
	/**
	 * Get the pinless debit amount used for EMV contactless transactions.
	 *  
	 * @return the pinless debit amount used for EMV contactless transactions.
	 */
	public String getEmvClessPinlessDebitAmount() {
		return emvClessPinlessDebitAmount;
	}

	/**
	 * Set the pinless debit amount used for EMV contactless transactions.
	 * 
	 * @param emvClessPinlessDebitAmount the pinless debit amount used for EMV contactless transactions.
	 */
	public void setEmvClessPinlessDebitAmount(String emvClessPinlessDebitAmount) {
		this.emvClessPinlessDebitAmount = emvClessPinlessDebitAmount;
	}

	/**
	 * Get the baseline terminal information for processing an EMV chip transaction.
	 * 
	 * @return the baseline terminal information
	 */
	public IngenicoEmvTerminalCapabilities getTerminalCapabilitiesBaseline() {
		return terminalCapabilitiesBaseline;
	}

	/**
	 * Set the baseline terminal information for processing an EMV chip transaction.
	 * 
	 * @param terminalCapabilitiesBaseline the baseline terminal information
	 */
	public void setTerminalCapabilitiesBaseline(IngenicoEmvTerminalCapabilities terminalCapabilitiesBaseline) {
		this.terminalCapabilitiesBaseline = terminalCapabilitiesBaseline;
	}

	/**
	 * Get the enabled card reader input modes.
	 * 
	 * @return the enabled card reader input modes.
	 */
	public EnumSet<IngenicoCardReaderMode> getEnabledCardReaderInputModes() {
		// Returns the live set, not a copy. Changes made through it alter this object.
		return enabledCardReaderInputModes;
	}
	
	/**
	 * Add one or more card reader input modes to the enabled ones.
	 * 
	 * @param enabledCardReaderInputModes the card reader input modes to add.
	 */
	public void setEnabledCardReaderInputModes(EnumSet<IngenicoCardReaderMode> enabledCardReaderInputModes) {
		// Despite the name, this merges the given modes into the existing set and never removes
		// any. Setting modes {X} and then {Y} leaves {X, Y}. To drop a mode, remove it from the
		// set returned by the getter. A null argument throws NullPointerException.
		this.enabledCardReaderInputModes.addAll(enabledCardReaderInputModes);
	}

	/**
	 * Get the flag set to indicate that signature capture is currently supported by this card reader.
	 * 
	 * @return true if signature capture is currently supported.
	 */
	public boolean isSignatureCaptureSupported() {
		return signatureCaptureSupported;
	}

	/**
	 * Set the flag set to indicate that signature capture is currently supported by this card reader.
	 * 
	 * @param isSignatureCaptureSupported true if signature capture is currently supported.
	 */
	public void setSignatureCaptureSupported(boolean isSignatureCaptureSupported) {
		this.signatureCaptureSupported = isSignatureCaptureSupported;
	}

	/**
	 * Get the string value representing the charging state of the card reader.
	 * 
	 * @return the string value representing the charging state of the card reader.
	 */
	public String getBatteryChargingState() {
		return batteryChargingState;
	}

	/**
	 * Set the string value representing the charging state of the card reader.
	 * 
	 * @param batteryChargingState the string value representing the charging state of the card reader.
	 */
	public void setBatteryChargingState(String batteryChargingState) {
		this.batteryChargingState = batteryChargingState;
	}

	/**
	 * Get the string value representing the battery level of the card reader.
	 * 
	 * @return the string value representing the battery level of the card reader.
	 */
	public String getBatteryLevel() {
		return batteryLevel;
	}

	/**
	 * Set the string value representing the battery level of the card reader.
	 * 
	 * @param batteryLevel the string value representing the battery level of the card reader.
	 */
	public void setBatteryLevel(String batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	/**
	 * Is this device a v4 device?
	 * 
	 * @return true if this device is a v4 device.
	 */
	public boolean isV4Device() {
		// A UPP payment application makes the device v4 whatever its model, so the model checks
		// run only when that test fails.
		boolean isV4Device = isUppDevice();
		
		// UPP devices are v4 devices; otherwise decide by the device model.
		if (isV4Device == false) {
			// Starts from true and is cleared for any model that fails its rule. That is why the
			// v4 branches below are empty on purpose.
			isV4Device = true;
	
			if (deviceModel != null) {				
				// All model tests ignore case. ipp320v4, isc250 and iuc285 must match exactly, but
				// ismp4 only has to appear somewhere in the model. So "IPP320V4" is v4, "ipp320"
				// is not, and "iSMP4-ext" is.
				if (deviceModel.compareToIgnoreCase("ipp320v4") == 0) {
					// All ipp320v4 variants are v4 devices.				
				} else if (deviceModel.toLowerCase().contains("ismp4") == true) {
					// All ismp4 variants are v4 devices.
				} else if (deviceModel.compareToIgnoreCase("isc250") == 0) {
					// Only isc250 variants whose hardware configuration reference begins with "31t" are v4 devices.
					if (	(hardwareConfigReference == null) ||
							(hardwareConfigReference.toLowerCase().startsWith("31t")) == false
					) {
						// An isc250 with a null hardware reference is not v4, and neither is one
						// whose reference starts with anything other than "31t". For example
						// "31T0123" qualifies and "30T0123" does not.
						isV4Device = false;
					}				
				} else if (deviceModel.compareToIgnoreCase("iuc285") == 0) {
					// All iuc285 variants are v4 devices.				
				} else {
					isV4Device = false;
				}
			} else {
				// With no model reported, only the UPP check can make a device v4.
				isV4Device = false;
			}
		}
		
		return isV4Device;
	}

	/**
	 * Is this device a UPP device? It is identified by the payment application name
	 * containing "Unified Payment Platform".
	 * 
	 * @return true if this device is a UPP device.
	 */
	public boolean isUppDevice() {
		boolean isUppDevice = false;

		if (paymentAppName != null) {
			String paymentAppNameLower = paymentAppName.toLowerCase();
			// Both sides are lowercased, so the phrase matches regardless of case and anywhere in
			// the name.
			isUppDevice = paymentAppNameLower.contains("Unified Payment Platform".toLowerCase());
		}

		return isUppDevice;
	}

	/**
	 * Are these devices the same physical device? Compares device model, device name and serial number,
	 * ignoring case. Two null arguments are considered the same device.
	 * 
	 * @param ingenicoDeviceData1 IngenicoDeviceInformation object of the first device.
	 * @param ingenicoDeviceData2 IngenicoDeviceInformation object of the second device.
	 * @return true if the compared values match; false otherwise.
	 */
	public static boolean isSameDevice(IngenicoDeviceInformation ingenicoDeviceData1, IngenicoDeviceInformation ingenicoDeviceData2) {
		// Labeled block: each break leaves with false, and only running past every check sets
		// true.
		boolean isSameDevice = false;
		_isSameDeviceResult : {
			// Both null counts as the same device. Exactly one null does not.
			if (	(ingenicoDeviceData1 == null) &&
					(ingenicoDeviceData2 == null)
			) {
				isSameDevice = true;
				break _isSameDeviceResult;
			}

			if (	(ingenicoDeviceData1 == null) ||
					(ingenicoDeviceData2 == null)
			) {
				break _isSameDeviceResult;
			}

			String deviceModel1 = ingenicoDeviceData1.getDeviceModel();
			String deviceModel2 = ingenicoDeviceData2.getDeviceModel();
			
			// The same three-step rule applies to the model, name and serial. Null on both sides
			// is equal, null on one side fails, otherwise the values are compared ignoring case.
			if (	(deviceModel1 == null) &&
					(deviceModel2 != null)
			) {
				break _isSameDeviceResult;
			}

			if (	(deviceModel1 != null) &&
					(deviceModel2 == null)
			) {
				break _isSameDeviceResult;
			}

			// compareToIgnoreCase is reached only with both values non-null, because the two
			// checks above have already ruled out a one-sided null.
			if (	(deviceModel1 != null) &&
					(deviceModel1.compareToIgnoreCase(deviceModel2) != 0)
			) {
				break _isSameDeviceResult;
			}

			String deviceName1 = ingenicoDeviceData1.getDeviceName();
			String deviceName2 = ingenicoDeviceData2.getDeviceName();
			
			if (	(deviceName1 == null) &&
					(deviceName2 != null)
			) {
				break _isSameDeviceResult;
			}

			if (	(deviceName1 != null) &&
					(deviceName2 == null)
			) {
				break _isSameDeviceResult;
			}

			if (	(deviceName1 != null) &&
					(deviceName1.compareToIgnoreCase(deviceName2) != 0)
			) {
				break _isSameDeviceResult;
			}

			String serialNumber1 = ingenicoDeviceData1.getSerialNumber();
			String serialNumber2 = ingenicoDeviceData2.getSerialNumber();
			
			if (	(serialNumber1 == null) &&
					(serialNumber2 != null)
			) {
				break _isSameDeviceResult;
			}

			if (	(serialNumber1 != null) &&
					(serialNumber2 == null)
			) {
				break _isSameDeviceResult;
			}

			// Serial numbers are also compared ignoring case, so "ab12" and "AB12" count as the
			// same.
			if (	(serialNumber1 != null) &&
					(serialNumber1.compareToIgnoreCase(serialNumber2) != 0)
			) {
				break _isSameDeviceResult;
			}

			// Reached only when model, name and serial all agree. For example, models "IPP350" and
			// "ipp350" with equal names and serials are the same device.
			isSameDevice = true;
		}

		return isSameDevice;
	}
	
}

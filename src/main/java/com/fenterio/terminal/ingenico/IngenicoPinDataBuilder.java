/*
 * Builds an IngenicoPinData from a PIN string taken either from the live P31 PIN result parameter
 * or from caller-supplied EMV tag 99 text. Both entry points share buildPinData, which tags the
 * result with the encryption method read from the terminal configuration.
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.alnolix.rba_sdk.PARAMETER_ID;

public class IngenicoPinDataBuilder {

	private final IngenicoConfigurationHelper configurationHelper = IngenicoConfigurationHelper.getInstance();
	
	public IngenicoPinData readPinData(IngenicoRbaWrapper theWrapper) {
		String pinData = RbaOperation.getStringParam(PARAMETER_ID.P31_RES_PIN_DATA);
		return buildPinData(theWrapper, pinData);
	}

	public IngenicoPinData parsePinData(IngenicoRbaWrapper theWrapper, String emvTag99Data) {
		return buildPinData(theWrapper, emvTag99Data);
	}

	private IngenicoPinData buildPinData(IngenicoRbaWrapper theWrapper, String thePinData) {
		IngenicoPinData ingenicoPinData = new IngenicoPinData();

		// The configuration value read through the wrapper for the arguments "6" and "7" selects
		// the encryption method, and that method decides below whether a KSN is split off.
		String encryptionMethodCode = configurationHelper.readConfigurationParameter(theWrapper, "6", "7");
		IngenicoPinEntryEncryptionMethod encryptionMethod = IngenicoPinEntryEncryptionMethod.getMethodById(encryptionMethodCode);
		ingenicoPinData.setEncryptionMethod(encryptionMethod);

		// For DUKPT the last 20 characters are the KSN and the rest is the PIN block; missing or
		// shorter input is passed through as it is.
		if (encryptionMethod == IngenicoPinEntryEncryptionMethod.DUKPT && thePinData != null && thePinData.length() >= 20) {
			int pinDataLength = thePinData.length();
			// For a 36-character input, characters 16 to 35 become the KSN and characters 0 to 15
			// the PIN block.
			ingenicoPinData.setKsn(thePinData.substring(pinDataLength - 20, pinDataLength));
			ingenicoPinData.setPinData(thePinData.substring(0, pinDataLength - 20));
		} else {
			ingenicoPinData.setPinData(thePinData);
		}

		return ingenicoPinData;
	}
}

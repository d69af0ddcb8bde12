/*
 * Asks the PIN pad to compute a MAC using a master key index and an encrypted session key, taken
 * either from the request or from the configuration helper. It checks the session key length and
 * builds one M80 message with the index, key, length and Base64 MAC data. It then wipes the
 * request's data and sends the message through the shared dispatcher. getResponse wraps only the
 * MAC value read back through RbaOperation.
 */
package com.fenterio.terminal.ingenico.operation;

import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.commerce.rbaconnector.ParamData;
import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.fenterio.terminal.ingenico.IngenicoConfigurationHelper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperException2;
import com.fenterio.terminal.ingenico.dto.IngenicoMacValueCalculationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoMacValueCalculationResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.util.Base64Encoder;
import com.fenterio.terminal.ingenico.util.StringUtil2;
import com.alnolix.rba_sdk.ERROR_ID;
import com.alnolix.rba_sdk.MESSAGE_ID;
import com.alnolix.rba_sdk.PARAMETER_ID;

import java.util.ArrayList;

class MasterSessionMacKeyCalculator implements MacValueCalculator {

	@Override
	public ERROR_ID calculateMacValue(IngenicoMacValueCalculationRequest request, IngenicoRbaWrapper theWrapper, CommerceLogger logger) throws IngenicoRbaWrapperException2 {
		IngenicoConfigurationHelper configurationHelper = IngenicoConfigurationHelper.getInstance();

		int macKeyIndexRequested = request.getMacKeyIndex();
		String sessionKeyRequested = request.getSessionKey();

		// cache parameters for wiping
		byte[] macData = request.getMacData();
		boolean isDataPreEncoded = request.isDataPreEncoded();

		// A requested index of -1 selects index 9; any other value, for example 3, is sent as is.
		int macKeyIndex = macKeyIndexRequested == -1 ? 9 : macKeyIndexRequested;
		int sessionKeyLength = -1;
		String sessionKey;

		// When the request holds no usable key, the configured session key is used. If no
		// configured key is loaded, an error is thrown before anything is sent.
		if (!StringUtil2.isNotBlank(sessionKeyRequested)) {
			if (!configurationHelper.isMacSessionKeyLoaded()) {
				throw new IngenicoRbaWrapperException2(IngenicoRbaWrapperError.MacSecurityError.MacSessionKeyNotLoaded);
			}
			
			sessionKey = configurationHelper.getMacSessionKey();
		} else {
			sessionKey = sessionKeyRequested;
		}

		// The device length code follows the key's character count: 16 characters give 1, 32 give
		// 2, and any other length throws. If the configured key is blank, this block is skipped
		// and the length is sent as -1.
		if (StringUtil2.isNotBlank(sessionKey)) {
			switch (sessionKey.length()) {
				case 16:
					sessionKeyLength = 1;
					break;
				case 32:
					sessionKeyLength = 2;
					break;
					default:
						throw new IngenicoRbaWrapperException2(IngenicoRbaWrapperError.MacSecurityError.MacSessionKeyLengthInvalid);
				}
		}
		
		// No KCV parameter is added here, unlike in the DUKPT calculator.
		ArrayList<ParamData> parameters = new ArrayList<ParamData>();
		parameters.add(new ParamData(PARAMETER_ID.P80_REQ_MASTER_KEY_IDX, Integer.toString(macKeyIndex), 0));
		parameters.add(new ParamData(PARAMETER_ID.P80_REQ_ENCR_MAC_SESSION_KEY, sessionKey, 0));
		parameters.add(new ParamData(PARAMETER_ID.P80_REQ_SESSION_KEY_LENGTH, Integer.toString(sessionKeyLength), 0));

		// if already base 64 encoded, we just turn the data back into string for Ingenico spec compatibility
		// otherwise we encode here first. we always send our data base64 encoded.
		String finalMacData;
		if (isDataPreEncoded) {
			finalMacData = new String(macData);
		} else {
			finalMacData = Base64Encoder.encodeToString(macData, false);
		}

		// do not hold onto the data longer than it needs to be
		request.cleanupMacDataInMemory();

		parameters.add(new ParamData(PARAMETER_ID.P80_REQ_MAC_DATA, finalMacData, 0));
		ERROR_ID result = RbaMessageDispatcher.INSTANCE.sendMessage(theWrapper, MESSAGE_ID.M80_MAC_CALCULATION, parameters, null);
		logger.debug("[INGENICO] MacKeyCalculatorMasterSession::doMacValueCalculation :: {}", result);
		return result;
	}

	@Override
	public IngenicoMacValueCalculationResponse getResponse() {
		String macValue = RbaOperation.getStringParam(PARAMETER_ID.P80_RES_MAC_VALUE);

		return new IngenicoMacValueCalculationResponse(macValue);
	}
}

/*
 * Reads one string parameter from the RBA connector by ID and logs it at debug level, returning
 * null for both a missing and an empty value.
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.alnolix.rba_sdk.PARAMETER_ID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IngenicoParameterReader {

	private static final Logger logger = LoggerFactory.getLogger(IngenicoParameterReader.class);
	private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);
	
	public String getParameter(PARAMETER_ID theParamId) {
		String paramValue = RbaOperation.getStringParam(theParamId);
		commerceLogger.debug("[INGENICO] getParameter :: " + theParamId + " == " + paramValue);
		// Callers therefore only need to test for null.
		if (paramValue != null && !paramValue.isEmpty()) {
			return paramValue;
		}
		return null;
	}
}

/*
 * Reads and writes terminal variables over the RBA SDK and builds signature capture and language
 * handling on top of them. Each public getter names an IngenicoVariable and delegates to
 * getVariable, which sends a get-variable message through RbaMessageDispatcher and then reads the
 * status and data from RbaOperation's parameters, returning the data or null; setVariable sends a
 * set-variable message the same way and only logs the outcome. Signature capture reads a block
 * count, then that many blocks in order, and joins them. The language methods map ECLLanguageCode
 * to the terminal's language IDs, write the current or default language, read it back to check,
 * and fall back to the default or a country-based language when the write does not stick.
 * getVariable is synchronized on the class, so two getVariable calls cannot interleave their send
 * and parameter reads.
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLLanguageUtils;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.commerce.rbaconnector.ParamData;
import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.fenterio.terminal.ingenico.dto.IngenicoSignatureCaptureResponse;
import com.fenterio.terminal.ingenico.operation.RbaMessageDispatcher;
import com.fenterio.terminal.ingenico.util.CardDataUtil;
import com.fenterio.terminal.ingenico.util.StringUtil2;
import com.alnolix.rba_sdk.ERROR_ID;
import com.alnolix.rba_sdk.MESSAGE_ID;
import com.alnolix.rba_sdk.PARAMETER_ID;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IngenicoRbaVariables {
	private static final String LANGUAGE_ENGLISH_ID = "1";
	private static final String LANGUAGE_SPANISH_ID = "2";
	private static final String LANGUAGE_FRENCH_ID = "3";
	private static final Logger slf4jLogger = LoggerFactory.getLogger(IngenicoRbaVariables.class);
	private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(slf4jLogger);

	/**
	 * Builds the enum constant name from the index, so "3" reads SIGNATURE_BLOCK_3; an index with
	 * no constant, such as "10", makes valueOf throw IllegalArgumentException.
	 */
	private static String getSignatureBlock(final IngenicoRbaWrapper theWrapper, final String signatureBlockIndicator) {
		IngenicoVariable ingenicoVariable = IngenicoVariable.valueOf(
				String.format("SIGNATURE_BLOCK_%s", signatureBlockIndicator)
		);
		String result = getVariable(theWrapper, ingenicoVariable);
		return result;
	}

	private static String getSignatureSizeInBlocks(final IngenicoRbaWrapper theWrapper) {
		String result = getVariable(theWrapper, IngenicoVariable.SIGNATURE_SIZE_IN_BLOCKS);
		return result;
	}

	/**
	 * Sends no message; it reads P20_RES_STATUS from RbaOperation's current parameters and maps it
	 * through getStatusById.
	 */
	public static IngenicoSignatureCaptureResponseStatus getSignatureCaptureStatus() {
		String statusCode = RbaOperation.getStringParam(PARAMETER_ID.P20_RES_STATUS);
		commerceLogger.debug("[INGENICO] getVariable - P20_RES_STATUS: " + statusCode);

		return IngenicoSignatureCaptureResponseStatus.getStatusById(statusCode);
	}
	/**
	 * An empty string is valid - represents an empty signature. Null or whitespace only indicates an error
	 */
	public static IngenicoSignatureCaptureResponse getSignatureCaptureResponse(final IngenicoRbaWrapper theWrapper) {
		IngenicoSignatureCaptureResponse response;

		String numberOfDataBlocksResult = getSignatureSizeInBlocks(theWrapper);

		// A null or blank count means the count read failed, so the whole response is null; a
		// count of "0" skips the loop and yields a response with empty signature data.
		if (numberOfDataBlocksResult != null && !numberOfDataBlocksResult.trim().isEmpty()) {
			// A non-numeric count throws NumberFormatException here. A count of "3" reads blocks
			// 0, 1 and 2 and appends them in that order; a count above 10 reaches an index with no
			// SIGNATURE_BLOCK constant.
			int numberOfDataBlocks = new Integer(numberOfDataBlocksResult);
			StringBuilder signatureData = new StringBuilder(5000);
			for (int i = 0; i < numberOfDataBlocks; i++) {
				String signatureBlock = getSignatureBlock(theWrapper, Integer.toString(i));
				if (signatureBlock == null) {
					// a block could not be read, so the signature data is incomplete
					return null;
				}
				signatureData.append(signatureBlock);
			}

			// signature data format is configuration parameter 9.5
			String dataFormatCode = IngenicoConfigurationHelper.getInstance().readConfigurationParameter(theWrapper, "9", "5");
			IngenicoSignatureCaptureDataFormat dataFormat = IngenicoSignatureCaptureDataFormat.getDataFormatTypeById(dataFormatCode);
			response = new IngenicoSignatureCaptureResponse(dataFormat, signatureData.toString());
		}
		else {
			// complete failure getting the signature data
			response = null;
		}

		return response;
	}

	/**
	 * This and the getters that follow are one-line delegations to getVariable, so each returns
	 * the terminal's raw string, possibly empty, or null when the send or status check fails.
	 */
	public static String getServiceCodeOnDemand(final IngenicoRbaWrapper theWrapper) {
		String result = getVariable(theWrapper, IngenicoVariable.SERVICE_CODE_ON_DEMAND);
		return result;
	}

	public static String getEncryptionTypeCodeOnDemand(final IngenicoRbaWrapper theWrapper) {
		String result = getVariable(theWrapper, IngenicoVariable.ENCRYPTION_TYPE_CODE_ON_DEMAND);
		return result;
	}

	public static String getPanOnDemand(final IngenicoRbaWrapper theWrapper) {
		String result = getVariable(theWrapper, IngenicoVariable.PAN_ON_DEMAND);
		return result;
	}

	public static String getAccountNameOnDemand(final IngenicoRbaWrapper theWrapper) {
		String result = getVariable(theWrapper, IngenicoVariable.ACCOUNT_NAME_ON_DEMAND);
		return result;
	}

	public static String getExpirationDateOnDemand(final IngenicoRbaWrapper theWrapper) {
		String result = getVariable(theWrapper, IngenicoVariable.EXPIRATION_DATE_ON_DEMAND);
		return result;
	}

	public static String getPan(final IngenicoRbaWrapper theWrapper) {
		String result = getVariable(theWrapper, IngenicoVariable.PAN);
		return result;
	}

	public static String getAccountName(final IngenicoRbaWrapper theWrapper) {
		String result = getVariable(theWrapper, IngenicoVariable.ACCOUNT_NAME);
		return result;
	}

	public static String getExpirationDate(final IngenicoRbaWrapper theWrapper) {
		String result = getVariable(theWrapper, IngenicoVariable.EXPIRATION_DATE);
		return result;
	}

	public static String getPaymentType(final IngenicoRbaWrapper theWrapper) {
		String result = getVariable(theWrapper, IngenicoVariable.PAYMENT_TYPE);
		return result;
	}

	public static String getTrack1Data(final IngenicoRbaWrapper theWrapper) {
		String result = getVariable(theWrapper, IngenicoVariable.TRACK1_DATA);
		return result;
	}

	public static String getTrack2Data(final IngenicoRbaWrapper theWrapper) {
		String result = getVariable(theWrapper, IngenicoVariable.TRACK2_DATA);
		return result;
	}

	public static String getDefaultLanguageId(final IngenicoRbaWrapper theWrapper) {
		String result = getVariable(theWrapper, IngenicoVariable.DEFAULT_LANGUAGE);
		return result;
	}

	public static String getCurrentLanguageId(final IngenicoRbaWrapper theWrapper) {
		String result = getVariable(theWrapper, IngenicoVariable.CURRENT_LANGUAGE);
		return result;
	}

	public static String getServiceCode(final IngenicoRbaWrapper theWrapper) {
		String result = getVariable(theWrapper, IngenicoVariable.SERVICE_CODE);
		return result;
	}

	public static String getEncryptionTypeCode(final IngenicoRbaWrapper theWrapper) {
		String result = getVariable(theWrapper, IngenicoVariable.ENCRYPTION_TYPE_CODE);
		return result;
	}

	public static String getTerminalTime(final IngenicoRbaWrapper theWrapper) {
		String terminalTime = getVariable(theWrapper, IngenicoVariable.TERMINAL_TIME);
		return terminalTime;
	}

	public static String getAutomaticRebootCounter(final IngenicoRbaWrapper theWrapper) {
		String getAutomaticRebootCounter = getVariable(theWrapper, IngenicoVariable.AUTOMATIC_REBOOT_COUNTER);
		return getAutomaticRebootCounter;
	}

	//*************************************************************************
	//here come the generic delegation. Use the methods above
	//*************************************************************************
	private static synchronized String getVariable(final IngenicoRbaWrapper theWrapper, IngenicoVariable variable) {
		// The request carries only the variable's ID. Null is returned in three cases, each logged
		// as an error: the send does not return RESULT_SUCCESS, the status maps to no
		// IngenicoVariableResponseStatus, or it maps to a non-SUCCESS status.
		ArrayList<ParamData> parameters = new ArrayList<ParamData>();

		parameters.add(new ParamData(PARAMETER_ID.P29_REQ_VARIABLE_ID, variable.getId(), 0));

		ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(theWrapper, MESSAGE_ID.M29_GET_VARIABLE, parameters, null);

		if (errorId == ERROR_ID.RESULT_SUCCESS) {
			// Status, ID and data are read from RbaOperation after the send returns, not from the
			// send's return value, which is only an ERROR_ID.
			String rawResponseStatus = RbaOperation.getStringParam(PARAMETER_ID.P29_RES_STATUS);
			IngenicoVariableResponseStatus responseStatus = IngenicoVariableResponseStatus.getStatusById(rawResponseStatus);

			if (responseStatus != null) {
				if (IngenicoVariableResponseStatus.SUCCESS == responseStatus) {
					String responseVariableId = RbaOperation.getStringParam(PARAMETER_ID.P29_RES_VARIABLE_ID);
					String responseVariableData = RbaOperation.getStringParam(PARAMETER_ID.P29_RES_VARIABLE_DATA);

					// PAN_ON_DEMAND is logged masked by CardDataUtil.maskPan; PAN and both track
					// variables are logged as <hidden>; every other variable's data is logged as
					// received.
					if (variable == IngenicoVariable.PAN_ON_DEMAND) {
						String maskedPan = CardDataUtil.maskPan(responseVariableData);
						commerceLogger.debug("[INGENICO] getVariable: id={} name={} value={}", responseVariableId, variable.name(), maskedPan);
					} else if (variable == IngenicoVariable.PAN || variable == IngenicoVariable.TRACK1_DATA
							|| variable == IngenicoVariable.TRACK2_DATA) {
						// card data is never written to the log
						commerceLogger.debug("[INGENICO] getVariable: id={} name={} value=<hidden>", responseVariableId, variable.name());
					} else {
						commerceLogger.debug("[INGENICO] getVariable: id={} name={} value={}", responseVariableId, variable.name(), responseVariableData);
					}

					return responseVariableData;
				} else {
					commerceLogger.error("[INGENICO] getVariable command failed: name={} responseStatus={}", variable.name(), responseStatus.name());
					return null;
				}
			} else {
				commerceLogger.error("[INGENICO] getVariable command failed unexpected status: name={} rawResponseStatus={}", variable.name(), rawResponseStatus);
				return null;
			}
		} else {
			commerceLogger.error("[INGENICO] getVariable command failed: name={} errorId={}", variable.name(), errorId.name());
			return null;
		}
	}

	private static void setVariable(final IngenicoRbaWrapper theWrapper, IngenicoVariable variable, String data) {
		// Unlike getVariable, this is not synchronized and returns nothing, so callers cannot see
		// a failed write; the language methods check by reading the variable back. A non-SUCCESS
		// status is logged at debug, while an unrecognized status or a send error is logged at
		// error.
		ArrayList<ParamData> parameters = new ArrayList<ParamData>();

		parameters.add(new ParamData(PARAMETER_ID.P28_REQ_RESPONSE_TYPE, "1", 0));
		parameters.add(new ParamData(PARAMETER_ID.P28_REQ_VARIABLE_ID, variable.getId(), 0));
		parameters.add(new ParamData(PARAMETER_ID.P28_REQ_VARIABLE_DATA, data, 0));

		ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(theWrapper, MESSAGE_ID.M28_SET_VARIABLE, parameters, null);

		if (errorId == ERROR_ID.RESULT_SUCCESS) {
			String rawResponseStatus = RbaOperation.getStringParam(PARAMETER_ID.P28_RES_STATUS);
			IngenicoVariableResponseStatus responseStatus = IngenicoVariableResponseStatus.getStatusById(rawResponseStatus);

			if (responseStatus != null) {
				if (IngenicoVariableResponseStatus.SUCCESS == responseStatus) {
					commerceLogger.debug("[INGENICO] setVariable: name={} data={} responseStatus={}", variable.name(), data, responseStatus.name());
				} else {
					commerceLogger.debug("[INGENICO] setVariable command failed: name={} data={} responseStatus={}", variable.name(), data, responseStatus.name());
				}
			} else {
				commerceLogger.error("[INGENICO] setVariable command failed unexpected status: name={} data={} rawResponseStatus={}", variable.name(), data, rawResponseStatus);
			}
		} else {
			commerceLogger.error("[INGENICO] setVariable command failed: name={} data={} errorId={}", variable.name(), data, errorId.name());
		}
	}

	/**
	 * Each constant holds the ID sent as the request's variable ID. getSignatureBlock builds the
	 * SIGNATURE_BLOCK_0 to SIGNATURE_BLOCK_9 names by index, so only ten blocks are addressable.
	 */
	private enum IngenicoVariable {
		USER_RUNTIME_25("25"),

		TERMINAL_TIME("201"),
		SERVICE_CODE_ON_DEMAND("394"),
		ENCRYPTION_TYPE_CODE_ON_DEMAND("395"),
		PAN_ON_DEMAND("398"),
		ACCOUNT_NAME_ON_DEMAND("399"),
		EXPIRATION_DATE_ON_DEMAND("400"),
		PAN("401"),
		ACCOUNT_NAME("402"),
		EXPIRATION_DATE("403"),
		PAYMENT_TYPE("404"),
		TRACK1_DATA("406"),
		TRACK2_DATA("407"),
		DEFAULT_LANGUAGE("409"),
		CURRENT_LANGUAGE("410"),
		SERVICE_CODE("413"),
		ENCRYPTION_TYPE_CODE("414"),
		AUTOMATIC_REBOOT_COUNTER("500"),

		SIGNATURE_BLOCK_0("700"),
		SIGNATURE_BLOCK_1("701"),
		SIGNATURE_BLOCK_2("702"),
		SIGNATURE_BLOCK_3("703"),
		SIGNATURE_BLOCK_4("704"),
		SIGNATURE_BLOCK_5("705"),
		SIGNATURE_BLOCK_6("706"),
		SIGNATURE_BLOCK_7("707"),
		SIGNATURE_BLOCK_8("708"),
		SIGNATURE_BLOCK_9("709"),
		SIGNATURE_SIZE_IN_BLOCKS("712");

		private final String id;

		private IngenicoVariable(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	public static ECLLanguageCode setCardReaderLanguage(final IngenicoRbaWrapper theWrapper, ECLLanguageCode language) {

		// UNSET and UNKNOWN skip the write and fall back to the terminal default. Any other
		// language is mapped with rbaIdFromLanguageCode, so a code without its own ID is sent as
		// "1"; on success the requested code itself is returned, not the code for the ID sent.
		if (!(language == ECLLanguageCode.UNSET || language == ECLLanguageCode.UNKNOWN)) {
			String lang = rbaIdFromLanguageCode(language);
			if (!trySetCurrentLanguage(theWrapper, lang)) {
				commerceLogger.warn("Failed to set current card reader language to " + lang
									+ ". Reverting to card reader default");
				return revertToDefaultLanguage(theWrapper);
			}
		}
		else {
			commerceLogger.debug("Language not specified or unknown: " + language.name()
								 + ". Reverting to card reader default");
			return revertToDefaultLanguage(theWrapper);
		}

		return language;
	}

	private static boolean trySetCurrentLanguage(final IngenicoRbaWrapper theWrapper, String language) {
		// Up to three rounds of write then read-back, and a null read-back counts as success.
		// Example: writing "2" and reading "2" returns true in the first round; reading "1" in all
		// three rounds returns false.
		for (int looper = 0; looper < 3; looper++) {
			setVariable(theWrapper, IngenicoVariable.CURRENT_LANGUAGE, language);
			String currentIngenicoLanguageId = getCurrentLanguageId(theWrapper);
			if (currentIngenicoLanguageId == null || language.compareToIgnoreCase(currentIngenicoLanguageId) == 0) {
				commerceLogger.debug("Card reader current language set to " + language);
				return true;
			}
		}
		return false;
	}

	public static ECLLanguageCode revertToDefaultLanguage(final IngenicoRbaWrapper theWrapper) {
		// Copies the terminal default into the current language and returns the code for the
		// default ID that was read, without checking the write.
		String defaultIngenicoLanguageId = getDefaultLanguageId(theWrapper);
		setVariable(theWrapper, IngenicoVariable.CURRENT_LANGUAGE, defaultIngenicoLanguageId);
		return languageCodeFromRbaId(defaultIngenicoLanguageId);
	}

	public static ECLLanguageCode setDefaultCardReaderLanguage(final IngenicoRbaWrapper theWrapper,
															   ECLLanguageCode language,
															   ECLCountryCode countryCode) {
		// A single write and read-back, unlike the three tries for the current language; a null
		// read-back counts as success. A read-back mismatch, UNSET or UNKNOWN falls back to
		// useConfiguredDefaultLanguage, the only place countryCode is used.
		if (!(language == ECLLanguageCode.UNSET || language == ECLLanguageCode.UNKNOWN)) {
			String lang = rbaIdFromLanguageCode(language);
			setVariable(theWrapper, IngenicoVariable.DEFAULT_LANGUAGE, lang);
			String defaultIngenicoLanguageId = getDefaultLanguageId(theWrapper);
			if (defaultIngenicoLanguageId == null || lang.compareToIgnoreCase(defaultIngenicoLanguageId) == 0) {
				commerceLogger.trace("Card reader runtime default language set to " + language);
			}
			else {
				commerceLogger.warn("Failed to set default card reader language to " + lang
									+ ". Reverting to card reader configuration default");
				return useConfiguredDefaultLanguage(theWrapper, countryCode);
			}
		}
		else {
			commerceLogger.debug("Language not specified or unknown: " + language.name()
								 + ". Reverting the default to card reader configuration");
			return useConfiguredDefaultLanguage(theWrapper, countryCode);
		}
		return language;
	}

	public static ECLLanguageCode useConfiguredDefaultLanguage(final IngenicoRbaWrapper theWrapper, ECLCountryCode countryCode) {
		// Asks ECLLanguageUtils for the country's fallback with no language given, writes its ID
		// as the default, then copies that default into the current language. Example: a SPANISH
		// fallback writes "2" and returns SPANISH, whether or not the writes succeeded.
		ECLLanguageInformation languageInformation =
			ECLLanguageUtils.getFallbackLanguage(ECLLanguageCode.UNSET, countryCode);
		String permDefaultLang = rbaIdFromLanguageCode(languageInformation.getLanguageCode());
		setVariable(theWrapper, IngenicoVariable.DEFAULT_LANGUAGE, permDefaultLang);
		revertToDefaultLanguage(theWrapper);
		return languageCodeFromRbaId(permDefaultLang);
	}

	public static ECLLanguageCode languageCodeFromRbaId(String rbaLanguageId) {
		// Only "1", "2" and "3" map to ENGLISH, SPANISH and FRENCH; a blank ID or any other value,
		// such as "4", gives UNSET.
		ECLLanguageCode language = ECLLanguageCode.UNSET;
		if (StringUtil2.isNotBlank(rbaLanguageId)) {
			switch (rbaLanguageId) {
			case LANGUAGE_ENGLISH_ID:
				language = ECLLanguageCode.ENGLISH;
				break;
			case LANGUAGE_SPANISH_ID:
				language = ECLLanguageCode.SPANISH;
				break;
			case LANGUAGE_FRENCH_ID:
				language = ECLLanguageCode.FRENCH;
				break;
			default:
				break;
			}
		}
		return language;
	}

	public static String rbaIdFromLanguageCode(ECLLanguageCode language) {
		// SPANISH gives "2" and FRENCH gives "3"; every other constant, including ENGLISH, UNSET
		// and UNKNOWN, gives "1".
		String rbaLanguage;
		switch (language) {
		case SPANISH:
			rbaLanguage = LANGUAGE_SPANISH_ID;
			break;
		case FRENCH:
			rbaLanguage = LANGUAGE_FRENCH_ID;
			break;
		default:
			rbaLanguage = LANGUAGE_ENGLISH_ID;
			break;
		}
		return rbaLanguage;
	}

	public static ECLLanguageCode getCurrentLanguageCode(final IngenicoRbaWrapper theWrapper) {
		String currentIngenicoLanguageId = getCurrentLanguageId(theWrapper);
		return languageCodeFromRbaId(currentIngenicoLanguageId);
	}

	public static ECLLanguageCode getDefaultLanguageCode(final IngenicoRbaWrapper theWrapper) {
		String defaultIngenicoLanguageId = getDefaultLanguageId(theWrapper);
		return languageCodeFromRbaId(defaultIngenicoLanguageId);
	}

	/**
	 * Reads the current ID once and uses it for both the mapped code and the raw ID stored in the
	 * result; the country is always UNSET.
	 */
	public static ECLLanguageInformation getCurrentLanguageInformation(final IngenicoRbaWrapper theWrapper) {
		String currentIngenicoLanguageId = getCurrentLanguageId(theWrapper);
		ECLLanguageCode language = languageCodeFromRbaId(currentIngenicoLanguageId);
		return new ECLLanguageInformation(language, ECLCountryCode.UNSET, currentIngenicoLanguageId, null);
	}

	public static void showTotalAmount(final IngenicoRbaWrapper theWrapper, String formattedAmount) {
		// Example: "$12.50" becomes "Total: $12.50"; the amount is inserted as given, with no
		// formatting here.
		String totalAmountText = String.format("Total: %s", formattedAmount);
		setVariable(theWrapper, IngenicoVariable.USER_RUNTIME_25, totalAmountText);
	}

	public static void clearUserRuntimeVariable(final IngenicoRbaWrapper theWrapper) {
		commerceLogger.debug("clearing user runtime variable");
		// Writes a single space rather than an empty string to the variable that showTotalAmount
		// fills.
		setVariable(theWrapper, IngenicoVariable.USER_RUNTIME_25, " ");
	}
}

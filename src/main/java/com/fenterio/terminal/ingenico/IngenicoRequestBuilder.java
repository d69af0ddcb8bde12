/*
 * Builds request objects from data the RBA connector holds after a device message. The plain
 * authorization request is filled from P50 parameters plus card data gathered much as in
 * IngenicoCardReadDataBuilder, using the non-on-demand variable getters and always reading the
 * cardholder name. The EMV authorization request, confirmation and transaction preparation objects
 * wrap TLV data read through IngenicoTlvDataFactory. The confirmation also decodes three non-EMV
 * tags into enum codes.
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.fenterio.terminal.ingenico.dto.IngenicoAuthorizationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationConfirmation;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvTransactionPreparation;
import com.fenterio.terminal.ingenico.util.CardDataUtil;
import com.fenterio.terminal.ingenico.util.IngenicoTlvData;
import com.alnolix.rba_sdk.PARAMETER_ID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a utility class to obtain data that has to be extracted from any
 * available RBA connector after the RBA has set the parameters.
 * This class processes data directly from the RBA
 */
public class IngenicoRequestBuilder {
	
	private static final Logger slf4jLogger = LoggerFactory.getLogger(IngenicoRequestBuilder.class);
	private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(slf4jLogger);

	private final IngenicoConfigurationHelper configurationHelper;
	/**
	 * One TLV factory per builder, used by all three EMV build paths.
	 */
	private final IngenicoTlvDataFactory tlvReader;
	
	public IngenicoRequestBuilder() {
		this.configurationHelper = IngenicoConfigurationHelper.getInstance();
		this.tlvReader = new IngenicoTlvDataFactory();
	}

	public IngenicoAuthorizationRequest buildAuthorizationRequest(IngenicoRbaWrapper theWrapper) {
		IngenicoAuthorizationRequest request = new IngenicoAuthorizationRequest();
		
		// These P50 values are copied as raw strings with no parsing or checks.
		String accountDataSource = RbaOperation.getStringParam(PARAMETER_ID.P50_REQ_ACC_DATA_SOURCE);
		request.setAccountDataSource(accountDataSource);
		
		String transactionCode = RbaOperation.getStringParam(PARAMETER_ID.P50_REQ_TRANSACTION_CODE);
		request.setTransactionCode(transactionCode);
		
		String transactionAmount = RbaOperation.getStringParam(PARAMETER_ID.P50_REQ_TRANSACTION_AMOUNT);
		request.setTransactionAmount(transactionAmount);

		String pinPadSerialNumber = RbaOperation.getStringParam(PARAMETER_ID.P50_REQ_PIN_PAD_SERIAL_NUM);
		commerceLogger.debug("[INGENICO] onIngenicoAuthRequest - P50_REQ_PIN_PAD_SERIAL_NUM: " + pinPadSerialNumber);
		request.setDeviceSerialNumber(pinPadSerialNumber);
		
		String posTransactionNumber = RbaOperation.getStringParam(PARAMETER_ID.P50_REQ_POS_TRANSACTION_NUM);
		request.setPosTransactionNumber(posTransactionNumber);

		// Unlike the card read builder, this sets no card source, and the track and name fields
		// are read without any EMV or manual-entry check.
		IngenicoCardData ingenicoCardData = new IngenicoCardData();

		String encryptionTypeCode = IngenicoRbaVariables.getEncryptionTypeCode(theWrapper);
		IngenicoCardDataEncryptionType encryptionType = IngenicoCardDataEncryptionType.getEncryptionTypeById(encryptionTypeCode);
		// UNKNOWN is treated as unencrypted, so no key serial number or encrypted tracks are
		// extracted for an unrecognised code.
		boolean isEncrypted = ((encryptionType != IngenicoCardDataEncryptionType.NONE) && (encryptionType != IngenicoCardDataEncryptionType.UNKNOWN));
		ingenicoCardData.setEncrypted(isEncrypted);
		commerceLogger.debug("[INGENICO] onIngenicoAuthRequest - Encryption Type: " + encryptionTypeCode);

		ingenicoCardData.setPan(IngenicoRbaVariables.getPan(theWrapper));
		ingenicoCardData.setExpirationDate(IngenicoRbaVariables.getExpirationDate(theWrapper));
		ingenicoCardData.setFormatCode(IngenicoRbaVariables.getPaymentType(theWrapper));
		ingenicoCardData.setServiceCode(IngenicoRbaVariables.getServiceCode(theWrapper));
		ingenicoCardData.setTrack1(IngenicoRbaVariables.getTrack1Data(theWrapper));
		ingenicoCardData.setTrack2(IngenicoRbaVariables.getTrack2Data(theWrapper));
		String cardholderName = IngenicoRbaVariables.getAccountName(theWrapper);
		ingenicoCardData.setCardholderName(cardholderName);
		// Slots 0 and 1 are indexed directly, so the split must return at least two elements. Null
		// parts leave the name fields unset.
		String[] cardholderNameParts = CardDataUtil.splitCardholderName(cardholderName);
		if (cardholderNameParts[0] != null) {
			ingenicoCardData.setCardholderFirstName(cardholderNameParts[0]);
		}
		if (cardholderNameParts[1] != null) {
			ingenicoCardData.setCardholderLastName(cardholderNameParts[1]);
		}
		
		if (isEncrypted) {
			// For authorization requests the encrypted block comes from the mag swipe parameter.
			// It uses the same layout: first segment is the key serial number, fourth is the
			// encrypted tracks.
			String encryptedMsr = RbaOperation.getStringParam(PARAMETER_ID.P50_REQ_MAG_SWIPE_INFO);
			commerceLogger.debug("[INGENICO] onIngenicoAuthRequest - P50_REQ_MAG_SWIPE_INFO present: " + isPresent(encryptedMsr));

			String encryptedKsn = CardDataUtil.getMsrFirstSegment(encryptedMsr);
			commerceLogger.debug("[INGENICO] onIngenicoAuthRequest - P50_REQ_MAG_SWIPE_INFO - KSN present: " + isPresent(encryptedKsn));
			ingenicoCardData.setEncryptionKsn(encryptedKsn);
			
			String encryptedTracks = CardDataUtil.getMsrFourthSegment(encryptedMsr);
			commerceLogger.debug("[INGENICO] onIngenicoAuthRequest - P50_REQ_MAG_SWIPE_INFO - Encrypted Tracks present: " + isPresent(encryptedTracks));
			ingenicoCardData.setTrackAllEncrypted(encryptedTracks);
		}

		String emvKeyDate = configurationHelper.getEmvKeyDate(theWrapper);
		commerceLogger.debug("[INGENICO] onIngenicoAuthRequest - EMV Key Date: " + emvKeyDate);
		ingenicoCardData.setEmvKeyDate(emvKeyDate);
		
		request.setCardData(ingenicoCardData);

		String pinEncryptionCounter = RbaOperation.getStringParam(PARAMETER_ID.P50_REQ_PIN_ENCRYPTION_COUNTER);
		commerceLogger.debug("[INGENICO] onIngenicoAuthRequest - P50_REQ_PIN_ENCRYPTION_COUNTER present: " + isPresent(pinEncryptionCounter));
		// Parsed only when non-empty; for example, "12" becomes 12. Non-numeric text throws
		// NumberFormatException out of this method, and a missing value leaves the counter unset.
		if (isPresent(pinEncryptionCounter)) {
			request.setPinEncryptionCounter(Integer.parseInt(pinEncryptionCounter));
		}
		
		String pinEncryptedBlock = RbaOperation.getStringParam(PARAMETER_ID.P50_REQ_PIN_ENCRYPTED_BLOCK);
		commerceLogger.debug("[INGENICO] onIngenicoAuthRequest - P50_REQ_PIN_ENCRYPTED_BLOCK present: " + isPresent(pinEncryptedBlock));
		// Stored even when null or empty, unlike the counter.
		request.setPinEncryptedBlock(pinEncryptedBlock);

		return request;
	}

	private static boolean isPresent(String value) {
		return (value != null) && !value.isEmpty();
	}

	public IngenicoEmvAuthorizationRequest buildEmvAuthorizationRequest(IngenicoRbaWrapper theWrapper, IngenicoTransactionType transactionType) {
		// Reads the authorization request TLV data from the wrapper, then delegates to the
		// overload below.
		IngenicoTlvData tlvData = tlvReader.getAuthorizationRequestTlvData(theWrapper);
		return buildEmvAuthorizationRequest(tlvData, transactionType);
	}
	
	public IngenicoEmvAuthorizationRequest buildEmvAuthorizationRequest(IngenicoTlvData tlvData, IngenicoTransactionType transactionType) {
		IngenicoEmvAuthorizationRequest authorizationRequest = new IngenicoEmvAuthorizationRequest(transactionType);
		authorizationRequest.setTlvData(tlvData);
		// The transaction language comes from the TLV data itself, so callers supply only the
		// transaction type.
		authorizationRequest.setTransactionLanguage(tlvData.getTransactionLanguage());
		return authorizationRequest;
	}
	
	public IngenicoEmvAuthorizationConfirmation buildEmvAuthorizationConfirmation(IngenicoRbaWrapper theWrapper) {
		IngenicoTlvData tlvData = tlvReader.getAuthorizationConfirmationTlvData(theWrapper);

		// Each of the three non-EMV tags is read as a hex string and mapped to its enum by that
		// enum's own lookup.
		String confirmationResponseTxnTypeValue = tlvData.getNonEmvTagHexValueAsString(IngenicoNonEmvTag.TRANSACTION_TYPE_NON_EMV.getTagId());
		IngenicoEmvTransactionType emvTransactionType = IngenicoEmvTransactionType.getTransactionTypeById(confirmationResponseTxnTypeValue);

		String confirmationResponseCodeValue = tlvData.getNonEmvTagHexValueAsString(IngenicoNonEmvTag.CONFIRMATION_RESPONSE_CODE.getTagId());
		IngenicoConfirmationResponseCode confirmationResponseCode = IngenicoConfirmationResponseCode.getByCode(confirmationResponseCodeValue);

		String errorResponseCodeValue = tlvData.getNonEmvTagHexValueAsString(IngenicoNonEmvTag.ERROR_RESPONSE_CODE.getTagId());
		IngenicoEmvErrorResponseCode errorResponseCode = IngenicoEmvErrorResponseCode.getFromCode(errorResponseCodeValue);

		return new IngenicoEmvAuthorizationConfirmation(emvTransactionType,
				confirmationResponseCode, errorResponseCode, tlvData);
	}

	public IngenicoEmvTransactionPreparation buildEmvTransactionPreparation(IngenicoRbaWrapper theWrapper) {
		IngenicoEmvTransactionPreparation emvTransactionPreparation = new IngenicoEmvTransactionPreparation();

		// The preparation object carries only the TLV data from the preparation response.
		emvTransactionPreparation.setTlvData(tlvReader.getPreparationResponseTlvData(theWrapper));

		return emvTransactionPreparation; 
	}
}

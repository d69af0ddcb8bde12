/*
 * Assembles an IngenicoCardData from the values the RBA connector holds once a card has been read.
 * For non-EMV card sources it reads the encryption type, PAN, expiry, payment type, service code
 * and both track parameters. It also reads the cardholder name, except for manual entry. For
 * encrypted reads it splits the third-track parameter into a key serial number and an encrypted
 * track block. For every source, EMV included, it finishes by adding the EMV key date from the
 * shared configuration helper.
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.fenterio.terminal.ingenico.util.CardDataUtil;
import com.alnolix.rba_sdk.PARAMETER_ID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IngenicoCardReadDataBuilder {

	private static final Logger slf4jLogger = LoggerFactory.getLogger(IngenicoCardReadDataBuilder.class);
	private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(slf4jLogger);
	
	/**
	 * Taken from the IngenicoConfigurationHelper singleton, so every builder reads the same
	 * configuration.
	 */
	private final IngenicoConfigurationHelper configurationHelper;
	
	public IngenicoCardReadDataBuilder() {
		this.configurationHelper = IngenicoConfigurationHelper.getInstance();
	}

	public IngenicoCardData buildCardData(IngenicoRbaWrapper theWrapper, IngenicoCardSource cardSource) {
		IngenicoCardData ingenicoCardData = new IngenicoCardData();
		
		ingenicoCardData.setCardSource(cardSource);
        commerceLogger.debug("[INGENICO] onIngenicoCardReadDataAvailable - card source: " + cardSource.name());
		
		// EMV sources skip this whole block, so their result carries only the card source and the
		// EMV key date.
		if (!IngenicoCardSource.indicatesEmv(cardSource)) {
			String encryptionTypeCode = IngenicoRbaVariables.getEncryptionTypeCodeOnDemand(theWrapper);
			IngenicoCardDataEncryptionType encryptionType = IngenicoCardDataEncryptionType.getEncryptionTypeById(encryptionTypeCode);
			// UNKNOWN counts as unencrypted, the same as NONE. An unrecognised encryption code
			// therefore yields plain card data with no key serial number and no encrypted tracks.
			boolean isEncrypted = ((encryptionType != IngenicoCardDataEncryptionType.NONE) && (encryptionType != IngenicoCardDataEncryptionType.UNKNOWN));
			ingenicoCardData.setEncrypted(isEncrypted);
			commerceLogger.debug("[INGENICO] getCardDataForCardReadRequest - Encryption Type: " + encryptionTypeCode);

			ingenicoCardData.setPan(IngenicoRbaVariables.getPanOnDemand(theWrapper));
			ingenicoCardData.setExpirationDate(IngenicoRbaVariables.getExpirationDateOnDemand(theWrapper));
			ingenicoCardData.setFormatCode(IngenicoRbaVariables.getPaymentType(theWrapper));
			ingenicoCardData.setServiceCode(IngenicoRbaVariables.getServiceCodeOnDemand(theWrapper));
			ingenicoCardData.setTrack1(RbaOperation.getStringParam(PARAMETER_ID.P23_RES_TRACK1));
			ingenicoCardData.setTrack2(RbaOperation.getStringParam(PARAMETER_ID.P23_RES_TRACK2));

			// Manually entered cards get no name fields, so the cardholder name and its parts keep
			// their defaults.
			if (cardSource != IngenicoCardSource.MANUAL_ENTRY) {
				String cardholderName = IngenicoRbaVariables.getAccountNameOnDemand(theWrapper);
				ingenicoCardData.setCardholderName(cardholderName);
				// Slots 0 and 1 are indexed directly, so the split result must have at least two
				// elements. Only non-null parts are copied; a missing part leaves that field
				// unset.
				String[] cardholderNameParts = CardDataUtil.splitCardholderName(cardholderName);
				if (cardholderNameParts[0] != null) {
					ingenicoCardData.setCardholderFirstName(cardholderNameParts[0]);
				}
				if (cardholderNameParts[1] != null) {
					ingenicoCardData.setCardholderLastName(cardholderNameParts[1]);
				}
			}

			if (isEncrypted) {
				// The third-track parameter holds a segmented encrypted MSR block. Its first
				// segment is taken as the key serial number and its fourth as the encrypted
				// tracks.
				String encryptedMsr = RbaOperation.getStringParam(PARAMETER_ID.P23_RES_TRACK3);
				// Only a presence flag is logged here and below, never the card data itself.
				commerceLogger.debug("[INGENICO] getCardDataForCardReadRequest - P23_RES_TRACK3 present: " + isPresent(encryptedMsr));
	
				String encryptedKsn = CardDataUtil.getMsrFirstSegment(encryptedMsr);
				commerceLogger.debug("[INGENICO] getCardDataForCardReadRequest - P23_RES_TRACK3 - KSN present: " + isPresent(encryptedKsn));
				ingenicoCardData.setEncryptionKsn(encryptedKsn);
				
				String encryptedTracks = CardDataUtil.getMsrFourthSegment(encryptedMsr);
				commerceLogger.debug("[INGENICO] getCardDataForCardReadRequest - P23_RES_TRACK3 - Encrypted Tracks present: " + isPresent(encryptedTracks));
				ingenicoCardData.setTrackAllEncrypted(encryptedTracks);
			}
		}
		
		String emvKeyDate = configurationHelper.getEmvKeyDate(theWrapper);
		commerceLogger.debug("[INGENICO] getCardDataForCardReadRequest - EMV Key Date: " + emvKeyDate);
		ingenicoCardData.setEmvKeyDate(emvKeyDate);
		
		return ingenicoCardData;
	}

	/**
	 * Treats null and the empty string alike, so both log as not present.
	 */
	private static boolean isPresent(String value) {
		return (value != null) && !value.isEmpty();
	}

}

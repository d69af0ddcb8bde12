/*
 * Turns the tag stream of an RBA EMV message into IngenicoTlvData, or into a list of candidate EMV
 * applications. The three public getters read their message's tags through readTlvData.
 * applyEncryptionAndPinData then moves the encrypted track data and the tag 99 PIN block into
 * dedicated fields, and the EMV key date is attached. Each tag loop pulls tags one by one until
 * the connector returns a non-positive ID, then calls resetTagParam for that message. mergeTlvData
 * combines two results, and the second wins on conflicts.
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvApplication;
import com.fenterio.terminal.ingenico.util.CardDataUtil;
import com.fenterio.terminal.ingenico.util.HexDataUtil;
import com.fenterio.terminal.ingenico.util.IngenicoTlvData;
import com.fenterio.terminal.ingenico.util.StringUtil2;
import com.alnolix.rba_sdk.MESSAGE_ID;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IngenicoTlvDataFactory {

	private static final Logger logger = LoggerFactory.getLogger(IngenicoTlvDataFactory.class);
	private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);
	private final IngenicoPinDataBuilder pinDataBuilder = new IngenicoPinDataBuilder();
	private final IngenicoConfigurationHelper configurationHelper = IngenicoConfigurationHelper.getInstance();
	
	/**
	 * applyEncryptionAndPinData must run after readTlvData, because it reads the parsed tags and
	 * removes tag 99 from them.
	 */
	public IngenicoTlvData getPreparationResponseTlvData(IngenicoRbaWrapper theWrapper) {
		IngenicoTlvData tlvData = readTlvData(MESSAGE_ID.M33_02_EMV_TRANSACTION_PREPARATION_RESPONSE);
		applyEncryptionAndPinData(theWrapper, tlvData);
		tlvData.setEmvKeyDate(configurationHelper.getEmvKeyDate(theWrapper));
		return tlvData;
	}

	public IngenicoTlvData getAuthorizationRequestTlvData(IngenicoRbaWrapper theWrapper) {
		IngenicoTlvData tlvData = readTlvData(MESSAGE_ID.M33_03_EMV_AUTHORIZATION_REQUEST);
		applyEncryptionAndPinData(theWrapper, tlvData);
		tlvData.setEmvKeyDate(configurationHelper.getEmvKeyDate(theWrapper));
		return tlvData;
	}

	public IngenicoTlvData getAuthorizationConfirmationTlvData(IngenicoRbaWrapper theWrapper) {
		IngenicoTlvData tlvData = readTlvData(MESSAGE_ID.M33_05_EMV_AUTHORIZATION_CONFIRMATION);
		applyEncryptionAndPinData(theWrapper, tlvData);
		tlvData.setEmvKeyDate(configurationHelper.getEmvKeyDate(theWrapper));
		return tlvData;
	}

	private IngenicoTlvData readTlvData(MESSAGE_ID theEmvMessageId) {
		IngenicoTlvData tlvData = new IngenicoTlvData(); // put parsed tags and values into this
		ByteArrayOutputStream out_tag_stream = new ByteArrayOutputStream();
		// Each positive return is a tag ID whose value bytes were written into the stream just
		// passed in; zero or a negative value ends the loop.
		int tagId = RbaOperation.getTagParam(theEmvMessageId, out_tag_stream);
		while (tagId > 0) {
			// Only the low 16 bits are kept, printed in lowercase without leading zeros: 0x9F02
			// becomes "9f02" and 0x0099 becomes "99".
			String tag = Integer.toHexString(tagId & 0xFFFF); // 2-byte
			byte[] out_tag_data = out_tag_stream.toByteArray();
			String value = HexDataUtil.byteArrayToHexString(out_tag_data);
			// Tags recognised by IngenicoNonEmvTag go into the non-EMV map, and every other tag is
			// stored as a standard EMV tag.
			if (IngenicoNonEmvTag.isKnownTagId(tag)) {
				tlvData.putNonEmvTagValue(tag, value);
				commerceLogger.debug("EMV MessageID [{}] Ingenico TLV Tag [{}] / Value [{}]", theEmvMessageId.name(), tag, value);
			} else {
				tlvData.putEmvTagValue(tag, value);
				commerceLogger.debug("EMV MessageID [{}] Standard TLV Tag [{}] / Value [{}]", theEmvMessageId.name(), tag, value);
			}
			// A fresh stream per tag stops the previous tag's bytes from prefixing the next value.
			out_tag_stream = new ByteArrayOutputStream();
			tagId = RbaOperation.getTagParam(theEmvMessageId, out_tag_stream);
		}
		RbaOperation.resetTagParam(theEmvMessageId, -1);
		return tlvData;
	}
	
	/**
	 * Each tag 4F starts a new application, and later 87, 50 and 9F12 tags update the most
	 * recently added one; other tags are ignored. Those three tags are expected only after a 4F,
	 * since they index appList with appIterationIndex.
	 */
	public List<IngenicoEmvApplication> getEmvExtApplications() { 
		commerceLogger.debug("[INGENICO] tlvDataFactory :: getEmvExtApplicationSelectionRequestData - Started");
		ByteArrayOutputStream out_tag_stream = new ByteArrayOutputStream();
		int tagId = RbaOperation.getTagParam(MESSAGE_ID.M33_11_EMV_EXTERNAL_AID_SELECT_NOTIFICATION, out_tag_stream);	
		// Stays at -1 until the first 4F, then always equals appList.size() - 1.
		int appIterationIndex = -1; 
		List<IngenicoEmvApplication> appList = new ArrayList<IngenicoEmvApplication>();
		while (tagId > 0) 
		{
			commerceLogger.debug("[INGENICO] tlvDataFactory :: getEmvExtApplicationSelectionRequestData - Loop Top");
			String tag = Integer.toHexString(tagId & 0xFFFF); // 2-byte
			byte[] out_tag_data = out_tag_stream.toByteArray();
			String value = HexDataUtil.byteArrayToHexString(out_tag_data);
			commerceLogger.debug("[INGENICO] tlvDataFactory :: getEmvExtApplicationSelectionRequestData - Loop Tag [{}] / Value [{}]", tag, value);
			// The hex tag from toHexString is lowercase, so these checks ignore case.
			if ("4F".equalsIgnoreCase(tag)) {				
				appIterationIndex++;
				IngenicoEmvApplication application = new IngenicoEmvApplication(value);
				appList.add(appIterationIndex, application);				
			} else if ("87".equalsIgnoreCase(tag)) {				
				// in RBA appPriority is denoted by bits 1-4, and the 8th bit represents whether or not cardholder confirmation is required.																									
				String appPriorityBits = HexDataUtil.hexStringToBinaryString(value, 8);
				commerceLogger.debug("[INGENICO] tlvDataFactory :: getEmvExtApplicationSelectionRequestData - Loop App Priority Bits :: [{}]", appPriorityBits);
				// Character 0 of the binary string is bit 8 and characters 4 to 7 are bits 4 down
				// to 1. For value 81 the binary 10000001 gives priority 1, and confirmation is
				// required.
				String bits1To4 = appPriorityBits.substring(4, 8);
				commerceLogger.debug("[INGENICO] tlvDataFactory :: getEmvExtApplicationSelectionRequestData - Loop App Priority Bits 1-4 :: [{}]", bits1To4);
				int priority = Integer.parseInt(bits1To4, 2); 																												
				appList.get(appIterationIndex).setApplicationPriority(priority);;
				String bit8 = appPriorityBits.substring(0, 1); 
				commerceLogger.debug("[INGENICO] tlvDataFactory :: getEmvExtApplicationSelectionRequestData - Loop App Priority Bit 8 :: [{}]", bit8);
				boolean cardholderConfirmationRequired = "1".equals(bit8);
				appList.get(appIterationIndex).setCardholderConfirmationRequired(cardholderConfirmationRequired);
			} else if ("50".equalsIgnoreCase(tag)) {				
				commerceLogger.debug("[INGENICO] tlvDataFactory :: getEmvExtApplicationSelectionRequestData - Loop App Label - Raw :: [{}]", value);
				// The label arrives as the hex of its bytes, so it is turned back into bytes and
				// decoded as UTF-8; 9F12 below is handled the same way.
				byte[] hexBytes = HexDataUtil.hexStringToByteArray(value);
                String appLabel = new String(hexBytes, StringUtil2.UTF8_CHARSET);
				commerceLogger.debug("[INGENICO] tlvDataFactory :: getEmvExtApplicationSelectionRequestData - Loop App Label - Converted :: [{}]", appLabel);
				appList.get(appIterationIndex).setApplicationLabel(appLabel);
			} else if ("9F12".equalsIgnoreCase(tag)) {				
				commerceLogger.debug("[INGENICO] tlvDataFactory :: getEmvExtApplicationSelectionRequestData - Loop App Pref Name - Raw :: [{}]", value);
				byte[] hexBytes = HexDataUtil.hexStringToByteArray(value);
                String appPrefName = new String(hexBytes, StringUtil2.UTF8_CHARSET);				
				commerceLogger.debug("[INGENICO] tlvDataFactory :: getEmvExtApplicationSelectionRequestData - Loop App Pref Name - Converted :: [{}]", appPrefName);	
				appList.get(appIterationIndex).setApplicationPreferredName(appPrefName);
			}
			out_tag_stream = new ByteArrayOutputStream();
			tagId = RbaOperation.getTagParam(MESSAGE_ID.M33_11_EMV_EXTERNAL_AID_SELECT_NOTIFICATION, out_tag_stream);
		}
		// The reset is issued only after the loop has drained every tag.
		RbaOperation.resetTagParam(MESSAGE_ID.M33_11_EMV_EXTERNAL_AID_SELECT_NOTIFICATION, -1);		
		return appList;
	}		

	/**
	 * The encrypted track 3 tag is hex-decoded to text, and its first and fourth segments, as
	 * split by CardDataUtil, become the encryption KSN and the encrypted track data. The tag
	 * itself stays in the non-EMV map.
	 */
	private void applyEncryptionAndPinData(IngenicoRbaWrapper theWrapper, IngenicoTlvData theTlvData) {
		if (theTlvData.getNonEmvTags().contains(IngenicoNonEmvTag.ENCRYPTED_TRACK_3_DATA.getTagId())) {
			String emvTagFF21DataHex = theTlvData.getNonEmvTagValue(IngenicoNonEmvTag.ENCRYPTED_TRACK_3_DATA.getTagId());
			byte[] emvTagFF21DataBytes = HexDataUtil.hexStringToByteArray(emvTagFF21DataHex);
            String emvTagFF21Data = new String(emvTagFF21DataBytes, StringUtil2.UTF8_CHARSET);
			
			theTlvData.setEncryptionKsn(CardDataUtil.getMsrFirstSegment(emvTagFF21Data));
			theTlvData.setTrackAllEncrypted(CardDataUtil.getMsrFourthSegment(emvTagFF21Data));
		}
		
		// A null or blank tag 99 is left untouched. Otherwise its text is split into KSN and PIN
		// block by pinDataBuilder according to the configured encryption method, and then removed,
		// so the PIN remains only in the dedicated fields.
		if (theTlvData.getEmvTags().contains("99")) {
			String emvTag99DataHex = theTlvData.getEmvTagValue("99");
			if (emvTag99DataHex != null && !emvTag99DataHex.trim().isEmpty()) {
				byte[] emvTag99DataBytes = HexDataUtil.hexStringToByteArray(emvTag99DataHex);
                String emvTag99Data = new String(emvTag99DataBytes, StringUtil2.UTF8_CHARSET);
				
				IngenicoPinData pinData = pinDataBuilder.parsePinData(theWrapper, emvTag99Data);
				
				theTlvData.setEncryptedPinBlockKsn(pinData.getKsn());
				theTlvData.setEncryptedPinBlock(pinData.getPinData());
				theTlvData.removeEmvTagValue("99");
			}
		}
	}

	/**
	 * Copies every tag of tlvData1 and then of tlvData2 into a new object, so tlvData2 wins for
	 * any tag present in both. Either argument may be null, and two nulls give an empty result.
	 */
	public IngenicoTlvData mergeTlvData(IngenicoTlvData tlvData1, IngenicoTlvData tlvData2) {
		IngenicoTlvData mergedTlvData = new IngenicoTlvData();
		if (tlvData1 != null) {
			for (String tag : tlvData1.getEmvTags()) {
				mergedTlvData.putEmvTagValue(tag, tlvData1.getEmvTagValue(tag));
			}
			for (String tag : tlvData1.getNonEmvTags()) {
				mergedTlvData.putNonEmvTagValue(tag, tlvData1.getNonEmvTagValue(tag));
			}
		}
		
		if (tlvData2 != null) {
			for (String tag : tlvData2.getEmvTags()) {
				if (mergedTlvData.getEmvTags().contains(tag)) {
					String mergedValue = mergedTlvData.getEmvTagValue(tag);
					String tlvData2Value = tlvData2.getEmvTagValue(tag);
					// The comparison ignores case, so values that differ only in hex case are not
					// logged, although tlvData2's value is still stored.
					if (!mergedValue.equalsIgnoreCase(tlvData2Value)) {
						commerceLogger.debug("TLV Merge will overwrite tag [" + tag + "] and value \"" + mergedValue + "\" with value \"" + tlvData2Value + "\"");
					}
				}
				mergedTlvData.putEmvTagValue(tag, tlvData2.getEmvTagValue(tag));
			}
			
			for (String tag : tlvData2.getNonEmvTags()) {
				if (mergedTlvData.getNonEmvTags().contains(tag.toUpperCase())) {
					String mergedValue = mergedTlvData.getNonEmvTagValue(tag);
					String tlvData2Value = tlvData2.getNonEmvTagValue(tag);
					if (!mergedValue.equalsIgnoreCase(tlvData2Value)) {
						commerceLogger.debug("TLV Merge will overwrite tag [" + tag + "] and value \"" + mergedValue + "\" with value \"" + tlvData2Value + "\"");
					}
				}
				mergedTlvData.putNonEmvTagValue(tag, tlvData2.getNonEmvTagValue(tag));
			}			
		}
		
		return mergedTlvData;
	}
}

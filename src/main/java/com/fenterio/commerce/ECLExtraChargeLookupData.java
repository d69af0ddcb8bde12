/*
 * Extends card lookup data with what an extra charge lookup needs: which kind of card data was
 * supplied, the extra charge type, a confirmation option, and whether an amount is required. Each
 * constructor passes its form of card data to the parent and fixes the other options. After
 * construction, only the extra charge type can change.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLExtraChargeConfirmationOption;
import com.fenterio.commerce.datatype.ECLExtraChargeType;

/* Card lookup data for an extra charge lookup, tagged with the kind of card data it carries.
 */
public class ECLExtraChargeLookupData extends ECLCardLookupData {

	/**
	 * The constructors store whatever value they are given and do not check it against the form of
	 * data they pass to the parent, so callers must keep the two in line.
	 */
	public enum ExtraChargeLookupDataType {
		NONE, ENCRYPTED_TRACK_DATA, TOKEN, PLAIN_CARD_DATA
	}
	
	// One of the above values corresponding to what the final object contains.
	private final ExtraChargeLookupDataType lookupDataType;
	
	/**
	 * The only mutable field, changed through setExtraChargeLookupType.
	 */
	private ECLExtraChargeType extraChargeLookupType;
	
	private final ECLExtraChargeConfirmationOption extraChargeConfirmationOption;
	
	private final boolean extraChargeAmountRequired;

	/**
	 * Card data form: the confirmation option is UNSET and no amount is required.
	 */
	public ECLExtraChargeLookupData(ExtraChargeLookupDataType lookupType,
			ECCSensitiveData cardData, ECLExtraChargeType extraChargeLookupType) {
		super(cardData);
		
		this.lookupDataType = lookupType;
		this.extraChargeLookupType = extraChargeLookupType;
		this.extraChargeConfirmationOption = ECLExtraChargeConfirmationOption.UNSET;
		this.extraChargeAmountRequired = false;
	}
	
	/**
	 * Token form: the only constructor that lets the caller require an amount; the confirmation
	 * option is still UNSET.
	 */
	public ECLExtraChargeLookupData(ExtraChargeLookupDataType lookupType,
			String token, ECLExtraChargeType extraChargeLookupType, boolean extraChargeAmountRequired) {
		super(token);
		
		this.lookupDataType = lookupType;
		this.extraChargeLookupType = extraChargeLookupType;
		this.extraChargeConfirmationOption = ECLExtraChargeConfirmationOption.UNSET;
		this.extraChargeAmountRequired = extraChargeAmountRequired;
	}

	/**
	 * Encrypted track form: the only constructor that takes a confirmation option; an amount is
	 * never required.
	 */
	public ECLExtraChargeLookupData(ExtraChargeLookupDataType lookupType,
			String ksn, String encryptedTrackData, ECLTrackDataFormat trackDataFormat, 
			ECLExtraChargeType extraChargeLookupType, ECLExtraChargeConfirmationOption extraChargeConfirmationOption) {
		super(ksn, encryptedTrackData, trackDataFormat);
		
		this.lookupDataType = lookupType;
		this.extraChargeLookupType = extraChargeLookupType;
		this.extraChargeConfirmationOption = extraChargeConfirmationOption;
		this.extraChargeAmountRequired = false;
	}
		
	public ExtraChargeLookupDataType getLookupDataType() {
		return lookupDataType;
	}
	
	public ECLExtraChargeType getExtraChargeLookupType() {
		return extraChargeLookupType;
	}
	
	public ECLExtraChargeConfirmationOption getExtraChargeConfirmationOption() {
		return extraChargeConfirmationOption;
	}

	public void setExtraChargeLookupType(ECLExtraChargeType extraChargeLookupType) {
		this.extraChargeLookupType = extraChargeLookupType;
	}
	
	public boolean isExtraChargeAmountRequired() {
		return extraChargeAmountRequired;
	}
}

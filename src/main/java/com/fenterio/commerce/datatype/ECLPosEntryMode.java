package com.fenterio.commerce.datatype;

/**
 * Values of the POS Entry Mode.  
 *
 */
public enum ECLPosEntryMode {
	
	/**
	 * The POS Entry Mode has not been set
	 */
	UNSET("UNSET"),
	/**
	 * No matching POS Entry Mode was found.  For example, the POS Entry Mode 
	 * in the response was null, empty, does not map to a known POS Entry Mode
	 */
	NO_MATCH("NOMATCH"),
	/**
	 * POS entry mode is unknown
	 */
	UNKNOWN("00"),
	/**
	 * Card number and expiration date was manually entered, cardholder present.
	 */
	MANUAL_ENTRY_CARD_PRESENT("01"),
	/**
	 * Swiped - full grade
	 */
	SWIPED("02"),
	
	/**
	 * Bar code
	 */
	BAR_CODE("03"),
	
	/**
	 * OCR
	 */
	OCR("04"),

	/**
	 * EMV chip read (full grade data, as defined by EMV), cardholder present, CVV or iCVV tag verified
	 */
	EMV_CHIP_WITH_CVV_OR_ICVV("05"),

	/**
	 * EMV chip read contactless (proximity device, full grade data, as defined by EMV), cardholder present.  
	 */
	EMV_CHIP_PROXIMITY("07"),

	/**
	Manual entry, card not present
	*/
	MANUAL_ENTRY_CARD_NOT_PRESENT("08"),
	
	/**
	 * EMV Chip Magnetic Stripe Reader (MSR) Fallback.  EMV-aware device tried to read the chip and failed, defaulting to read from Magnetic Stripe Reader (MSR) with successful read.
	 */
	EMV_CHIP_MSR_FALLBACK("80"),
	
	/**
	 * eCommerce transaction.
	 */
	ECOMMERCE("81"),

	/**
	 * Mag stripe read, all tracks
	 */
	SWIPED_ALL_TRACKS("90"),

	/**
	 * MSD Proximity read
	 */
	MSD_PROXIMITY("91"),

	/**
	 *	 EMV chip read (full grade data, as defined by EMV), cardholder present, <I>could not</I> verify CVV or iCVV tag.
	 */
	EMV_CHIP_WITH_NO_CVV_OR_ICVV("95"),
	
	/**
	 * This POS Entry Mode indicates that although the transaction was a keyed entry
	 * (without swipe or chip), it is indeterminate whether or not the card had been present.
	 */
	MANUAL_ENTRY_PRESENCE_UNKNOWN("MANUAL_ENTRY_PRESENCE_UNKNOWN");

	/**
	 * Codes follow no single scheme: UNSET, NO_MATCH and MANUAL_ENTRY_PRESENCE_UNKNOWN use words,
	 * the rest two-digit strings. The same names in ECLPosEntryModeE4 carry different codes, so
	 * convert between the enums with ECLPosEntryModeUtil, not by code.
	 */
	private final String code;

	private ECLPosEntryMode(String code) {
		this.code = code;
	}

	/**
	 * 
	 * @param posEntryCode the POS entry mode code.
	 * @return the enum corresponding to posEntryCode, or NO_MATCH if posEntryCode was
	 * null, empty or does not match a known POS Entry Mode.
	 */
	public static ECLPosEntryMode fromCode(String posEntryCode) {
		if(posEntryCode != null) {
			for(ECLPosEntryMode next: ECLPosEntryMode.values()) {
				// Case-insensitive, so "unset" returns UNSET and "00" returns UNKNOWN.
				// isKnownValue then rejects both.
				if (posEntryCode.equalsIgnoreCase(next.code)){			
					return next; 
				}
			}
		}
		return NO_MATCH;
	}
	
	/**
	 * Obtains the ECLPosEntryMode code corresponding to this enum instance
	 * @return the POS entry mode code
	 */
	public String getCode() {
		return code;
	}
	
	/**
	 * Determines whether the instance is one of the known POS entry modes or not
	 * @return true if instance is known POS entry mode, false otherwise.
	 */
	public boolean isKnownValue() {
		return ECLPosEntryMode.isKnownValue(this);
	}

	/**
	 * Determines whether the given posEntryMode is of one of the known POS Entry Mode or not
	 * @param posEntryMode a POS entry mode
	 * @return <code>posEntryMode != null && posEntryMode != UNSET && posEntryMode != NO_MATCH && posEntryMode != UNKNOWN</code>
	 */
	public static boolean isKnownValue(ECLPosEntryMode posEntryMode) {		
		// UNKNOWN counts as unknown even though it has a code of its own.
		return (posEntryMode != null && UNSET != posEntryMode && NO_MATCH != posEntryMode && UNKNOWN != posEntryMode);
	}
}

package com.fenterio.commerce.datatype;

/**
 * POS Entry Modes that can be applied to transactions using the E4 protocol,
 * including check (MICR/manual entry).
 *
 */
public enum ECLPosEntryModeE4 {

	/**
	 * Same constant names as ECLPosEntryMode but different codes, e.g. SWIPED is "03" here and
	 * "02" there.
	 */
	NO_MATCH("NOMATCH"),

	MANUAL_ENTRY_CARD_NOT_PRESENT("01"),

	MANUAL_ENTRY_CARD_PRESENT("02"),

	SWIPED("03"),

	MSD_PROXIMITY("04"),
	
	EMV_CHIP_WITH_CVV_OR_ICVV("05"),
	
	EMV_CHIP_PROXIMITY("06"),

	EMV_CHIP_WITH_NO_CVV_OR_ICVV("07"),

	EMV_CHIP_MSR_FALLBACK("08"),

	MICR_SCANNED("10"),

	MICR_MANUAL_ENTRY("11");

	private final String code;

	private ECLPosEntryModeE4(String code) {
		this.code = code;
	}

	/**
	 * 
	 * @param posEntryCode the E4 POS entry mode code.
	 * @return the enum corresponding to posEntryCode, or NO_MATCH if posEntryCode was
	 * null, empty or does not match a known POS Entry Mode.
	 */
	public static ECLPosEntryModeE4 fromCode(String posEntryCode) {
		if(posEntryCode != null) {
			for(ECLPosEntryModeE4 next: ECLPosEntryModeE4.values()) {
				// Case-insensitive. "nomatch" returns NO_MATCH, as any unmatched code does.
				if (posEntryCode.equalsIgnoreCase(next.code)){			
					return next; 
				}
			}
		}
		return NO_MATCH;
	}
	
	/**
	 * Obtains the E4 POS entry mode code corresponding to this enum instance
	 * @return the E4 POS entry mode code
	 */
	public String getCode() {
		return code;
	}
	
	/**
	 * Determines whether the instance is one of the known E4 POS entry modes or not
	 * @return true if instance is known E4 POS entry mode, false otherwise.
	 */
	public boolean isKnownValue() {
		return ECLPosEntryModeE4.isKnownValue(this);
	}

	/**
	 * Determines whether the given posEntryMode is of one of the known E4 POS Entry Mode or not
	 * @param posEntryModeE4 an E4 POS entry mode
	 * @return <code>posEntryModeE4 != null && posEntryModeE4 != NO_MATCH</code>
	 */
	public static boolean isKnownValue(ECLPosEntryModeE4 posEntryModeE4) {		
		// Only NO_MATCH is unknown; this enum has no UNSET or UNKNOWN.
		return (posEntryModeE4 != null && NO_MATCH != posEntryModeE4);
	}
	
}

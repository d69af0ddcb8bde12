package com.fenterio.commerce.datatype;

/**
 * Enumeration of POS entry capability codes.
 *
 */
public enum ECLPosEntryCapability {
	
	/**
	 * No matching POS entry capability was found.  For example, the POS entry capability field value
	 * in the response was null, empty, does not map to a known POS entry capability
	 */
	NO_MATCH("NOMATCH"),
	
	/**
	 * POS supports manual entry only
	 */
	MANUAL_ENTRY_ONLY("01"),
	
	/**
	 * POS has magnetic swipe capability
	 */
	MAGNETIC_SWIPE_CAPABILITY("02"),
	
	/**
	 * POS has MSD proximity read capability
	 */
	MSD_PROXIMITY_READ_CAPABILITY("03"),
	
	/**
	 * POS has EMV chip card contact only capability
	 */
	EMV_CHIP_CONTACT_ONLY("04"),
	
	/**
	 * POS has EMV chip contact and contactless (dual interface) capability
	 */
	EMV_CHIP_DUAL_INTERFACE("05");
	
	/**
	 * Codes are two-digit strings compared as text, so "1" does not match "01".
	 */
	private final String code;

	private ECLPosEntryCapability(String code) {
		this.code = code;
	}

	/**
	 * 
	 * @param posEntryCapability the POS entry capability code.
	 * @return the enum corresponding to posEntryCapability, or NO_MATCH if posEntryCapability was
	 * null, empty or does not match a known POS Entry Capability.
	 */
	public static ECLPosEntryCapability fromCode (String posEntryCapability) throws IllegalArgumentException {
		if(posEntryCapability != null) {
			for(ECLPosEntryCapability next: ECLPosEntryCapability.values()) {
				// The comparison ignores case. NO_MATCH's own code "NOMATCH" matches here too,
				// which gives the same result as the fallback.
				if (posEntryCapability.equalsIgnoreCase(next.code)){			
					return next; 
				}
			}
		}
		// Null, empty and unmatched codes all end here.
		return NO_MATCH;
	}
	
	/**
	 * Obtains the ECLPosEntryCapability code corresponding to this enum instance
	 * @return the POS entry capability code
	 */
	public String getCode() {
		return code;
	}
	
	/**
	 * Determines whether the instance is one of the known POS entry capabilities or not
	 * @return true if instance is known POS entry capability, false otherwise.
	 */
	public boolean isKnownValue() {
		return ECLPosEntryCapability.isKnownValue(this);
	}

	/**
	 * Determines whether the given posEntryCapability is of one of the known POS Entry Capability or not
	 * @param posEntryCapability a POS entry capability
	 * @return <code>posEntryCapability != null && posEntryCapability != NO_MATCH</code>
	 */
	public static boolean isKnownValue(ECLPosEntryCapability posEntryCapability) {		
		// NO_MATCH is the only unknown value; every other constant counts as known.
		return (posEntryCapability != null && NO_MATCH != posEntryCapability);
	}
}

package com.fenterio.commerce;

enum ResponseCode2 {
	
	/**
	 * The ResponseCode is unset.
	 */
	UNSET(null),
	/**
	 * The ResponseCode was set, but does not have a mapping in this enum.
	 */
	UNKNOWN("UNK"),
	/**
	 * The default ResponseCode returned for approvals.
	 */
	DEFAULT_APPROVAL("00"),
	/**
	 * The default ResponseCode returned for declines.  NOTE: the 05 response code does not provide any
	 * details about the reason for the decline.
	 */
	DEFAULT_DECLINE("05"),

	/*
	 * The response code returned by the host when the number of times this card has already
	 * been used exceeds the configured limit.
	 */
	CARD_USAGE_EXCEEDED_COUNT("65");

	/**
	 * This is null for UNSET, so toString on UNSET returns null and the lookup loop can never
	 * match UNSET.
	 */
	private final String code;

	ResponseCode2(String code) {
		this.code = code;
	}

	/**
	 * provides access to the underlying response code
	 */
	@Override
	public String toString() {
		return code;
	}

	/**
	 * @param code
	 *            the response code to convert to an enum value
	 * @return UNSET for a null or blank code, UNKNOWN for an unmapped code
	 */
	public static ResponseCode2 fromValue(String code) {
		// A whitespace-only code also counts as blank.
		if (code == null || code.trim().isEmpty()) {
			return UNSET;
		}
		for (ResponseCode2 responseCode : ResponseCode2.values()) {
			// Matching is case-insensitive but untrimmed, so "unk" maps to UNKNOWN while " 00"
			// does not match DEFAULT_APPROVAL and ends as UNKNOWN.
			if (code.equalsIgnoreCase(responseCode.code)) {
				return responseCode;
			}
		}
		return UNKNOWN;
	}
	
	
}

/*
 * Status indicators, each bound to a status code string, with a static map built at class load
 * that turns a code back into its constant.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoStatusIndicator {

	Offline("00"), SlideInsertTapCard("01"), TransactionType("02"), EnterPin("03"), Amount("04"), Processing(
			"05"), ApprovedDeclined("06"), PleaseSign("10"), SignatureAccepted("11"), CardInputCapture(
					"12"), CardInputDataAvailable("13"), SelectLanguage("14"), AdvertisingOfflineAdvertising(
							"15"), Menu("16"), Textbox("17"), EMV("18"), WIC("19"), SmartCard("20"), Idle(
									"99"), Undefined_Empty(""), Undefined_Null(null);

	private static final Map<String, IngenicoStatusIndicator> indicatorsById = new HashMap<String, IngenicoStatusIndicator>();

	static {
		// The codes are all distinct, so no entry overwrites another. HashMap accepts a null key,
		// which is how Undefined_Null is stored.
		for (IngenicoStatusIndicator statusIndicator : EnumSet.allOf(IngenicoStatusIndicator.class)) {
			indicatorsById.put(statusIndicator.statusId, statusIndicator);
		}
	}

	private String statusId;

	private IngenicoStatusIndicator(String rbaValue) {
		this.statusId = rbaValue;
	}

	/**
	 * Returns null for a code missing from the map, such as "07"; passing null returns
	 * Undefined_Null.
	 */
	public static IngenicoStatusIndicator getStatusIndicatorById(String id) {
		return indicatorsById.get(id);
	}
}

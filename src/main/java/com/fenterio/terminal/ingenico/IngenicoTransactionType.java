/*
 * Transaction types, each with a two-character terminal code and the EMV transaction type it maps
 * to; a static table resolves codes back to types.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoTransactionType {

	SALE("01", IngenicoEmvTransactionType.PURCHASE), VOID("02",
			IngenicoEmvTransactionType.UNKNOWN), RETURN("03", IngenicoEmvTransactionType.REFUND), VOID_RETURN("04",
					IngenicoEmvTransactionType.UNKNOWN), MONEY_TRANSFER_OCT("03",
							IngenicoEmvTransactionType.REFUND), BALANCE_INQUIRY("05",
									IngenicoEmvTransactionType.UNKNOWN);

	private static final Map<String, IngenicoTransactionType> typesById = new HashMap<String, IngenicoTransactionType>();

	static {
		for (IngenicoTransactionType paymentType : EnumSet.allOf(IngenicoTransactionType.class)) {
			// MONEY_TRANSFER_OCT reuses RETURN's code "03". EnumSet iterates in declaration order,
			// so without this skip the later constant would overwrite RETURN, and
			// getPaymentTypeById("03") would return MONEY_TRANSFER_OCT.
			if (paymentType == MONEY_TRANSFER_OCT) {
				continue;
			}

			typesById.put(paymentType.getId(), paymentType);
		}
	}

	private String id;

	private IngenicoEmvTransactionType emvTransactionType;

	IngenicoTransactionType(String id, IngenicoEmvTransactionType emvTransactionType) {
		this.id = id;
		this.emvTransactionType = emvTransactionType;
	}

	public IngenicoEmvTransactionType getEmvTransactionType() {
		return emvTransactionType;
	}

	public String getId() {
		return id;
	}

	/**
	 * Returns null for unknown codes; MONEY_TRANSFER_OCT can be used only as a constant and is
	 * never returned by this lookup.
	 */
	public static IngenicoTransactionType getPaymentTypeById(String id) {
		return typesById.get(id);
	}

	/**
	 * True for RETURN and MONEY_TRANSFER_OCT, since both map to REFUND.
	 */
	public boolean isRefund() {
		return getEmvTransactionType() == IngenicoEmvTransactionType.REFUND;
	}

	public boolean isBalanceInquiry() {
		return this == BALANCE_INQUIRY;
	}
}

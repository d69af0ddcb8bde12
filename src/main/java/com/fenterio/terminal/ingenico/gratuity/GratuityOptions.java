/*
 * Holds the choices for a gratuity prompt: the amount the gratuity is based on, fixed at
 * construction; a list of quick values; and whether the customer may enter an own amount, which
 * defaults to false.
 */
package com.fenterio.terminal.ingenico.gratuity;

import com.fenterio.commerce.datatype.ECLMoney;

import java.util.ArrayList;
import java.util.List;

public class GratuityOptions {
	final List<GratuityQuickValue> quickValues = new ArrayList<>();
	private boolean customerAmountAllowed = false;
	private final ECLMoney baseAmount;

	public GratuityOptions(ECLMoney gratuityBaseAmount) {
		this.baseAmount = gratuityBaseAmount;
	}

	public ECLMoney getBaseAmount() {
		return baseAmount;
	}

	/**
	 * Replaces the contents of the list, not the list itself; a null argument leaves it empty.
	 */
	public void setQuickValues(List<GratuityQuickValue> gratuityQuickValues) {
		quickValues.clear();
		if (gratuityQuickValues != null) {
			quickValues.addAll(gratuityQuickValues);
		}
	}

	public List<GratuityQuickValue> getQuickValues() {
		return quickValues;
	}

	public void setCustomerAmountAllowed(boolean isCustomerAmountAllowed) {
		customerAmountAllowed = isCustomerAmountAllowed;
	}

	public boolean isCustomerAmountAllowed() {
		return customerAmountAllowed;
	}
}

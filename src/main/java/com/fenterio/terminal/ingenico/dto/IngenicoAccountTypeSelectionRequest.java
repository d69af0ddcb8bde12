/*
 * Collects the account types a customer may choose from. Both add methods merge into one EnumSet,
 * so duplicates collapse and the set only grows.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.terminal.ingenico.IngenicoAccountType;

import java.util.EnumSet;

public class IngenicoAccountTypeSelectionRequest {

	// Initialized with noneOf.
	private final EnumSet<IngenicoAccountType> allowedAccountTypes = EnumSet.noneOf(IngenicoAccountType.class);
	
	public void addAllowedAccountType(IngenicoAccountType ingenicoAccountType) {
		allowedAccountTypes.add(ingenicoAccountType);
	}

	public void addAllowedAccountType(EnumSet<IngenicoAccountType> ingenicoAccountTypes) {
		allowedAccountTypes.addAll(ingenicoAccountTypes);
	}

	/**
	 * Returns the field itself, not a copy, so changes a caller makes to it alter this request.
	 */
	public EnumSet<IngenicoAccountType> getAllowedAccountTypes() {
		return allowedAccountTypes;
	}

}

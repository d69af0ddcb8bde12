/*
 * Holds an ordered list of cardholder validation actions in a package-visible field, kept by
 * reference exactly as passed in.
 */
package com.fenterio.terminal.ingenico;

import java.util.List;

public class CardholderValidationActions {
	
	final List<CardholderValidationAction> actions;
	
	public CardholderValidationActions(List<CardholderValidationAction> actions) {
		this.actions = actions;
	}
}

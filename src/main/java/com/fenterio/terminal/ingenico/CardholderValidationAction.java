/*
 * Immutable holder for one cardholder validation method, the rule it applies under, and the action
 * to take if it fails, all fixed at construction.
 */
package com.fenterio.terminal.ingenico;

public class CardholderValidationAction {
	
	private final CardholderValidationMethod validationMethod;
	private final CardholderValidationRule validationRule;
	private final CardholderValidationFailureAction failureAction;
	
	public CardholderValidationAction(CardholderValidationMethod validationMethod, CardholderValidationRule validationRule, CardholderValidationFailureAction failureAction) {
		this.validationMethod = validationMethod;
		this.validationRule = validationRule;
		this.failureAction = failureAction;
	}
}

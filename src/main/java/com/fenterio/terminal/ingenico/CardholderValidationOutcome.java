/*
 * Immutable record of one cardholder validation step, holding its method, rule, failure action and
 * result, with predicates that classify it as unknown, successful, failed or awaiting a signature.
 * The signature checks also read the shared IngenicoDeviceState singleton, so
 * isSignatureCaptureNeeded depends on device information having been stored there, not just on
 * these fields.
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.terminal.ingenico.dto.IngenicoDeviceInformation;

public class CardholderValidationOutcome {
	
	private final CardholderValidationMethod method;
	private final CardholderValidationRule rule;
	private final CardholderValidationFailureAction failureAction;
	private final CardholderValidationResult result;
	public CardholderValidationOutcome(
			CardholderValidationMethod method,
			CardholderValidationRule rule,
			CardholderValidationFailureAction failureAction, 
			CardholderValidationResult result) {
		this.method = method;
		
		this.rule = rule;
		
		this.failureAction = failureAction;
		this.result = result;
	}

	public CardholderValidationMethod getMethod() {
		return method;
	}

	
	public CardholderValidationRule getRule() {
		return rule;
	}

	public CardholderValidationFailureAction getFailureAction() {
		return failureAction;
	}

	public CardholderValidationResult getResult() {
		return result;
	}

	/**
	 * Looks up device information afresh on every call and returns false while none has been
	 * recorded.
	 */
	public boolean isSignatureCaptureAvailable() {
		IngenicoDeviceInformation deviceInfo = IngenicoDeviceState.getInstance().getDeviceInformation();
		return deviceInfo != null && deviceInfo.isSignatureCaptureSupported();
	}
	
	/**
	 * True only when all four fields hold their UNKNOWN constants; any single known field makes it
	 * false.
	 */
	public boolean isUnknown() {
		return method == CardholderValidationMethod.UNKNOWN &&
			rule == CardholderValidationRule.UNKNOWN &&
			result == CardholderValidationResult.UNKNOWN &&
			failureAction == CardholderValidationFailureAction.UNKNOWN;
	}
	
	/**
	 * The listed no-CVM and PIN methods count as success whatever the result. For example,
	 * PLAINTEXT_PIN_VERIFICATION_BY_ICC with RESULT_FAILED makes both this and isFailed return
	 * true.
	 */
	public boolean isSuccessful() {
		return method == CardholderValidationMethod.NO_CVM_REQUIRED ||
			method == CardholderValidationMethod.NO_CVM_PERFORMED ||
			method == CardholderValidationMethod.PLAINTEXT_PIN_VERIFICATION_BY_ICC || 
			method == CardholderValidationMethod.ENCIPHERED_PIN_VERIFICATION_BY_ICC ||
			method == CardholderValidationMethod.ENCIPHERED_PIN_VERIFICATION_ONLINE ||
			result == CardholderValidationResult.RESULT_SUCCESSFUL;
	}
	
	public boolean isFailed() {
		return method == CardholderValidationMethod.FAIL_CVM_PROCESSING ||
			result == CardholderValidationResult.RESULT_FAILED;
	}
	
	/**
	 * Needs a signature-bearing method and a result that is still RESULT_UNKNOWN.
	 */
	public boolean isSignaturePending() {
		return 
			(
				method == CardholderValidationMethod.SIGNATURE 
				|| method == CardholderValidationMethod.ENCIPHERED_PIN_VERIFICATION_BY_ICC_AND_SIGNATURE 
				|| method == CardholderValidationMethod.PLAINTEXT_PIN_VERIFICATION_BY_ICC_AND_SIGNATURE
			) 
			&& result == CardholderValidationResult.RESULT_UNKNOWN;
	}
	
	public boolean isSignatureCaptureNeeded() {
		return isSignaturePending() && isSignatureCaptureAvailable();
	}
}

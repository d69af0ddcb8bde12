/*
 * Holds the result of an authorization: the date, response and approval codes, device serial
 * number, POS transaction number, balance and transaction type, all fixed at construction. The
 * constructor also derives the response prompt from the response code, so the prompt always
 * matches the stored code. Only the surcharge status can change afterward, through its setter.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLSurchargeStatus;
import com.fenterio.terminal.ingenico.IngenicoAuthorizationResponsePrompt;
import com.fenterio.terminal.ingenico.IngenicoTransactionType;

public class IngenicoAuthorizationResponse {
	private final String todaysDate;
	private final String responseCode;
	private final String approvalCode;
	private final String deviceSerialNumber;
	private final String posTransactionNumber;
	private final ECLMoney accountBalance;
	private final IngenicoTransactionType transactionType;
	private final IngenicoAuthorizationResponsePrompt responsePrompt; // Determined from the response code

	/**
	 * Final and set inline, so getIndexCode always returns 0.
	 */
	private final int indexCode = 0;

	/**
	 * The only non-final field; it is null until setSurchargeStatus is called.
	 */
	private ECLSurchargeStatus surchargeStatus;
	
	public IngenicoAuthorizationResponse(
		String todaysDate,
		String responseCode,
		String approvalCode,
		String deviceSerialNumber,
		String posTransactionNumber,
		ECLMoney accountBalance,
		IngenicoTransactionType transactionType
	) {
		this.todaysDate = todaysDate;
		this.responseCode = responseCode;
		this.approvalCode = approvalCode;
		this.deviceSerialNumber = deviceSerialNumber;
		this.posTransactionNumber = posTransactionNumber;
		this.accountBalance = accountBalance;
		this.transactionType = transactionType;
		this.responsePrompt = determineResponsePrompt(responseCode);
	}

	public String getTodaysDate() {
		return todaysDate;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public String getApprovalCode() {
		return approvalCode;
	}

	public String getDeviceSerialNumber() {
		return deviceSerialNumber;
	}

	public String getPosTransactionNumber() {
		return posTransactionNumber;
	}

	public ECLMoney getAccountBalance() {
		return accountBalance;
	}

	public IngenicoTransactionType getTransactionType() {
		return transactionType;
	}

	public IngenicoAuthorizationResponsePrompt getResponsePrompt() {
		return responsePrompt;
	}

	public int getIndexCode() {
		return indexCode;
	}

	public ECLSurchargeStatus getSurchargeStatus() {
		return surchargeStatus;
	}

	public void setSurchargeStatus(ECLSurchargeStatus surchargeStatus) {
		this.surchargeStatus = surchargeStatus;
	}

	// Utility methods

	private IngenicoAuthorizationResponsePrompt determineResponsePrompt(String responseCode) {
		// Starts as DECLINED, so a null code, or any code not matched below, yields DECLINED.
		// Upper-casing makes the checks case-insensitive. For example, "np" becomes "NP" and gives
		// REENTER_PIN, "a1" starts with A and gives APPROVED, and "05" stays DECLINED.
		IngenicoAuthorizationResponsePrompt responsePrompt = IngenicoAuthorizationResponsePrompt.DECLINED;

		if (responseCode != null) {
			String responseCodeUpper = responseCode.toUpperCase();
			if (responseCodeUpper.equals("NP")) {
				responsePrompt = IngenicoAuthorizationResponsePrompt.REENTER_PIN;
			} else if (responseCodeUpper.startsWith("A")) {
				responsePrompt = IngenicoAuthorizationResponsePrompt.APPROVED;
			}
		}

		return responsePrompt;
	}
	
}

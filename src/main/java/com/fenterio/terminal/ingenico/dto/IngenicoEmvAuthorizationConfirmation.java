/*
 * Records one EMV authorization confirmation: the EMV transaction type, a confirmation response
 * code, an error response code and the TLV data. All four fields are final and set only by the
 * constructor, which does no null checks, so each getter returns exactly the value that was passed
 * in.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.terminal.ingenico.IngenicoConfirmationResponseCode;
import com.fenterio.terminal.ingenico.IngenicoEmvErrorResponseCode;
import com.fenterio.terminal.ingenico.IngenicoEmvTransactionType;
import com.fenterio.terminal.ingenico.util.IngenicoTlvData;

public class IngenicoEmvAuthorizationConfirmation
{

	private final IngenicoEmvTransactionType emvTransactionType;
	private final IngenicoConfirmationResponseCode confirmationResponseCode;
	private final IngenicoEmvErrorResponseCode errorResponseCode;
	/**
	 * Stores the reference it is given without copying it, so changes made to that TlvData object
	 * through other references also show up here.
	 */
	private final IngenicoTlvData tlvData;
	
	public IngenicoEmvAuthorizationConfirmation(
		IngenicoEmvTransactionType emvTransactionType, 
		IngenicoConfirmationResponseCode confirmationResponseCode, 
		IngenicoEmvErrorResponseCode errorResponseCode, 
		IngenicoTlvData tlvData
	) {
		this.emvTransactionType = emvTransactionType;
		this.confirmationResponseCode = confirmationResponseCode;
		this.errorResponseCode = errorResponseCode;
		this.tlvData = tlvData;
	}

	public IngenicoEmvTransactionType getEmvTransactionType() {
		return this.emvTransactionType;
	}
	
	public IngenicoConfirmationResponseCode getConfirmationResponseCode() {
		return this.confirmationResponseCode;
	}
	
	public IngenicoEmvErrorResponseCode getErrorResponseCode() {
		return this.errorResponseCode;
	}
	
	public IngenicoTlvData getTlvData() {
		return this.tlvData;
	}
	
}

/*
 * Gathers the inputs for an authorization: device serial number, account data source, transaction
 * code and amount as strings, a POS transaction number, the PIN encryption counter and encrypted
 * PIN block, the card data and the POS entry mode. Each is set one at a time through its setter.
 * Nothing here checks that fields are present or consistent with each other, so the caller must
 * fill every field that later code reads.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.commerce.datatype.ECLPosEntryMode;
import com.fenterio.terminal.ingenico.IngenicoCardData;

public class IngenicoAuthorizationRequest {

	private String deviceSerialNumber = null;
	
	private String accountDataSource = null;
	private String transactionCode = null;
	/**
	 * The amount is kept as a String, so its format is set by whoever builds the request; this
	 * class neither parses nor checks it.
	 */
	private String transactionAmount = null;
	
	private String posTransactionNumber;
	
	/**
	 * A primitive int, so a counter that was never set reads as 0 rather than null.
	 */
	private int pinEncryptionCounter;
	private String pinEncryptedBlock = null;
	
	private IngenicoCardData cardData = null;
	
	private ECLPosEntryMode posEntryMode = null;
	
	// Getter and Setter values
	public String getDeviceSerialNumber() {
		return deviceSerialNumber;
	}

	public void setDeviceSerialNumber(String deviceSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;
	}

	public String getAccountDataSource() {
		return accountDataSource;
	}

	public void setAccountDataSource(String accountDataSource) {
		this.accountDataSource = accountDataSource;
	}

	public String getTransactionCode() {
		return transactionCode;
	}

	public void setTransactionCode(String transactionCode) {
		this.transactionCode = transactionCode;
	}

	public String getTransactionAmount() {
		return transactionAmount;
	}

	public void setTransactionAmount(String transactionAmount) {
		this.transactionAmount = transactionAmount;
	}

	public String getPosTransactionNumber() {
		return posTransactionNumber;
	}

	public void setPosTransactionNumber(String posTransactionNumber) {
		this.posTransactionNumber = posTransactionNumber;
	}

	public int getPinEncryptionCounter() {
		return pinEncryptionCounter;
	}

	public void setPinEncryptionCounter(int pinEncryptionCounter) {
		this.pinEncryptionCounter = pinEncryptionCounter;
	}

	public String getPinEncryptedBlock() {
		return pinEncryptedBlock;
	}
	
	public void setPinEncryptedBlock(String pinEncryptedBlock) {
		this.pinEncryptedBlock = pinEncryptedBlock;
	}

	public IngenicoCardData getCardData() {
		return cardData;
	}

	public void setCardData(IngenicoCardData ingenicoCardData) {
		this.cardData = ingenicoCardData;
	}

	public void setPosEntryMode(ECLPosEntryMode posEntryMode) {
		this.posEntryMode = posEntryMode;
	}

	public ECLPosEntryMode getPosEntryMode() {
		return this.posEntryMode;
	}
}

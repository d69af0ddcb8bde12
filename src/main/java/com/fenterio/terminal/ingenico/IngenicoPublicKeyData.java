/*
 * Holds the eight string fields of a public key record. Every field is final and is set only by
 * the constructor, with one getter per field and no setters, so an instance never changes after
 * creation.
 */
package com.fenterio.terminal.ingenico;

public class IngenicoPublicKeyData{

	private final String requestId;
	private final String hashId;
	private final String cAPublicKeyIndex;
	private final String digitalSignatureId;
	private final String cAPublicKey;
	private final String cAPublicKeyLength;
	private final String exponent;
	private final String checkSum;
	
	
	/**
	 * Arguments are stored as given, in parameter order and with no checks, so a null or malformed
	 * value shows up only in whatever later reads it. The first argument becomes requestId.
	 */
	public IngenicoPublicKeyData(String rId, String hashId, String cAPublicKeyIndex, String digitalSignatureId, 
			String cAPublicKey, String cAPublicKeyLength, String exponent, String checkSum){
		
		this.requestId = rId;
		this.hashId = hashId;
		this.cAPublicKeyIndex = cAPublicKeyIndex;
		this.digitalSignatureId = digitalSignatureId;
		this.cAPublicKey = cAPublicKey;
		this.cAPublicKeyLength = cAPublicKeyLength;
		this.exponent = exponent;
		this.checkSum = checkSum;
	}

	/**
	 * Returns requestId, the value passed as the constructor's rId argument.
	 */
	public String getrId() {
		return requestId;
	}

	public String getHashId() {
		return hashId;
	}

	public String getcAPublicKeyIndex() {
		return cAPublicKeyIndex;
	}

	public String getDigitalSignatureId() {
		return digitalSignatureId;
	}

	public String getcAPublicKey() {
		return cAPublicKey;
	}

	public String getcAPublicKeyLength() {
		return cAPublicKeyLength;
	}

	public String getExponent() {
		return exponent;
	}

	public String getCheckSum() {
		return checkSum;
	}
	
}

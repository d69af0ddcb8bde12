/*
 * Holds one public key record as eight string fields, set all at once by the full constructor or
 * one by one through the package-private setters. The getters are public, so code outside this
 * package can read a record but cannot change it.
 */
package com.fenterio.commerce;

public class ECLPublicKeyData {

  private String rId;
  private String hashId;
  private String cAPublicKeyIndex;
  private String digitalSignatureId;
  private String cAPublicKey;
  private String cAPublicKeyLength;
  private String exponent;
  /**
   * Stored exactly as given. This class neither computes nor compares it against the other fields.
   */
  private String checkSum;

  /**
   * Leaves every field null. A record built this way is filled only through the setters, which
   * only code in this package can call.
   */
  public ECLPublicKeyData() {
  }

  public ECLPublicKeyData(String rId, String hashId, String cAPublicKeyIndex, String digitalSignatureId, String cAPublicKey,
      String cAPublicKeyLength, String exponent, String checkSum) {
    this.rId = rId;
    this.hashId = hashId;
    this.cAPublicKeyIndex = cAPublicKeyIndex;
    this.digitalSignatureId = digitalSignatureId;
    this.cAPublicKey = cAPublicKey;
    this.cAPublicKeyLength = cAPublicKeyLength;
    this.exponent = exponent;
    this.checkSum = checkSum;
  }

  public String getrId() {
    return rId;
  }

  void setrId(String rId) {
    this.rId = rId;
  }

  public String getHashId() {
    return hashId;
  }

  void setHashId(String hashId) {
    this.hashId = hashId;
  }

  public String getcAPublicKeyIndex() {
    return cAPublicKeyIndex;
  }

  void setcAPublicKeyIndex(String cAPublicKeyIndex) {
    this.cAPublicKeyIndex = cAPublicKeyIndex;
  }

  public String getDigitalSignatureId() {
    return digitalSignatureId;
  }

  void setDigitalSignatureId(String digitalSignatureId) {
    this.digitalSignatureId = digitalSignatureId;
  }

  public String getcAPublicKey() {
    return cAPublicKey;
  }

  void setcAPublicKey(String cAPublicKey) {
    this.cAPublicKey = cAPublicKey;
  }

  public String getcAPublicKeyLength() {
    return cAPublicKeyLength;
  }

  void setcAPublicKeyLength(String cAPublicKeyLength) {
    this.cAPublicKeyLength = cAPublicKeyLength;
  }

  public String getExponent() {
    return exponent;
  }

  void setExponent(String exponent) {
    this.exponent = exponent;
  }

  public String getCheckSum() {
    return checkSum;
  }

  void setCheckSum(String checkSum) {
    this.checkSum = checkSum;
  }

}

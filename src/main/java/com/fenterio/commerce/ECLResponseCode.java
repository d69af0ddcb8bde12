package com.fenterio.commerce;

public class ECLResponseCode {
  /**
   * Response code for approval transactions
   */
  public final static String APPROVAL = "AA";

  /**
   * Response code for partial approval transactions (split-tender transactions)
   */
  public final static String PARTIAL_APPROVAL = "AP";

  /**
   * Response code for declined transactions
   */
  public final static String DECLINED = "ND";

  /**
   * Unknown response code
   */
  public final static ECLResponseCode UNKNOWN = new ECLResponseCode();

  /**
   * UNKNOWN holds an empty string rather than null, so getCode on UNKNOWN never returns null.
   */
  private String code;

  /**
   * Creates new instance of {@code ECLResponseCode} class
   *
   * @param code response code value
   */
  public ECLResponseCode(String code) {
    // The value is stored as given and null is not rejected, so getCode may return null here.
    this.code = code;
  }

  private ECLResponseCode() {
    code = "";
  }

  /**
   * Returns the response code value
   *
   * @return response code value
   */
  public String getCode() {
    return code;
  }
}

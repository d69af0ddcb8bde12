package com.fenterio.terminal.roam.dto;

/**
 * The host's answer to a magnetic-stripe authorization request.
 */
public class RuaAuthorizationResponse {

    private final String authorizationDate;
    private final String responseCode;
    private final String authorizationCode;
    private final String deviceSerialNumber;
    private final String transactionNumber;

    /**
     * @param authorizationDate YYMMDD, or null
     * @param responseCode      the two-character host response code
     */
    public RuaAuthorizationResponse(String authorizationDate, String responseCode, String authorizationCode,
                                    String deviceSerialNumber, String transactionNumber) {
        this.authorizationDate = authorizationDate;
        this.responseCode = responseCode;
        this.authorizationCode = authorizationCode;
        this.deviceSerialNumber = deviceSerialNumber;
        this.transactionNumber = transactionNumber;
    }

    public String getResponseCode() {
        return responseCode;
    }
}

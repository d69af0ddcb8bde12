/*
 * Holds three strings unchanged and exposes them only through toString, which prints all three,
 * with nulls shown as "null".
 */
package com.valnetia.roamreaderunifiedapi.data;

/**
 * One merchant's value-added-service data read from a wallet.
 */
public class VasData {

    private final String applicationId;
    private final String applicationData;
    private final String vasData;

    public VasData(String applicationId, String applicationData, String vasData) {
        this.applicationId = applicationId;
        this.applicationData = applicationData;
        this.vasData = vasData;
    }

    @Override
    public String toString() {
        return "VasData{applicationId=" + applicationId + ", applicationData=" + applicationData + ", vasData=" + vasData + "}";
    }
}

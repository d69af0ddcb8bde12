/*
 * Classifies an ICC CVM result by its first two characters. The failed, PIN, PIN-and-signature,
 * signature and no-CVM code lists are checked in that order, and UNKNOWN is the fallback.
 */
package com.fenterio.commerce;

import java.util.Arrays;

/**
 * Maps the first two characters of an ICC CVM result to a cardholder verification method.
 */
class CardholderVerificationMethodMapper {

    static private final String[] failedCodes = {
            "00",
            "40"
    };

    static private final String[] pinCodes = {
            "01",
            "41",
            "02",
            "42",
            "04",
            "44"
    };

    static private final String[] pinAndSignatureCodes = {
            "03",
            "43",
            "05",
            "45"
    };

    static private final String[] signatureCodes = {
            "1E",
            "5E"
    };

    static private final String[] noCvmRequiredCodes = {
            "1F",
            "5F"
    };

    /**
     * For example, "1E0302" gives "1E", which is in signatureCodes, so SIGNATURE is returned; a
     * prefix that is in no list, such as "7F", gives UNKNOWN.
     */
    public static ECLCardholderVerificationMethod getCardholderVerificationMethod(String iccCvmr){
        // Null or empty input returns UNKNOWN before any substring is taken.
        if(iccCvmr == null || iccCvmr.isEmpty()){
            return ECLCardholderVerificationMethod.UNKNOWN;
        }

        // No code appears in two lists, so the order of these checks does not change the result;
        // matching is exact and case-sensitive, so "1e" gives UNKNOWN.
        if(Arrays.asList(failedCodes).contains(iccCvmr.substring(0, 2))){
            return ECLCardholderVerificationMethod.FAILED;
        }

        if(Arrays.asList(pinCodes).contains(iccCvmr.substring(0, 2))){
            return ECLCardholderVerificationMethod.PIN;
        }

        if(Arrays.asList(pinAndSignatureCodes).contains(iccCvmr.substring(0, 2))){
            return ECLCardholderVerificationMethod.PIN_AND_SIGNATURE;
        }

        if(Arrays.asList(signatureCodes).contains(iccCvmr.substring(0, 2))){
            return ECLCardholderVerificationMethod.SIGNATURE;
        }

        if(Arrays.asList(noCvmRequiredCodes).contains(iccCvmr.substring(0, 2))){
            return ECLCardholderVerificationMethod.NO_CVM_REQUIRED;
        }

        return ECLCardholderVerificationMethod.UNKNOWN;
    }

}

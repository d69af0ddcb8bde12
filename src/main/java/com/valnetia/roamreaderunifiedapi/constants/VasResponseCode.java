package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Values map device VAS status codes. The codes are not contiguous: 16 to 19, 32 to 39, 50 to 100
 * and 103 have no constant, so getEnum returns null for them.
 */
public enum VasResponseCode {
    /** NFC reading is successful */
    VasSuccess(0),
    /** NFC error */
    VasNfcError(1),
    /** Invalid input data */
    VasBadValue(2),
    /** Invalid input data length */
    VasBadLength(3),
    /** Security error */
    VasSecError(4),
    /** NFC timeout */
    VasNfcTimeout(5),
    /** Too many cards detected */
    VasNfcTooManyCards(6),
    /** NFC select error */
    VasNfcSelectErr(7),
    /** The card reading is cancelled */
    VasCancelled(8),
    /** The maximum number of merchants has been reached */
    VasMaxMerchantsNbReachedErr(9),
    /** End of the VAS operation */
    VasSuccessEndOfVas(10),
    /** A payment must be performed */
    VasSuccessPayMustBePerformed(11),
    /** User intervention is required */
    VasSuccessUserInterventionRequired(12),
    /** VAS signup is complete */
    VasSuccessSignUpComplete(13),
    /** Bad mobile capability */
    VasErrorBadMobileCapability(14),
    /** VAS data is not activated */
    VasSuccessVasDataNotActivated(15),
    /** Parameters are not set */
    VasErrorParametersNotSet(20),
    /** PLSE failed */
    VasErrorPlseFail(21),
    /** SELECT OSE failed */
    VasErrorSelectOseFail(22),
    /** Wrong P1-P2 in SELECT */
    VasErrorSelectWsWrongP1P2(23),
    /** Mandatory data missing in SELECT */
    VasErrorSelectMandatoryDataMissed(24),
    /** Unknown error reported by the smartphone */
    VasUnknownErrorBySmartphone(25),
    /** Error in tag 6F */
    VasErrorTag6F(26),
    /** The application label is missing */
    VasErrorMissingAppLabel(27),
    /** The application version number is missing */
    VasErrorMissingAppVersionNumber(28),
    /** The mobile unpredictable number is missing */
    VasErrorMissingUnpredictableNumberMobile(29),
    /** The mobile capabilities are missing */
    VasErrorMissingMobileCapabilities(30),
    /** Invalid mobile capabilities format */
    VasErrorMobileCapabilitiesFormat(31),
    /** VAS data not found */
    VasErrorVasDataNotFound(40),
    /** Wrong P2 value for VAS data */
    VasErrorVasDataWrongP2(41),
    /** Wrong SW1-SW2 status for VAS data signup */
    VasErrorVasDataSignupWrongSW(42),
    /** VAS data signup template is not empty */
    VasErrorVasDataSignupTemplateNotEmpty(43),
    /** Wrong P1-P2 value for VAS data */
    VasErrorVasDataWrongP1P2(44),
    /** Wrong VAS data length */
    VasErrorVasDataWrongLength(45),
    /** Error in VAS data tag 70 */
    VasErrorVasDataTag70(46),
    /** Incorrect VAS data */
    VasErrorVasDataIncorrectData(47),
    /**Tag 9F2A missing */
    VasErrorVasData9F2AMissing(48),
    /**Tag 9F27 missing */
    VasErrorVasData9F27Missing(49),
    /**A swipe was detected*/
    VasSwipeDetected(101),
    /**A chip was detected*/
    VasChipDetected(102),
    /**Keyboard entry was detected*/
    VasKeyboardDetected(104);
    /**
     * Stored as long although the constructor takes an int. getEnum widens its int argument for
     * the comparison.
     */
    private long value;

    VasResponseCode(int value) {
        this.value=value;
    }

    /**
     * Retrieve the enum related to a vas response code value
     * @param vasResponseCodeValue Response code value
     * @return VasResponseCode enum for the provided value, or null if none matches
     */
    public static VasResponseCode getEnum(int vasResponseCodeValue) {
        // Linear scan over all constants. The first match is returned, and no two constants share
        // a code.
        for (VasResponseCode e : values())
            if (e.getVasResponseCodeValue() == vasResponseCodeValue)
                return e;
        // Callers must handle null for any code not listed above.
        return null;
    }
    /**
     * Get Vas Response Code
     * @return vas response code value
     */
    public long getVasResponseCodeValue(){
        return value;
    }
}

/*
 * Maps each mPOS acceptance mode to a one-character code, with a single space for non-mPOS use.
 */
package com.fenterio.commerce.datatype;

public enum ECLMPosAcceptanceDeviceMode
{
    NON_MPOS(" "),
    MPOS_WITH_DONGLE("0"),
    MPOS_STANDALONE("1");

    private final String code;

    private ECLMPosAcceptanceDeviceMode(String code)
    {
        this.code = code;
    }

    public String getCode()
    {
        return code;
    }
}

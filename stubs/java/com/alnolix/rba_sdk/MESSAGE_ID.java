/*
 * Stand-in for the vendor RBA SDK's MESSAGE_ID (the real Java API ships with the native RBA SDK and
 * is not available here). Only the constants the project uses are present. The integer codes are
 * this stand-in's own: a native library built against it must use the same numbering.
 */
package com.alnolix.rba_sdk;

public enum MESSAGE_ID {
    M00_OFFLINE,
    M03_SET_SESSION_KEY,
    M04_SET_PAYMENT_TYPE,
    M07_UNIT_DATA,
    M08_HEALTH_STAT,
    M09_SET_ALLOWED_PAYMENT,
    M10_HARD_RESET,
    M11_STATUS,
    M13_AMOUNT,
    M14_SET_TXN_TYPE,
    M15_SOFT_RESET,
    M19_BIN_LOOKUP,
    M20_SIGNATURE,
    M21_NUMERIC_INPUT,
    M23_CARD_READ,
    M24_FORM_ENTRY,
    M28_SET_VARIABLE,
    M29_GET_VARIABLE,
    M30_ADVERTISING,
    M31_PIN_ENTRY,
    M33_00_EMV_TRANSACTION_INITIATION,
    M33_01_EMV_STATUS,
    M33_02_EMV_TRANSACTION_PREPARATION_RESPONSE,
    M33_03_EMV_AUTHORIZATION_REQUEST,
    M33_04_EMV_AUTHORIZATION_RESPONSE,
    M33_05_EMV_AUTHORIZATION_CONFIRMATION,
    M33_06_EMV_TERMINATE,
    M33_07_EMV_TERMINAL_CAPABILITIES,
    M33_08_EMV_SET_VARIABLES,
    M33_09_EMV_SET_DATA,
    M33_10_EMV_GET_DATA,
    M33_11_EMV_EXTERNAL_AID_SELECT_NOTIFICATION,
    M33_12_EMV_EXTERNAL_AID_SELECT,
    M34_STATE_SAVE_RESTORE,
    M35_MENU,
    M50_AUTHORIZATION,
    M51_BEEP,
    M58_DISCOVER_DEVICES,
    M60_CONFIGURATION_WRITE,
    M61_CONFIGURATION_READ,
    M62_FILE_WRITE,
    M65_RETRIEVE_FILE,
    M80_MAC_CALCULATION,
    M81_MAC_VERIFICATION,
    M97_REBOOT,
    RAW_PINPAD_RESPONSE;

    /** The integer code of an id: its position in this enum. */
    public static int toInteger(MESSAGE_ID x) {
        return x.ordinal();
    }

    public static MESSAGE_ID fromInteger(int i) throws Exception {
        MESSAGE_ID[] all = values();
        if (i < 0 || i >= all.length) {
            throw new Exception("unknown MESSAGE_ID " + i);
        }
        return all[i];
    }
}

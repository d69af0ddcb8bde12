/*
 * Names the states a transaction flow moves through. Each state's getStateType returns one of
 * these constants.
 */
package com.fenterio.terminal.ingenico.transaction;

enum TransactionStateType {

    NOT_STARTED,
    VERIFY_CARD_REMOVED_INITIALLY,
    CONFIGURATION_CHECKER,
    CHANGE_LANGUAGE,
    CARD_READ,
    SET_TXN_AMOUNT,
    SET_TXN_TYPE,
    PAYMENT_TYPE_SELECTION,
    ACCOUNT_TYPE_SELECTION,
    PIN_ENTRY,
    GRATUITY_INPUT,
    BIN_LOOKUP_REQUEST,
    SERVICE_FEE_LOOKUP_REQUEST,
    SURCHARGE_CONFIRMATION,
    SERVICE_FEE_CONFIRMATION,
    SURCHARGE_CONFIRMATION_EMV_CONTACTLESS_UPP,
    TERMINATE_EMV_AFTER_SURCHARGE,
    TXN_AUTH_REQUEST,
    TXN_AUTH_RESPONSE,
    TXN_AUTH_WAITING_RESPONSE,
    EMV_INIT,
    EMV_TXN_TERMINAL_CAPABILITIES,
    EMV_TXN_EXT_APPLICATION_SELECTION_REQUEST,
    EMV_TXN_EXT_APPLICATION_SELECTION_RESPONSE,
    EMV_TXN_PREP_RESPONSE,
    EMV_TXN_AUTH_REQUEST,
    EMV_TXN_AUTH_REQUEST_QUICKCHIP,
    EMV_TXN_AUTH_RESPONSE,
    EMV_TXN_AUTH_WAITING_RESPONSE,
    EMV_TXN_AUTH_WAITING_RESPONSE_QUICKCHIP,
    EMV_TXN_WAITING_CONFIRMATION,
    EMV_TXN_AUTH_CONFIRMATION,
    SET_TXN_PAYMENT_TYPE,
    SET_TXN_FINAL_AMOUNT,
    SET_TXN_FINAL_AMOUNT_AFTER_SURCHARGE,
    EMV_TXN_REMOVE_CARD,
    EMV_TXN_REMOVE_CARD_INITIALLY,
    CARDHOLDER_VERIFICATION,
    EMV_TXN_COMPLETE,
    EMV_TXN_FAILED,
    FINALIZED;

    public static TransactionStateType fromName(final String name) {
        // Matches the exact constant name, so "FINALIZED" returns FINALIZED. An unknown name
        // throws IllegalArgumentException, and null throws NullPointerException.
        return Enum.valueOf(TransactionStateType.class, name);
    }

    public static TransactionStateType[] getAllValues() {
        // Returns all constants in declaration order. The array is a copy that callers may modify
        // freely.
        return values().clone();
    }

}

package com.fenterio.terminal.ingenico.gratuity;

/**
 * The screens of the gratuity flow, plus its two end states.
 */
public enum GratuityFlowState {
    NOT_STARTED,
    QUICK_VALUE_SELECTION,
    VALUE_CUSTOM_ENTRY,
    VERIFY_VALUE,
    CANCELLATION_CONFIRMATION,
    VALUE_VERIFIED,
    DECLINED
}

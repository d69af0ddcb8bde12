package com.fenterio.terminal.ingenico;

/**
 * Messages shown with showPredefinedMessage. The display time is in seconds; -1 keeps the
 * message up until the next screen replaces it.
 */
public enum IngenicoPredefinedMessageType {
    AUTHORIZING(-1),
    WAIT_PLEASE(-1),
    PROCESSING(-1),
    DEVICE_UPDATING(-1),
    REMOVE_CARD(-1),
    TXN_APPROVED(3),
    TXN_DECLINED(3),
    TXN_CANCELLED(3),
    THANK_YOU(3),
    INVALID_PIN_REENTER(3);

    private final Integer displayTime;

    IngenicoPredefinedMessageType(Integer displayTime) {
        this.displayTime = displayTime;
    }

    public Integer getDisplayTime() {
        return displayTime;
    }
}

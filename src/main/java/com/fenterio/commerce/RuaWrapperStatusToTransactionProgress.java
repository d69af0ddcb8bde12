/*
 * Translates one status reported by the reader wrapper into the progress value given to commerce
 * code; it keeps no state, so each call depends only on its argument.
 */
package com.fenterio.commerce;

import com.fenterio.terminal.roam.RuaWrapperStatus;

/**
 * Maps a RUA wrapper status to the commerce progress of the same meaning. Statuses without one
 * (UNDEFINED, CARDHOLDER_CANCELLED, null) give null.
 */
class RuaWrapperStatusToTransactionProgress {

    /**
     * Private so the class is used only through its static method.
     */
    private RuaWrapperStatusToTransactionProgress() {
    }

    /**
     * A null result means the status carries no progress, so whatever forwards the result has to
     * check for null first.
     */
    static ECLTransactionProgress convert(RuaWrapperStatus status) {
        // Needed because switching on a null enum throws NullPointerException.
        if (status == null) {
            return null;
        }
        switch (status) {
            case CARD_ENTRY_PROMPTED:
                return ECLTransactionProgress.CARD_ENTRY_PROMPTED;
            case BAD_CARD_ENTRY_PROMPTED:
                return ECLTransactionProgress.BAD_CARD_ENTRY_PROMPTED;
            case CARD_SWIPED:
                return ECLTransactionProgress.CARD_SWIPED;
            case CARD_TAPPED:
                return ECLTransactionProgress.CARD_TAPPED;
            case SMARTCARD_INSERTED:
                return ECLTransactionProgress.SMARTCARD_INSERTED;
            case SMARTCARD_PROCESSING:
                return ECLTransactionProgress.SMARTCARD_PROCESSING;
            case CARD_REMOVE_PROMPTED:
                return ECLTransactionProgress.CARD_REMOVE_PROMPTED;
            case CARD_REMOVED:
                return ECLTransactionProgress.CARD_REMOVED;
            case CARD_READ_ERROR:
                return ECLTransactionProgress.CARD_READ_ERROR;
            case CARD_FALLBACK_PROMPT:
                return ECLTransactionProgress.CARD_FALLBACK_PROMPT;
            case APPLICATION_SELECTION_STARTED:
                return ECLTransactionProgress.APPLICATION_SELECTION_STARTED;
            case APPLICATION_SELECTION_COMPLETED:
                return ECLTransactionProgress.APPLICATION_SELECTION_COMPLETED;
            case PIN_ENTRY_STARTED:
                return ECLTransactionProgress.PIN_ENTRY_STARTED;
            case PIN_ENTRY_COMPLETED:
                return ECLTransactionProgress.PIN_ENTRY_COMPLETED;
            case ONLINE_AUTHORISATION:
                return ECLTransactionProgress.ONLINE_AUTHORISATION;
            // The one case whose name changes: a firmware update under way is reported as
            // FIRMWARE_UPDATE_STARTED.
            case UPDATING_FIRMWARE:
                return ECLTransactionProgress.FIRMWARE_UPDATE_STARTED;
            // Catches every status not listed above, including any later added to the wrapper
            // enum, so such a status gives null instead of an error.
            default:
                return null;
        }
    }
}

/*
 * Translates a card-reader wrapper status into the commerce progress value that the processing
 * listeners receive, through one switch in a static method. Most cases return the progress
 * constant of the same name. The three card read error statuses share one progress value, and the
 * key update statuses gain a DEVICE_ prefix. Any status without a case, or a null status, gives
 * null, so callers must handle null. A status added to the wrapper enum needs a case here, or it
 * is dropped.
 */
package com.fenterio.commerce;

import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;

/**
 * Maps an RBA wrapper status to the commerce progress of the same meaning. Statuses without one
 * (UNDEFINED, internal steps such as language or configuration checks, null) give null.
 */
class RBAWrapperStatusToTransactionProgress {

    /**
     * Private constructor: the class is only a holder for the static convert.
     */
    private RBAWrapperStatusToTransactionProgress() {
    }

    static ECLTransactionProgress convert(IngenicoRbaWrapperStatus status) {
        // Checked before the switch, because switching on a null enum reference throws
        // NullPointerException.
        if (status == null) {
            return null;
        }
        switch (status) {
            // Each case names its status explicitly, so the switch does not depend on the
            // declaration order of either enum.
            case ONLINE_AUTHORISATION:
                return ECLTransactionProgress.ONLINE_AUTHORISATION;

            case CARD_ENTRY_PROMPTED:
                return ECLTransactionProgress.CARD_ENTRY_PROMPTED;
            case BAD_CARD_ENTRY_PROMPTED:
                return ECLTransactionProgress.BAD_CARD_ENTRY_PROMPTED;
            // The three cases fall through to one return: CARD_SWIPE_ERROR, CARD_INSERT_ERROR and
            // CARD_READ_ERROR all give CARD_READ_ERROR, so a listener cannot tell a swipe error
            // from an insert error.
            case CARD_READ_ERROR:
            case CARD_INSERT_ERROR:
            case CARD_SWIPE_ERROR:
                return ECLTransactionProgress.CARD_READ_ERROR;
            case CARD_REMOVE_PROMPTED:
                return ECLTransactionProgress.CARD_REMOVE_PROMPTED;
            case CARD_REMOVED:
                return ECLTransactionProgress.CARD_REMOVED;
            // Chip events map to SMARTCARD_ progress values, kept apart from the plain CARD_
            // values such as CARD_TAPPED.
            case SMARTCARD_INSERTED:
                return ECLTransactionProgress.SMARTCARD_INSERTED;
            case SMARTCARD_PROCESSING:
                return ECLTransactionProgress.SMARTCARD_PROCESSING;
            case SMARTCARD_REVERSING:
                return ECLTransactionProgress.SMARTCARD_REVERSING;
            case CARD_SWIPED:
                return ECLTransactionProgress.CARD_SWIPED;
            case CARD_TAPPED:
                return ECLTransactionProgress.CARD_TAPPED;
            case CARD_MANUALLY_ENTERED:
                return ECLTransactionProgress.CARD_MANUALLY_ENTERED;
            case SMARTCARD_TAPPED:
                return ECLTransactionProgress.SMARTCARD_TAPPED;
            case CARD_FALLBACK_PROMPT:
                return ECLTransactionProgress.CARD_FALLBACK_PROMPT;

            // Selection on the reader and selection handed to the app (EXTERNAL_) map to different
            // progress values.
            case APPLICATION_SELECTION_STARTED:
                return ECLTransactionProgress.APPLICATION_SELECTION_STARTED;
            case APPLICATION_SELECTION_COMPLETED:
                return ECLTransactionProgress.APPLICATION_SELECTION_COMPLETED;
            case EXTERNAL_APPLICATION_SELECTION_STARTED:
                return ECLTransactionProgress.EXTERNAL_APPLICATION_SELECTION_STARTED;
            case EXTERNAL_PAYMENT_TYPE_SELECTION_STARTED:
                return ECLTransactionProgress.EXTERNAL_PAYMENT_TYPE_SELECTION_STARTED;
            case EXTERNAL_ACCOUNT_TYPE_SELECTION_STARTED:
                return ECLTransactionProgress.EXTERNAL_ACCOUNT_TYPE_SELECTION_STARTED;

            // PIN, amount confirmation and signature steps each map their start, completion and,
            // where present, abort one to one.
            case PIN_ENTRY_STARTED:
                return ECLTransactionProgress.PIN_ENTRY_STARTED;
            case PIN_ENTRY_COMPLETED:
                return ECLTransactionProgress.PIN_ENTRY_COMPLETED;
            case PIN_ENTRY_ABORTED:
                return ECLTransactionProgress.PIN_ENTRY_ABORTED;

            case AMOUNT_CONFIRMATION_STARTED:
                return ECLTransactionProgress.AMOUNT_CONFIRMATION_STARTED;
            case AMOUNT_CONFIRMATION_COMPLETED:
                return ECLTransactionProgress.AMOUNT_CONFIRMATION_COMPLETED;
            case AMOUNT_CONFIRMATION_ABORTED:
                return ECLTransactionProgress.AMOUNT_CONFIRMATION_ABORTED;

            case SIGNATURE_VERIFICATION_STARTED:
                return ECLTransactionProgress.SIGNATURE_VERIFICATION_STARTED;
            case SIGNATURE_VERIFICATION_COMPLETED:
                return ECLTransactionProgress.SIGNATURE_VERIFICATION_COMPLETED;
            case PIN_PAD_SIGNATURE_DRAWING_STARTED:
                return ECLTransactionProgress.PIN_PAD_SIGNATURE_DRAWING_STARTED;
            case PIN_PAD_SIGNATURE_DRAWING_COMPLETED:
                return ECLTransactionProgress.PIN_PAD_SIGNATURE_DRAWING_COMPLETED;

            // The only renamed cases: KEYS_UPDATE_STARTED, for example, becomes
            // DEVICE_KEYS_UPDATE_STARTED.
            case KEYS_UPDATE_STARTED:
                return ECLTransactionProgress.DEVICE_KEYS_UPDATE_STARTED;
            case KEYS_UPDATE_COMPLETED:
                return ECLTransactionProgress.DEVICE_KEYS_UPDATE_COMPLETED;
            case KEYS_UPDATE_ABORTED:
                return ECLTransactionProgress.DEVICE_KEYS_UPDATE_ABORTED;

            // Reader maintenance, whole card reader transaction, payment type and gratuity
            // statuses also keep their names.
            case PIN_PAD_RESETTING:
                return ECLTransactionProgress.PIN_PAD_RESETTING;
            case PIN_PAD_REBOOTING:
                return ECLTransactionProgress.PIN_PAD_REBOOTING;
            case FENTERIO_UPDATE_STARTED:
                return ECLTransactionProgress.FENTERIO_UPDATE_STARTED;
            case FENTERIO_UPDATE_REBOOT:
                return ECLTransactionProgress.FENTERIO_UPDATE_REBOOT;
            case CARD_READER_TRANSACTION_STARTED:
                return ECLTransactionProgress.CARD_READER_TRANSACTION_STARTED;
            case CARD_READER_TRANSACTION_COMPLETED:
                return ECLTransactionProgress.CARD_READER_TRANSACTION_COMPLETED;
            case PAYMENT_TYPE_SELECTION_STARTED:
                return ECLTransactionProgress.PAYMENT_TYPE_SELECTION_STARTED;
            case PAYMENT_TYPE_SELECTION_COMPLETED:
                return ECLTransactionProgress.PAYMENT_TYPE_SELECTION_COMPLETED;
            case GRATUITY_ENTRY_STARTED:
                return ECLTransactionProgress.GRATUITY_ENTRY_STARTED;
            case GRATUITY_ENTRY_COMPLETED:
                return ECLTransactionProgress.GRATUITY_ENTRY_COMPLETED;
            case GRATUITY_VALUE_VERIFICATION_STARTED:
                return ECLTransactionProgress.GRATUITY_VALUE_VERIFICATION_STARTED;

            // BIN, service fee and surcharge statuses keep their names; the surcharge statuses
            // include a change-card result alongside acceptance.
            case BIN_LOOKUP_NEEDED:
                return ECLTransactionProgress.BIN_LOOKUP_NEEDED;
            case BIN_LOOKUP_COMPLETED:
                return ECLTransactionProgress.BIN_LOOKUP_COMPLETED;
            case SERVICE_FEE_LOOKUP_NEEDED:
                return ECLTransactionProgress.SERVICE_FEE_LOOKUP_NEEDED;
            case SERVICE_FEE_LOOKUP_COMPLETED:
                return ECLTransactionProgress.SERVICE_FEE_LOOKUP_COMPLETED;
            case SURCHARGE_CONFIRMATION_STARTED:
                return ECLTransactionProgress.SURCHARGE_CONFIRMATION_STARTED;
            case SURCHARGE_CONFIRMATION_ACCEPTED:
                return ECLTransactionProgress.SURCHARGE_CONFIRMATION_ACCEPTED;
            case SURCHARGE_CONFIRMATION_CHANGE_CARD:
                return ECLTransactionProgress.SURCHARGE_CONFIRMATION_CHANGE_CARD;
            case SERVICE_FEE_CONFIRMATION_STARTED:
                return ECLTransactionProgress.SERVICE_FEE_CONFIRMATION_STARTED;
            case SERVICE_FEE_CONFIRMATION_ACCEPTED:
                return ECLTransactionProgress.SERVICE_FEE_CONFIRMATION_ACCEPTED;

            // Every status not listed gives null, including UNDEFINED and the internal steps the
            // class comment names.
            default:
                return null;
        }
    }
}

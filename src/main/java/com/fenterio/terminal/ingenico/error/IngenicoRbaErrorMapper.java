/*
 * Translates failure statuses from the RBA SDK, and from the wrapper's exit and response statuses
 * for card read, form, numeric input, signature, PIN, EMV and MAC calculation and verification,
 * into IngenicoRbaWrapperError values. Each method is a stateless static switch from one source
 * enum to one wrapper error. Callers such as the gratuity states pass in a status they have
 * already judged to be a failure. Many distinct source codes collapse into
 * GeneralError.GeneralError, so the result does not always identify the original code. Four
 * methods can return null, so callers must guard against a null result.
 */
package com.fenterio.terminal.ingenico.error;

import com.fenterio.terminal.ingenico.IngenicoCardReadExitStatus;
import com.fenterio.terminal.ingenico.IngenicoEmvErrorResponseCode;
import com.fenterio.terminal.ingenico.IngenicoMacValueCalculationResponseStatus;
import com.fenterio.terminal.ingenico.IngenicoMacValueVerificationResponseStatus;
import com.fenterio.terminal.ingenico.IngenicoNumericInputExitStatus;
import com.fenterio.terminal.ingenico.IngenicoPinEntryResponseStatus;
import com.fenterio.terminal.ingenico.IngenicoShowFormExitStatus;
import com.fenterio.terminal.ingenico.IngenicoSignatureCaptureResponseStatus;
import com.alnolix.rba_sdk.ERROR_ID;

/**
 * Has only static methods and no fields, so every result depends solely on the argument.
 */
public final class IngenicoRbaErrorMapper {

    /**
     * Maps a general SDK result code. RESULT_SUCCESS is the one case that returns null, so a null
     * result means the SDK call succeeded. A null argument throws NullPointerException from the
     * enum switch.
     */
    public static IngenicoRbaWrapperError convertRbaErrorToWrapperError(ERROR_ID rbaSDKError) {
        IngenicoRbaWrapperError wrapperError = IngenicoRbaWrapperError.GeneralError.GeneralError;

        switch (rbaSDKError) {

            case RESULT_SUCCESS:
                wrapperError = null; // This isn't an error!
                break;

            case RESULT_ERROR:
                wrapperError = IngenicoRbaWrapperError.GeneralError.GeneralError;
                break;

            // Connection-state codes map into CommunicationError, except
            // RESULT_ERROR_NOT_INITIALIZED, which is filed as a ConfigurationError.
            case RESULT_ERROR_ALREADY_CONNECTED:
                wrapperError = IngenicoRbaWrapperError.CommunicationError.AlreadyConnected;
                break;

            case RESULT_ERROR_IO_COMMUNICATION:
                wrapperError = IngenicoRbaWrapperError.CommunicationError.IoError;
                break;

            case RESULT_ERROR_NOT_CONNECTED:
                wrapperError = IngenicoRbaWrapperError.CommunicationError.DeviceNotConnected;
                break;

            case RESULT_ERROR_NOT_INITIALIZED:
                wrapperError = IngenicoRbaWrapperError.ConfigurationError.RbaNotInitialized;
                break;

            case RESULT_ERROR_NOT_PAIRED:
                wrapperError = IngenicoRbaWrapperError.CommunicationError.DeviceNotPaired;
                break;

            // From here down, the buffer, response, availability, parameter, timeout, JVM, memory,
            // file and unsupported codes all become GeneralError. A caller therefore cannot tell,
            // for example, a timeout from a bad parameter.
            case RESULT_ERROR_BUFFER_SIZE:
                wrapperError = IngenicoRbaWrapperError.GeneralError.GeneralError;
                break;

            case RESULT_ERROR_INVALID_RESPONSE:
                wrapperError = IngenicoRbaWrapperError.GeneralError.GeneralError;
                break;

            case RESULT_ERROR_NOT_AVAILABLE:
                wrapperError = IngenicoRbaWrapperError.GeneralError.GeneralError;
                break;

            case RESULT_ERROR_PARAMETER:
                wrapperError = IngenicoRbaWrapperError.GeneralError.GeneralError;
                break;

            case RESULT_ERROR_PARAMETER_LEN:
                wrapperError = IngenicoRbaWrapperError.GeneralError.GeneralError;
                break;

            case RESULT_ERROR_TIMEOUT:
                wrapperError = IngenicoRbaWrapperError.GeneralError.GeneralError;
                break;

            // Terminal-locked is the only code mapped to a DeviceError.
            case RESULT_ERROR_TERMINAL_LOCKED:
                wrapperError = IngenicoRbaWrapperError.DeviceError.TerminalLocked;
                break;

            case RESULT_ERROR_JVM:
                wrapperError = IngenicoRbaWrapperError.GeneralError.GeneralError;
                break;

            case RESULT_ERROR_MEMORY:
                wrapperError = IngenicoRbaWrapperError.GeneralError.GeneralError;
                break;

            case RESULT_ERROR_FILE_OPERATION:
                wrapperError = IngenicoRbaWrapperError.GeneralError.GeneralError;
                break;

            case RESULT_ERROR_UNSUPPORTED:
                wrapperError = IngenicoRbaWrapperError.GeneralError.GeneralError;
                break;

            // Any SDK code not named above also becomes GeneralError rather than null.
            default:
                wrapperError = IngenicoRbaWrapperError.GeneralError.GeneralError;
                break;
        }

        return wrapperError;
    }

    /**
     * Maps a card-read exit status. Every branch assigns a non-null error, so unlike the form and
     * numeric mappers this one never returns null. Any unlisted status hits default.
     */
    public static IngenicoRbaWrapperError convertCardReadErrorToWrapperError(IngenicoCardReadExitStatus rbaSDKError) {
        IngenicoRbaWrapperError wrapperError = null;

        // Note that Success is not present because that's not an error!
        switch (rbaSDKError) {
            case BAD_READ:
                wrapperError = IngenicoRbaWrapperError.CardReadError.BadRead;
                break;

            case BUTTON_PRESSED:
                wrapperError = IngenicoRbaWrapperError.CardReadError.ButtonPressed;
                break;

            case CARD_DECLINED:
                wrapperError = IngenicoRbaWrapperError.CardReadError.CardDeclined;
                break;

            case ENCRYPTION_FAILED:
                wrapperError = IngenicoRbaWrapperError.CardReadError.EncryptionFailure;
                break;

            case INVALID_PROMPT:
                wrapperError = IngenicoRbaWrapperError.CardReadError.InvalidPrompt;
                break;

            // UNKNOWN is listed explicitly but lands on the same GeneralError as the default
            // branch.
            case UNKNOWN:
                wrapperError = IngenicoRbaWrapperError.GeneralError.GeneralError;
                break;

            case CANCELLED_ON_DEVICE:
                wrapperError = IngenicoRbaWrapperError.CardReadError.CancelledOnDevice;
                break;

            default:
                wrapperError = IngenicoRbaWrapperError.GeneralError.GeneralError;
                break;
        }

        return wrapperError;
    }

    /**
     * Maps a show-form exit status. Unlisted statuses, SUCCESS among them, fall to the empty
     * default and return null, so the result must be checked before use.
     * CancellationConfirmationState calls this only when the status is not SUCCESS.
     */
    public static IngenicoRbaWrapperError convertShowFormErrorToWrapperError(IngenicoShowFormExitStatus rbaSDKError) {
        IngenicoRbaWrapperError wrapperError = null;

        // Note that Success is not present because that's not an error!
        switch (rbaSDKError) {
            case FORM_DECLINED:
                wrapperError = IngenicoRbaWrapperError.ShowFormError.Declined;
                break;

            case INVALID_FORM:
                wrapperError = IngenicoRbaWrapperError.ShowFormError.InvalidForm;
                break;

            case INVALID_PROMPT:
                wrapperError = IngenicoRbaWrapperError.ShowFormError.InvalidPrompt;
                break;

            case UNKNOWN:
                wrapperError = IngenicoRbaWrapperError.GeneralError.GeneralError;
                break;

            // Leaves wrapperError at its initial null.
            default:
                break;
        }

        return wrapperError;
    }

    /**
     * Maps a numeric-input exit status and, like the form mapper, returns null for anything
     * unlisted, e.g. ENTER_PRESSED or INPUT_BASE64_ENCODED. GratuityCustomValueEntryFlow treats
     * those two as successful input and never passes them here.
     */
    public static IngenicoRbaWrapperError convertNumericInputErrorToWrapperError(IngenicoNumericInputExitStatus rbaSDKError) {
        IngenicoRbaWrapperError wrapperError = null;

        // Note that Success is not present because that's not an error!
        switch (rbaSDKError) {
            case INVALID_FORM:
                wrapperError = IngenicoRbaWrapperError.NumericInputError.InvalidForm;
                break;

            case INVALID_INPUT_FORMAT:
                wrapperError = IngenicoRbaWrapperError.NumericInputError.InvalidInputFormat;
                break;

            case INVALID_PROMPT:
                wrapperError = IngenicoRbaWrapperError.NumericInputError.InvalidPrompt;
                break;

            case INPUT_DECLINED:
                wrapperError = IngenicoRbaWrapperError.NumericInputError.InputDeclined;
                break;

            case ERROR_RETURNING_RESPONSE:
                wrapperError = IngenicoRbaWrapperError.NumericInputError.ErrorReturningResponse;
                break;

            // Cancellation maps to a numeric-input specific error, not the
            // CardReadError.CancelledOnDevice used by the card-read and EMV mappers.
            case CANCELLED_ON_DEVICE:
                wrapperError = IngenicoRbaWrapperError.NumericInputError.CancelledNumericInputOnDevice;
                break;

            case UNKNOWN:
                wrapperError = IngenicoRbaWrapperError.GeneralError.GeneralError;
                break;

            default:
                break;
        }

        return wrapperError;
    }

    /**
     * Maps a signature-capture response status, and every path assigns a value, so the result is
     * never null. A plain button press and the cancel key become distinct errors, ButtonPressed
     * and CancelledOnDevice.
     */
    public static IngenicoRbaWrapperError convertSignatureCaptureErrorToWrapperError(IngenicoSignatureCaptureResponseStatus responseStatus) {
        IngenicoRbaWrapperError wrapperError;
        switch (responseStatus) {
            case ERROR_STATE_SAVE:
                wrapperError = IngenicoRbaWrapperError.SignatureCaptureError.UnableToSaveState;
                break;
            case INVALID_PROMPT:
                wrapperError = IngenicoRbaWrapperError.SignatureCaptureError.InvalidPrompt;
                break;
            case KEY_PRESSED_BUTTON:
                wrapperError = IngenicoRbaWrapperError.SignatureCaptureError.ButtonPressed;
                break;
            case KEY_PRESSED_CANCEL:
                wrapperError = IngenicoRbaWrapperError.SignatureCaptureError.CancelledOnDevice;
                break;
            case UNKNOWN:
                wrapperError = IngenicoRbaWrapperError.GeneralError.GeneralError;
                break;
            default:
                wrapperError = IngenicoRbaWrapperError.GeneralError.GeneralError;
                break;
        }

        return wrapperError;
    }

    /**
     * Maps a PIN-entry response status to PinEntryError values. UNKNOWN and any unlisted status
     * both give GeneralError, so the result is never null.
     */
    public static IngenicoRbaWrapperError convertPinEntryErrorToWrapperError(IngenicoPinEntryResponseStatus responseStatus) {
        IngenicoRbaWrapperError wrapperError;

        switch (responseStatus) {
            case ACCOUNT_NUMBER_MISMATCH:
                wrapperError = IngenicoRbaWrapperError.PinEntryError.AccountNumberMismatch;
                break;
            case CANCELLED_ON_DEVICE:
                wrapperError = IngenicoRbaWrapperError.PinEntryError.CancelledOnDevice;
                break;
            case INVALID_KEY_INDEX:
                wrapperError = IngenicoRbaWrapperError.PinEntryError.InvalidKeyIndex;
                break;
            case INVALID_PROMPT:
                wrapperError = IngenicoRbaWrapperError.PinEntryError.InvalidPrompt;
                break;
            case PIN_KEY_PRESSED:
                wrapperError = IngenicoRbaWrapperError.PinEntryError.PinKeyPressed;
                break;
            case PIN_TOO_SHORT:
                wrapperError = IngenicoRbaWrapperError.PinEntryError.PinLengthTooShort;
                break;
            case REQUEST_DECLINED:
                wrapperError = IngenicoRbaWrapperError.PinEntryError.RequestDeclined;
                break;
            case UNKNOWN:
                wrapperError = IngenicoRbaWrapperError.GeneralError.GeneralError;
                break;
            default:
                wrapperError = IngenicoRbaWrapperError.GeneralError.GeneralError;
                break;
        }

        return wrapperError;
    }

    /**
     * Maps an EMV error response code. This is the only mapper that checks for null: a null code
     * returns null instead of throwing. Any non-null code not listed becomes EmvError.Fail rather
     * than GeneralError.
     */
    public static IngenicoRbaWrapperError convertEmvErrorCode(IngenicoEmvErrorResponseCode errorCode) {
        IngenicoRbaWrapperError wrapperError = null;

        if (errorCode == null) {
            return wrapperError;
        }

        switch (errorCode) {
            // Both the cancelled code and the confirmation-failed code map to the card-read
            // CancelledOnDevice error, so callers see them the same way as a card read cancelled
            // on the terminal.
            case TRANSACTION_CANCELLED:
                wrapperError = IngenicoRbaWrapperError.CardReadError.CancelledOnDevice;
                break;
            case CONFIRMATION_RESPONSE_FAILED:
                wrapperError = IngenicoRbaWrapperError.CardReadError.CancelledOnDevice;
                break;
            case APPLICATION_BLOCKED:
                wrapperError = IngenicoRbaWrapperError.EmvError.ApplicationBlocked;
                break;
            // A failed auth request send and an auth response timeout both report
            // EmvError.ResponseTimeout.
            case AUTH_REQUEST_SENT_FAILED:
                wrapperError = IngenicoRbaWrapperError.EmvError.ResponseTimeout;
                break;
            case AUTH_RESPONSE_TIMEOUT:
                wrapperError = IngenicoRbaWrapperError.EmvError.ResponseTimeout;
                break;
            case CARD_REMOVED_PREMATURELY:
                wrapperError = IngenicoRbaWrapperError.EmvError.CardRemoved;
                break;
            case CARD_NOT_SUPPORTED:
                wrapperError = IngenicoRbaWrapperError.EmvError.CardNotSupported;
                break;
            case CARD_APPLICATION_BLOCKED:
                wrapperError = IngenicoRbaWrapperError.EmvError.CardApplicationBlocked;
                break;
            case CARD_DATA_INVALID:
                wrapperError = IngenicoRbaWrapperError.EmvError.CardDataInvalid;
                break;
            // The no-fallback variant stays separate from CardDataInvalid, so callers can
            // distinguish the two outcomes.
            case CARD_DATA_INVALID_NO_FALLBACK:
                wrapperError = IngenicoRbaWrapperError.EmvError.CardDataInvalidNoFallback;
                break;
            case CARD_APPLICATION_EXPIRED:
                wrapperError = IngenicoRbaWrapperError.EmvError.CardApplicationExpired;
                break;
            // Every other non-null code becomes the catch-all EmvError.Fail.
            default:
                wrapperError = IngenicoRbaWrapperError.EmvError.Fail;
                break;
        }

        return wrapperError;
    }

    /**
     * Maps a MAC calculation status and never returns null. FAILURE gives CalculationFailure here
     * but VerificationFailure in the verification mapper below. SECURITY_APPLICATION_ERROR gives
     * the same SecurityAppError in both.
     */
    public static IngenicoRbaWrapperError convertMacValueCalculationErrorToWrapperError(IngenicoMacValueCalculationResponseStatus responseStatus) {
        IngenicoRbaWrapperError wrapperError;

        switch (responseStatus) {
            case FAILURE:
                wrapperError = IngenicoRbaWrapperError.MacSecurityError.CalculationFailure;
                break;
            case SECURITY_APPLICATION_ERROR:
                wrapperError = IngenicoRbaWrapperError.MacSecurityError.SecurityAppError;
                break;
            case UNKNOWN:
                wrapperError = IngenicoRbaWrapperError.GeneralError.GeneralError;
                break;
            default:
                wrapperError = IngenicoRbaWrapperError.GeneralError.GeneralError;
                break;
        }

        return wrapperError;
    }

    /**
     * Mirrors the calculation mapper above except for the FAILURE case. A null status throws
     * NullPointerException from the switch, as in every mapper except convertEmvErrorCode.
     */
    public static IngenicoRbaWrapperError convertMacValueVerificationErrorToWrapperError(IngenicoMacValueVerificationResponseStatus responseStatus) {
        IngenicoRbaWrapperError wrapperError;

        switch (responseStatus) {
            case FAILURE:
                wrapperError = IngenicoRbaWrapperError.MacSecurityError.VerificationFailure;
                break;
            case SECURITY_APPLICATION_ERROR:
                wrapperError = IngenicoRbaWrapperError.MacSecurityError.SecurityAppError;
                break;
            case UNKNOWN:
                wrapperError = IngenicoRbaWrapperError.GeneralError.GeneralError;
                break;
            default:
                wrapperError = IngenicoRbaWrapperError.GeneralError.GeneralError;
                break;
        }

        return wrapperError;
    }
}

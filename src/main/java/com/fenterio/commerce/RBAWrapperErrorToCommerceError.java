/*
 * Converts an error reported by the card-terminal wrapper into an ECLCommerceError that carries a
 * single ECLCommerceError.Codes value, so higher commerce layers see one error vocabulary. The
 * lookup runs in two stages. A switch first maps the error's specific code. If no case matches,
 * the error's category (its subclass) picks a broader code. A generic reader error is the last
 * resort. The conversion keeps no state and builds a new result object on every call.
 */
package com.fenterio.commerce;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Package-private with only a static method, so callers in this package use it as
 * RBAWrapperErrorToCommerceError.convert(error) without creating an instance.
 */
class RBAWrapperErrorToCommerceError {
    /**
     * Every path returns a freshly constructed ECLCommerceError and never null. A null argument,
     * an unmapped code and an unknown category each still produce a usable result.
     */
    public static ECLCommerceError convert(IngenicoRbaWrapperError contents) {
        // A null value here means the switch found no direct mapping yet. The category fallback
        // below checks for exactly this.
        ECLCommerceError.Codes resultCode = null;

        // A missing error still yields a result: the same generic ECLCardReaderError used for
        // GeneralError and for unknown categories.
        if (contents == null) {
            return new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderError);
        }

        // getCode() must return a non-null value, because switching on a null enum throws
        // NullPointerException. The switch has no default branch, so any code not listed leaves
        // resultCode null and drops through to the category checks.
        switch (contents.getCode()) {
            // All seven on-device cancellations collapse into one ECLCardReaderCanceled code.
            // Callers can tell that the user cancelled, but not which prompt (signature, PIN,
            // amount, card read, numeric input) was showing.
            case CancelledSignatureOnDevice:
            case CancelledAmountVerificationOnDevice:
            case CancelledPinEntryOnDevice:
            case ButtonPressed:
            case CancelledCardReadOnDevice:
            case ButtonPressedSignature:
            case CancelledNumericInputOnDevice:
                resultCode = ECLCommerceError.Codes.ECLCardReaderCanceled;
                break;
            // The four invalid-prompt variants share one code, so the prompt type is not
            // preserved.
            case InvalidSignaturePrompt:
            case InvalidPrompt:
            case InvalidPinEntryPrompt:
            case InvalidCardReadPrompt:
                resultCode = ECLCommerceError.Codes.ECLCardReaderInvalidPrompt;
                break;
            case NoSignatureDataAvailable:
                resultCode = ECLCommerceError.Codes.ECLCardReaderNoSignatureData;
                break;
            // UnableToSaveState is reported as a signature error, not as a generic reader failure.
            case UnableToSaveState:
                resultCode = ECLCommerceError.Codes.ECLCardReaderSignatureError;
                break;
            case BadRead:
                resultCode = ECLCommerceError.Codes.ECLCardReaderFailedToReadCard;
                break;
            case EncryptionFailure:
                resultCode = ECLCommerceError.Codes.ECLCardReaderEncryptionFailure;
                break;
            // CardDeclined and PinKeyPressed both become the transaction-level
            // ECLTransactionDeclined, unlike most cases here, which produce reader-level codes.
            case CardDeclined:
            case PinKeyPressed:
                resultCode = ECLCommerceError.Codes.ECLTransactionDeclined;
                break;
            case CardMustBeRemoved:
                resultCode = ECLCommerceError.Codes.ECLTransactionCardNeedsRemoval;
                break;
            case NoAvailableModes:
                resultCode = ECLCommerceError.Codes.ECLCardReaderCannotAcceptCards;
                break;
            case IoError:
                resultCode = ECLCommerceError.Codes.ECLCardReaderCommunicationProblem;
                break;
            // An attempt to connect while already connected surfaces as
            // ECLCardReaderCannotConnect.
            case AlreadyConnected:
                resultCode = ECLCommerceError.Codes.ECLCardReaderCannotConnect;
                break;
            case DeviceNotConnected:
                resultCode = ECLCommerceError.Codes.ECLCardReaderNotConnected;
                break;
            case DeviceNotPaired:
                resultCode = ECLCommerceError.Codes.ECLCardReaderNotPaired;
                break;
            case RbaNotInitialized:
                resultCode = ECLCommerceError.Codes.ECLCardReaderNotInitialized;
                break;
            case TerminalLocked:
                resultCode = ECLCommerceError.Codes.ECLCardReaderUnavailable;
                break;
            // GeneralError maps to the same code as a null input and as the final fallback, so
            // these three situations look identical to callers.
            case GeneralError:
                resultCode = ECLCommerceError.Codes.ECLCardReaderError;
                break;
            case AccountNumberMismatch:
                resultCode = ECLCommerceError.Codes.ECLCardReaderPinAccountMismatch;
                break;
            case AccountNumberNotProvided:
                resultCode = ECLCommerceError.Codes.ECLCardReaderPinNoAccount;
                break;
            case InvalidKeyIndex:
                resultCode = ECLCommerceError.Codes.ECLCardReaderPinInvalidKeyIndex;
                break;
            case PinLengthTooShort:
                resultCode = ECLCommerceError.Codes.ECLCardReaderPinTooShort;
                break;
            case RequestDeclined:
                resultCode = ECLCommerceError.Codes.ECLCardReaderPinRequestDeclined;
                break;
            case MessageTypeNotProvided:
                resultCode = ECLCommerceError.Codes.ECLCardReaderInvalidMessage;
                break;
            case InvalidForm:
                resultCode = ECLCommerceError.Codes.ECLCardReaderFormTypeNotSupported;
                break;
            // Timeout shares ECLCardReaderTimeOut with ResponseTimeout further down. The two
            // timeout sources cannot be told apart after conversion.
            case Timeout:
                resultCode = ECLCommerceError.Codes.ECLCardReaderTimeOut;
                break;
            case Declined:
                resultCode = ECLCommerceError.Codes.ECLCardReaderFormDeclined;
                break;
            case AmountTooLarge:
                resultCode = ECLCommerceError.Codes.ECLCardReaderAmountTooLarge;
                break;
            case AmountTooSmall:
                resultCode = ECLCommerceError.Codes.ECLCardReaderAmountTooSmall;
                break;
            // This case and those below wrap their bodies in braces. The braces only scope the
            // statements and do not change the mapping.
            case ResponseTimeout: {
                resultCode = ECLCommerceError.Codes.ECLCardReaderTimeOut;
                break;
            }
             case CardRemoved: {
                resultCode = ECLCommerceError.Codes.ECLTransactionCardRemoved;
                break;
            }
            case CardNotSupported: {
                resultCode = ECLCommerceError.Codes.ECLTransactionCardNotSupported;
                break;
            }
            case ApplicationBlocked: {
                resultCode = ECLCommerceError.Codes.ECLTransactionEmvApplicationBlocked;
                break;
            }
            case CardApplicationBlocked: {
                resultCode = ECLCommerceError.Codes.ECLTransactionCardApplicationBlocked;
                break;
            }
            // Both invalid-card-data codes map to ECLCardReaderCardDataInvalid, so whether
            // fallback was permitted is not carried into the result.
            case CardDataInvalid:
            case CardDataInvalidNoFallback: {
                resultCode = ECLCommerceError.Codes.ECLCardReaderCardDataInvalid;
                break;
            }
            case CardApplicationExpired: {
                resultCode = ECLCommerceError.Codes.ECLTransactionCardApplicationExpired;
                break;
            }
            case CardholderVerificationFailed: {
                resultCode = ECLCommerceError.Codes.ECLTransactionCardholderVerificationFailed;
                break;
            }
            case CardholderVerificationNotSpecified: {
                resultCode = ECLCommerceError.Codes.ECLTransactionCardholderVerificationNotSpecified;
                break;
            }
            case KeysNotProvided: {
                resultCode = ECLCommerceError.Codes.ECLCardReaderKeysUpdateNotProvided;
                break;
            }
            case WriteKeysFileFailed: {
                resultCode = ECLCommerceError.Codes.ECLCardReaderWriteKeysFileFailed;
                break;
            }
            case ConfigurationUpdateFailed: {
                resultCode = ECLCommerceError.Codes.ECLCardReaderConfigurationUpdateFailed;
                break;
            }
            case MaxReadAttemptsExceeded: {
                resultCode = ECLCommerceError.Codes.ECLCardReaderMaxCardReadsExceeded;
                break;
            }
            case ModelNotSupported: {
                resultCode = ECLCommerceError.Codes.ECLCardReaderModelNotSupported;
                break;
            }
            case MacValueCalculationFailure: {
                resultCode = ECLCommerceError.Codes.ECLCardReaderMacValueCalculationFailure;
                break;
            }
            case MacValueSecurityAppError: {
                resultCode = ECLCommerceError.Codes.ECLCardReaderMacValueCalculationSecurityAppError;
                break;
            }
            case MacValueVerificationFailure: {
                resultCode = ECLCommerceError.Codes.ECLCardReaderMacValueVerificationFailure;
                break;
            }
            case MacSessionKeyNotLoaded: {
                resultCode = ECLCommerceError.Codes.ECLCardReaderMacValueCalculationSessionKeyNotLoaded;
                break;
            }
            case MacSessionKeyLengthInvalid: {
                    resultCode = ECLCommerceError.Codes.ECLCardReaderMacValueCalculationSessionKeyLengthInvalid;
                    break;
            }
            case PinSessionKeyLoadFailure: {
                resultCode = ECLCommerceError.Codes.ECLCardReaderPinSessionKeyLoadFailure;
                break;
            }
            // PinSessionKeyNotLoaded reuses the load-failure code of the previous case. A key that
            // was never loaded and a failed load look the same.
            case PinSessionKeyNotLoaded: {
                resultCode = ECLCommerceError.Codes.ECLCardReaderPinSessionKeyLoadFailure;
                break;
            }
            // RefreshStatusNoAllowed is the wrapper's enum constant name as written. It maps to
            // ECLCardReaderRefreshStatusNotAllowed.
            case RefreshStatusNoAllowed: {
                resultCode = ECLCommerceError.Codes.ECLCardReaderRefreshStatusNotAllowed;
                break;
            }
            case RebootTimeAlreadySet: {
                resultCode = ECLCommerceError.Codes.ECLCardReaderDailyRebootTimeAlreadySet;
                break;
            }
            case RebootTimeInvalid: {
                resultCode = ECLCommerceError.Codes.ECLCardReaderDailyRebootTimeInvalid;
                break;
            }
            case RebootTimeNotSupportedForDevice: {
                resultCode = ECLCommerceError.Codes.ECLCardReaderDailyRebootTimeNotSupportedForDevice;
                break;
            }
            case TransactionTypeNotSupported: {
                resultCode = ECLCommerceError.Codes.ECLCardReaderTransactionTypeNotSupported;
                break;
            }
        }

        // Codes without a direct mapping fall back to the error's category
        if (resultCode == null) {
            // The instanceof checks run in this order and the first match wins. A type that
            // belonged to more than one category would take the earliest one listed. For example,
            // a CardReadError whose code has no case above ends up as
            // ECLCardReaderFailedToReadCard.
            if (contents instanceof IngenicoRbaWrapperError.SignatureCaptureError) {
                resultCode = ECLCommerceError.Codes.ECLCardReaderSignatureError;
            } else if (contents instanceof IngenicoRbaWrapperError.CardReadError) {
                resultCode = ECLCommerceError.Codes.ECLCardReaderFailedToReadCard;
            } else if (contents instanceof IngenicoRbaWrapperError.CommunicationError) {
                resultCode = ECLCommerceError.Codes.ECLCardReaderCommunicationProblem;
            } else if (contents instanceof IngenicoRbaWrapperError.ConfigurationError) {
                // A configuration-category error with an unmapped code is reported as the reader
                // not being initialized.
                resultCode = ECLCommerceError.Codes.ECLCardReaderNotInitialized;
            } else if (contents instanceof IngenicoRbaWrapperError.DeviceError) {
                // An unmapped device-category error is reported as ECLCardReaderUnavailable, the
                // same code TerminalLocked receives directly.
                resultCode = ECLCommerceError.Codes.ECLCardReaderUnavailable;
            } else if (contents instanceof IngenicoRbaWrapperError.ShowFormError) {
                // The form and amount-verification categories have codes of their own
                // (ECLCardReaderFormError, ECLCardReaderAmountVerificationError) that no direct
                // case in the switch produces.
                resultCode = ECLCommerceError.Codes.ECLCardReaderFormError;
            } else if (contents instanceof IngenicoRbaWrapperError.AmountVerificationError) {
                resultCode = ECLCommerceError.Codes.ECLCardReaderAmountVerificationError;
            } else {
                // Any error outside the listed categories with an unmapped code falls back to the
                // generic ECLCardReaderError.
                resultCode = ECLCommerceError.Codes.ECLCardReaderError;
            }
        }
        // By this point resultCode is always non-null, because every fallback branch assigns it.
        return new ECLCommerceError(resultCode);
    }
}

/*
 * Translates a wrapper-layer error into a commerce error in two stages. A switch on the error code
 * picks a specific commerce code, and several wrapper codes often share one target. If the code
 * has no case, the error's subclass picks a broad category instead, ending in a generic card
 * reader error. A null error skips both stages and becomes the generic error directly.
 */
package com.fenterio.commerce;

import com.fenterio.terminal.roam.error.RuaWrapperError;

class RuaWrapperErrorToCommerceError {

    /**
     * Convert a wrapper error into a commerce error.
     *
     * @param error - the error to convert
     * @return the converted commerce error
     */
    public static ECLCommerceError convert(RuaWrapperError error) {
        // Null here means no case matched yet, which triggers the subclass fallback below.
        ECLCommerceError.Codes commerceErrorCode = null;

        // Handled before the switch because getCode cannot be called on null; the result is the
        // same generic code that the last fallback uses.
        if (error == null) {
            return new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderError);
        }

        switch(error.getCode()) {
            case BadRead:
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderFailedToReadCard;
                break;
            // Three different cancellation sources collapse into one canceled code, so callers
            // cannot tell whether the cardholder cancelled a card read, cancelled the amount check
            // or pressed a button.
            case CancelledCardReadOnDevice:
            case CancelledAmountVerificationOnDevice:
            case ButtonPressed:
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderCanceled;
                break;
            case InvalidCardReadPrompt:
            case InvalidPrompt:
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderInvalidPrompt;
                break;
            case EncryptionFailure:
            case EncryptionFailureToRetrieveKsn:
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderEncryptionFailure;
                break;
            // Online and offline declines both map to ECLTransactionDeclined.
            case CardDeclined:
            case CardDeclinedTransactionOffline:
                commerceErrorCode = ECLCommerceError.Codes.ECLTransactionDeclined;
                break;
            case CardMustBeRemoved:
                commerceErrorCode = ECLCommerceError.Codes.ECLTransactionCardNeedsRemoval;
                break;
            case NoAvailableModes:
            case CardEntryMethodNotSupported:
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderCannotAcceptCards;
                break;
            case IoError:
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderCommunicationProblem;
                break;
            case AlreadyConnected:
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderCannotConnect;
                break;
            case DeviceNotConnected:
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderNotConnected;
                break;
            case DeviceNotPaired:
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderNotPaired;
                break;
            case RuaNotInitialized:
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderNotInitialized;
                break;
            case TerminalLocked:
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderUnavailable;
                break;
            case GeneralError:
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderError;
                break;
            case InvalidForm:
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderFormTypeNotSupported;
                break;
            case Declined:
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderFormDeclined;
                break;
            case AmountTooLarge:
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderAmountTooLarge;
                break;
            case AmountTooSmall:
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderAmountTooSmall;
                break;
            // Both timeout flavours map to the same code; for example, ResponseTimeout becomes
            // ECLCardReaderTimeOut.
            case ResponseTimeout:
            case Timeout:
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderTimeOut;
                break;
            case CardRemoved:
                commerceErrorCode = ECLCommerceError.Codes.ECLTransactionCardRemoved;
                break;
            case CardNotSupported:
                commerceErrorCode = ECLCommerceError.Codes.ECLTransactionCardNotSupported;
                break;
            case CardApplicationBlocked:
            case CardBlocked:
                commerceErrorCode = ECLCommerceError.Codes.ECLTransactionCardApplicationBlocked;
                break;
            // Five distinct card data problems share one code; for example, DuplicateAid and
            // CardNotYetValid both become ECLCardReaderCardDataInvalid.
            case CardDataInvalid:
            case CardDataInvalidNoFallback:
            case CardNotYetValid:
            case DuplicateAid:
            case InvalidTrackData:
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderCardDataInvalid;
                break;
            case CardApplicationExpired:
            case CardExpired:
                commerceErrorCode = ECLCommerceError.Codes.ECLTransactionCardApplicationExpired;
                break;
            case CardholderVerificationFailed:
                commerceErrorCode = ECLCommerceError.Codes.ECLTransactionCardholderVerificationFailed;
                break;
            case CardholderVerificationNotSpecified:
               commerceErrorCode = ECLCommerceError.Codes.ECLTransactionCardholderVerificationNotSpecified;
               break;
            case KeysNotProvided:
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderKeysUpdateNotProvided;
                break;
            case WriteKeysFileFailed:
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderWriteKeysFileFailed;
                break;
            case ConfigurationUpdateFailed:
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderConfigurationUpdateFailed;
                break;
            case MaxReadAttemptsExceeded:
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderMaxCardReadsExceeded;
                break;
            case ModelNotSupported:
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderModelNotSupported;
                break;
            case DevicePairingNotSupported:
                commerceErrorCode = ECLCommerceError.Codes.ECLDevicePairingNotSupported;
                break;
            case DeviceFailedToPair:
                commerceErrorCode = ECLCommerceError.Codes.ECLDeviceFailedToPair;
                break;
            case DeviceAlreadyPaired:
                commerceErrorCode = ECLCommerceError.Codes.ECLDeviceAlreadyPaired;
                break;
            // An empty application list is reported as an EMV application failure, not as a card
            // read failure.
            case ApplicationListEmpty:
                commerceErrorCode = ECLCommerceError.Codes.ECLTransactionEmvApplicationFailed;
                break;
            case KeysInvalid:
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderInvalidConfigurationForUpdatingKeys;
                break;
            case BatteryLow:
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderBatteryLow;
                break;
            // Unlisted codes leave commerceErrorCode null and fall through to the subclass checks.
            default:
                break;
        }

        // Runs only when the switch found no match, so a listed code always wins over the
        // subclass. For example, a DeviceError with code IoError becomes
        // ECLCardReaderCommunicationProblem, not ECLCardReaderUnavailable. The first matching
        // instanceof decides, so the order of these checks matters if the subclasses share
        // ancestry.
        if (commerceErrorCode == null) {
            if (error instanceof RuaWrapperError.CardReadError) {
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderFailedToReadCard;
            } else if (error instanceof RuaWrapperError.CommunicationError) {
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderCommunicationProblem;
            } else if (error instanceof RuaWrapperError.ConfigurationError) {
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderNotInitialized;
            } else if (error instanceof RuaWrapperError.DeviceError) {
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderUnavailable;
            } else {
                // Catch-all for errors that have neither a mapped code nor one of the four known
                // subclasses.
                commerceErrorCode = ECLCommerceError.Codes.ECLCardReaderError;
            }
        }

        // Every path through this method reaches here with a non-null code.
        return new ECLCommerceError(commerceErrorCode);
    }
}

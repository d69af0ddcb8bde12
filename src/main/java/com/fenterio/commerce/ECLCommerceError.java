/*
 * Describes one commerce failure as an ECLCommerceError.Codes value, on top of the nested-error
 * support in ECCError. Errors are built directly or through createWithNestedErrors, which attaches
 * a list of child errors. The static helpers isSignatureFailure and findVoiceReferralError walk
 * such lists and descend into the children of ECLTransactionValidationFail entries. The display
 * code is the enum ordinal, so the order of Codes is part of the visible output, while the
 * description texts use the constant names.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class ECLCommerceError extends ECCError
{
    /**
     * Set once by the constructor; only getDebugDescription handles a null code, while
     * getDisplayCode and getDescription dereference it.
     */
    private final Codes code;

    public ECLCommerceError(Codes aCode) {
        code = aCode;
    }

    /**
     * A null or empty list yields an error with no children; otherwise each element is added
     * through addNestedError in the list's iteration order. Example: code
     * ECLTransactionValidationFail with [ECLTransactionSignatureRejected] gives a parent that
     * isSignatureFailure accepts when it is passed inside a list.
     */
    static ECLCommerceError createWithNestedErrors(Codes aCode, List<ECCError> aErrors) {
        int numErrors = 0;
        if (aErrors != null) {
            numErrors = aErrors.size();
        }
        ECLCommerceError e = new ECLCommerceError(aCode);
        if (numErrors>0) {
            for (ECCError next : aErrors) {
                e.addNestedError(next);
            }
        }

        return e;
    }

    public Codes getCode() {
        return code;
    }

    @Override
    public String getDisplayCode() {
        // Returns the ordinal as decimal text: ECLNone gives "0", ECLOperationNotSupported "1",
        // ECLSetCredentialFail "2". Inserting or reordering constants changes this text for every
        // constant after the change.
        return String.valueOf(code.ordinal());
    }

    @Override
    public String getDescription(String aPrefix) {
        // With prefix "Init:" and code ECLDeviceRooted the result is "Init: ECLCommerceError
        // ECLDeviceRooted"; a null prefix is printed as "null" by String.format.
        return String.format("%s ECLCommerceError %s",aPrefix, getCode().name());
    }

    /**
     * Constants are grouped by area: transactions, validation, receipts, printers, card readers,
     * storage, Tms, WebMisError, check readers, catalog and connection criteria. Only their
     * position matters to getDisplayCode, so adding a constant anywhere but the end shifts the
     * display codes of all later ones.
     */
    public enum Codes
    {
        /**
         * Ordinal 0, so its display code is "0".
         */
        ECLNone,
        ECLOperationNotSupported,

        ECLSetCredentialFail,
        ECLSetCredentialFailUnsettledTransaction,

        ECLTransactionDeclined,
        ECLTransactionNotCommitted,
        ECLTransactionNotApproved,
        ECLTransactionVoid,
        ECLTransactionCanceled,
        ECLTransactionUnsupportedTender,
        ECLTransactionUnimplemented,
        ECLTransactionUnavailable,
        ECLTransactionPropertyFailure,
        ECLTransactionFailure,
        ECLTransactionUnsupportedTransactionType,
        ECLTransactionTokenGenerationFailure,
        ECLTransactionStoreTokenFailure,
        ECLTransactionInvalidToken,
        /**
         * One of the two codes that isSignatureFailure accepts directly, without looking at nested
         * errors.
         */
        ECLTransactionSignatureRejected,
        /**
         * The one code outside the validation group that findVoiceReferralError matches.
         */
        ECLTransactionVoiceReferralRejected,
        ECLTransactionReceiptFailure,
        ECLTransactionReceiptNotSent,
        ECLTransactionResponseWrongRecipient,
        ECLTransactionRequestBad,
        ECLTransactionInsufficientCash,
        ECLTransactionUnsupportedCash,

        ECLTransactionSearchCanceled,
        ECLTransactionSearchResponseBad,
        ECLTransactionSearchResponseWrongRecipient,
        ECLTransactionSearchRequestBad,
        ECLTransactionSearchFailure,

        ECLTransactionAlreadyCompleted,
        ECLTransactionAlreadyStarted,
        ECLTransactionOtherTransactionBeingProcessed,
        ECLTransactionNoneInProgress,
        ECLTransactionBluetoothOff,

        /**
         * ECLTransactionValidationFail is the code whose nested errors both static helpers open
         * up. ECLTransactionValidationSignatureSmall counts as a signature failure, and the three
         * VoiceReferral validation codes below are matched by findVoiceReferralError.
         */
        ECLTransactionValidationFail,
        ECLTransactionValidationCardNumberTooLong,
        ECLTransactionValidationSecurityCodeTooLong,
        ECLTransactionValidationSignatureSmall,
        ECLTransactionValidationUnsupportedTransaction,
        ECLTransactionValidationWrongCurrency,
        ECLTransactionValidationStartDateAfterEnd,
        ECLTransactionValidationDateRangeTooWide,
        ECLTransactionValidationLastFourWrongLength,
        ECLTransactionValidationFirstSixWrongLength,
        ECLTransactionValidationHasTransactionId,
        ECLTransactionValidationRequiresTransactionDate,
        ECLTransactionValidationHasCardNumber,
        ECLTransactionValidationMissingAmount,
        ECLTransactionSignatureMissing,
        ECLTransactionSignatureNotVerified,
        ECLTransactionValidationVoiceReferralTooLong,
        ECLTransactionValidationVoiceReferralTooShort,
        ECLTransactionValidationVoiceReferralWrongCharacters,
        ECLTransactionValidationRequired,
        ECLTransactionValidationNotAvailable,

        ECLTransactionReceiptValidationNoPhoneNumber,
        ECLTransactionReceiptValidationNoEmailAddress,
        ECLTransactionReceiptValidationNoPrinterName,
        ECLTransactionReceiptValidationUnsupportedOutputType,

        ECLTransactionUnsupportedCurrency,
        ECLTransactionUninitializedDefaultCurrencyCode,
        ECLTransactionAmountInvalid,
        ECLTransactionAmountDoesNotApply,
        ECLTransactionAmountNotConfirmed,
        ECLTransactionTaxAmountExceedsBaseAmount,

        ECLTransactionEmvApplicationBlocked,
        ECLTransactionEmvApplicationFailed,
        ECLTransactionClientNeedsUpdate,
        ECLTransactionInProgress,
        ECLTransactionIncorrectContinuation,
        ECLTransactionFormTypeNotSupported,

        ECLTransactionLoginBusy,
        ECLTransactionReversalFailed,
        ECLTransactionOfflineNotSupported,
        ECLTransactionCardRemoved,
        ECLTransactionCardNeedsRemoval,
        ECLTransactionCardNotSupported,
        ECLTransactionCardApplicationBlocked,
        ECLTransactionCardApplicationExpired,
        ECLTransactionCardholderVerificationFailed,
        ECLTransactionCardholderVerificationNotSpecified,
        ECLTransactionInvalidCredentials,
        ECLTransactionInvalidTerminalConfiguration,
        ECLTransactionWrongRecipient,
        ECLTransactionResponseBad,
        ECLTransactionInvalidTransactionRequest,
        ECLTransactionInvalidTransactionForAccount,
        ECLTransactionSignatureServerRejected,
        ECLTransactionCardReaderNoneAvailable,
        ECLTransactionCardReaderMultipleAvailable,
        ECLTransactionFailedDueToRule,
        ECLTransactionEmailInvalid,
        ECLTransactionEmailNotConfigured,
        ECLTransactionTipNotAllowedForAccount,
        ECLTransactionInvalidCardNumber,
        ECLTransactionInvalidExpiry,
        ECLTransactionMissingCvv2,
        ECLTransactionInvalidCvv2,
        ECLTransactionInvalidCardPresentIndicator,
        ECLTransactionDescriptionLimitExceeded,
        ECLTransactionSignatureCancelled,
        ECLTransactionRequiresPin,
        ECLTransactionAvsZipCharLimitExceeded,
        ECLTransactionAvsAddressCharLimitExceeded,
        ECLTransactionMerchantReferenceIdCharLimitExceeded,
        ECLTransactionFieldTooLong,
        ECLTransactionSessionKeyRetrievalFailed,
        ECLTransactionInvalidPaymentType,
        ECLTransactionInvalidAccountType,
        ECLTransactionMoneyTransferOctNotSupported,
        ECLTransactionOctRefNumberNotSet,
        ECLTransactionOctRefNumberTooLong,
        ECLTransactionOctNotEligible,
        ECLTransactionInvalidLaneNumber,
        ECLTransactionServiceFeeNotSupportChangeCard,
        ECLTransactionPreAuthNotSupportedForServiceFeeEnabledTerminal,
        ECLTransactionForceSaleNotSupportedForServiceFeeEnabledTerminal,
        ECLTransactionPreAuthCompleteExceedsOriginalAmount,
        ECLTransactionInvalidTransactionId,
        ECLTransactionTipAmountNotSet,
        ECLTransactionTipAmountInvalid,
        ECLTransactionInvalidDestinationZipCode,
        ECLTransactionInvalidShipFromZipCode,
        ECLTransactionLevel3TaxAmountIncorrect,
        ECLTransactionOctFundingNotSupported,
        ECLTransactionReceiptNotSupportedForOctFunding,
        ECLTransactionDuplicated,
        ECLTransactionDebitNetworkUnavailable,
        ECLTransactionExpiredCard,
        ECLTransactionBatchCloseFailure,
        ECLTransactionBatchCloseNoTransaction,
        ECLTransactionNetworkUnavailable,
        ECLTransactionMissingOriginalTransactionId,
        ECLTransactionTipAdjustNotSupported,
        ECLTransactionTaxNotAllowedForAccount,
        ECLTransactionInvalidHealthcareAmountCalculation,
        ECLTransactionInvalidTotalAmountForHealthcare,

        ECLPrinterOffline,
        ECLPrinterCoverOpen,
        ECLPrinterPaperEmpty,
        ECLPrinterUnableToOpenPort,
        ECLPrinterPortTimeOut,
        ECLPrinterCommunicationFailure,
        ECLPrinterBadFormatting,

        /**
         * Seven codes from this group, plus ECLOnDemandDisconnect, form the set tested by
         * isCardReaderDisconnectError.
         */
        ECLCardReaderNotConnected,
        ECLCardReaderMustFind,
        ECLCardReaderCannotConfigure,
        ECLCardReaderCannotConnect,
        ECLCardReaderConnectTimeout,
        ECLCardReaderCannotSelect,
        ECLCardReaderCommunicationProblem,
        ECLCardReaderNoneSelected,
        ECLCardReaderRebootRequired,
        ECLCardReaderRebootAutomatic,
        ECLCardReaderUnavailable,
        ECLCardReaderFailedToReadCard,
        ECLCardReaderAudioVolumeTooLow,
        ECLCardReaderError,
        ECLCardReaderNotInitialized,
        ECLCardReaderCannotInitialize,
        ECLCardReaderDisconnecting,
        ECLCardReaderDisconnected,
        ECLCardReaderUpdating,
        ECLCardReaderUpdatingKeys,
        ECLCardReaderNoCard,
        ECLCardReaderTerminated,
        ECLCardReaderNeedsUpdate,
        ECLCardReaderEncryptionFailure,
        ECLCardReaderCanceled,
        ECLCardReaderInvalidPrompt,
        ECLCardReaderNoSignatureData,
        ECLCardReaderSignatureError,
        ECLCardReaderNotPaired,
        ECLCardReaderPinAccountMismatch,
        ECLCardReaderPinNoAccount,
        ECLCardReaderPinInvalidKeyIndex,
        ECLCardReaderPinTooShort,
        ECLCardReaderPinRequestDeclined,
        ECLCardReaderIsResetting,
        ECLCardReaderInvalidMessage,
        ECLCardReaderFormTypeNotSupported,
        ECLCardReaderFormDeclined,
        ECLCardReaderFormError,
        ECLCardReaderAmountVerificationError,
        ECLCardReaderAmountTooLarge,
        ECLCardReaderAmountTooSmall,
        ECLCardReaderKeysUpdateNotProvided,
        ECLCardReaderWriteKeysFileFailed,
        ECLCardReaderTimeOut,
        ECLCardReaderCannotAcceptCards,
        ECLCardReaderCardDataInvalid,
        ECLCardReaderUnsupportedFeature,
        ECLCardReaderSearchInProgress,
        ECLCardReaderEmvTlvTranslationFailure,
        ECLCardReaderConfigurationUpdateFailed,
        ECLCardReaderMaxCardReadsExceeded,
        ECLCardReaderModelNotSupported,
        ECLCardReaderInvalidConfigurationForUpdatingKeys,
        ECLCardReaderBatteryLow,
        ECLCardReaderUnsupportedCardEntryType,
        ECLCardReaderMacValueCalculationFailure,
        ECLCardReaderMacValueCalculationSecurityAppError,
        ECLCardReaderMacValueCalculationSessionKeyNotLoaded,
        ECLCardReaderMacValueCalculationSessionKeyLengthInvalid,
        ECLCardReaderMacValueVerificationFailure,
        ECLCardReaderMacValueVerificationSecurityAppError,
        ECLCardReaderMacValueVerificationSessionKeyNotLoaded,
        ECLCardReaderMacValueVerificationSessionKeyLengthInvalid,
        ECLCardReaderPinSessionKeyLoadFailure,
        ECLCardReaderMacSessionKeyLoadFailure,
        ECLCardReaderOperationInProgress,
        ECLCardReaderNoCardReadInProgress,
        ECLCardReaderDailyRebootTimeAlreadySet,
        ECLCardReaderDailyRebootTimeInvalid,
        ECLCardReaderDailyRebootTimeNotSupportedForDevice,
        ECLCardReaderTransactionTypeNotSupported,
        ECLCardReaderCardReadFailure,

        ECLStorageUnknownError,
        ECLStorageFailedToClose,
        ECLStorageFailedToCreate,
        ECLStorageFailedToMigrate,
        ECLStorageFailedToOpen,
        ECLStorageFailedToRead,
        ECLStorageFailedToUpgrade,
        ECLStorageFailedToWrite,
        ECLStorageFailedToGetBaseDirectory,
        ECLStorageFailedToImportPublicKey,
        ECLStorageFailedBluetoothInitialisation,
        ECLStorageFailedCreatingCoreTables,

        ECLTmsUpdateFailure,
        ECLTmsUpdateRequired,

        ECLTransactionFailedToClose,
        ECLTransactionOnlinePinError1,
        ECLTransactionOnlinePinError2,
        ECLTransactionOnlinePinError3,
        ECLTransactionPANMissing,
        ECLTransactionPANTooLong,
        ECLTransactionPANTooShort,
        ECLTransactionTypeNotSupported,

        ECLUnableToSetMerchantID,
        ECLBluetoothPairInvalidParameter,
        ECLConnectToPinPadInvalidParameter,

        ECLCardReaderConnectDeviceNotFound,
        ECLCardReaderCannotConnectUnpairedDevice,
        ECLPinUpdateFailure,
        ECLPinUpdateNotSupported,

        WebMisError_Failed,
        WebMisError_Busy,
        WebMisError_CouldNotCommunicate,
        WebMisError_SSLHandshakeFailure,
        WebMisError_ServerFailure,
        WebMisError_NoResponseData,
        WebMisError_UnknownResponse,
        WebMisError_LogOnRequired,
        WebMisError_LogOnFailed,
        WebMisError_LogOnDisabled,
        WebMisError_LogOnLockedOut,
        WebMisError_CommunicationTimeout,
        WebMisError_BadRequest,
        WebMisError_InvalidLocale,
        WebMisError_Cancelled,
        WebMisError_ForgotPasswordUnknownError,
        WebMisError_InvalidEmailAddress,
        WebMisError_InvalidPassword,
        WebMisError_InvalidCurrentPassword,
        WebMisError_InvalidNewPasswordsDoNotMatch,
        WebMisError_InvalidNewPasswordNotComplex,
        WebMisError_InvalidNewPasswordPreviouslyUsed,
        ECLAccountValidationCanceled,

        /**
         * Returned by ECLCommerceAndroid when root detection reports a rooted device.
         */
        ECLDeviceRooted,
        ECLMerchantRetrievalNotSent,

        ECLIllegalArgument,
        ECLUnableToInitialize,
        ECLTransportCommunicationFailure,
        ECLSignatureTransactionFailed,
        ECLUnsupportedSignatureFormat,
        /**
         * Returned by ECLCommerceAndroid when SecurityProvider.init fails to load the security
         * library.
         */
        ECLSecurityLibraryNotFound,
        ECLTlvLibraryNotFound,
        ECLStringTablesNotFound,
        ECLNoAccount,
        ECLAccountInvalidCredentials,
        ECLAccountInvalidVendorInfo,
        ECLRequestCanceled,
        ECLCannotVerifyPasswordExpiration,
        ECLCardPresenceNotSpecified,
        ECLInvalidAccountListener,
        ECLDeviceFailedToPair,
        ECLDevicePairingNotSupported,
        ECLDeviceAlreadyPaired,
        ECLOnDemandDisconnect,

        ECLInvalidProxyServerInfo,
        ECLInvalidProxyCredentials,
        ECLTransactionNotRefundable,
        ECLTransactionRefundExceedsAmountAllowed,
        ECLAccountRetrievalInProgress,
        ECLOperationNotAllowedUnsecuredChannel,

        ECLCheckReaderFailure,
        ECLCheckReaderOperationNotSupported,
        ECLCheckReaderDuplexScanNotSupported,
        ECLCheckReaderFrankingNotSupported,
        ECLCheckReaderInUseByOtherUser,
        ECLCheckReaderCommunicationError,
        ECLCheckReaderCommandAborted,
        ECLCheckReaderNotConnected,
        ECLCheckReaderDisconnected,

        ECLCardReaderRefreshStatusNotAllowed,

        ECLTransactionValidationItemQuantityMaxDecimalPlacesExceeded,

        ECLCatalogSessionExpired,
        ECLCatalogInternalError,
        ECLCatalogMissingRequiredField,
        ECLCatalogValidationError,
        ECLCatalogValidationNotNumeric,
        ECLCatalogValidationMaxLength,
        ECLCatalogValidationMinValue,
        ECLCatalogError,
        ECLCatalogNotFound,
        ECLCatalogProductExists,
        ECLCatalogProductNotFound,

        ECLConnectionCriteriaInvalid,
        ECLConnectionCriteriaEmptyDeviceProviderTypes,
        ECLConnectionCriteriaEmptyConnectionTypes,
        ECLConnectionCriteriaEmptyDeviceTypes,
        ECLConnectionCriteriaInvalidConnectionTypesForProviderTypes,
        ECLConnectionCriteriaInvalidDeviceTypesForProviderTypes,
        ECLConnectionCriteriaInvalidInetAddress,

        /**
         * Last constant; codes appended after it leave every existing display code unchanged.
         */
        ECLSystemUnavailable;
    }

    @Override
    public boolean equals(Object obj) {
        // Different codes make two errors unequal straight away; equal codes defer to
        // ECCError.equals, so both the code and whatever state that method compares must match.
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        }
        else if (!(obj instanceof ECLCommerceError)) {
            return false;
        }
        ECLCommerceError myClass = (ECLCommerceError)obj;
        if (myClass.code != this.code) {
            return false;
        }
        return super.equals(obj);
    }

    /**
     * Linear scan over the given set. An empty set gives false, and a null set throws
     * NullPointerException when iteration starts. Example: code ECLCardReaderTimeOut against
     * {ECLCardReaderDisconnected, ECLCardReaderTimeOut} finds a match and returns true.
     */
    public boolean contains(Set<Codes> aCodes) {
        boolean found = false;
        for (Codes code : aCodes) {
            if (this.getCode() == code) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * True only when every entry is a signature problem. That means
     * ECLTransactionSignatureRejected, ECLTransactionValidationSignatureSmall, or an
     * ECLTransactionValidationFail whose non-empty nested list passes the same test recursively. A
     * null list gives false, but an empty one gives true because the loop never runs and result
     * keeps its starting value. Any other code, any entry that is not an ECLCommerceError, or a
     * validation failure without children ends the scan with false. Example:
     * [ValidationFail{SignatureRejected}, ValidationSignatureSmall] is true; [SignatureRejected,
     * ECLTransactionDeclined] is false at the second entry.
     */
    static boolean isSignatureFailure(List<ECCError> aErrors) {
        boolean result;
        if (aErrors == null) {
            result = false;
        } else {
            result = true;

            for (ECCError err : aErrors) {
                if (err instanceof ECLCommerceError) {
                    ECLCommerceError eclErr = (ECLCommerceError) err;
                    if ((eclErr.getCode() != Codes.ECLTransactionSignatureRejected) && (eclErr.getCode() != Codes.ECLTransactionValidationSignatureSmall)) {
                        if (eclErr.getCode() == Codes.ECLTransactionValidationFail) {
                            List<ECCError> nestedErrs = err.getNestedErrors();
                            // getNestedErrors must return a list here; an empty one means the
                            // validation failure is not counted as a signature failure.
                            if (nestedErrs.size() > 0) {
                                boolean nestedResult = ECLCommerceError.isSignatureFailure(nestedErrs);
                                if (!nestedResult) {
                                    result = false;
                                    break;
                                }
                            } else {
                                result = false;
                                break;
                            }
                        } else {
                            result = false;
                            break;
                        }
                    }
                } else {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Depth-first search for the first voice-referral error. It checks entries in list order and
     * descends into the children of each ECLTransactionValidationFail before moving on to the next
     * entry. Entries that are not ECLCommerceError are skipped rather than ending the search,
     * unlike in isSignatureFailure. The list must be non-null. Example: [ECLTransactionDeclined,
     * ValidationFail{VoiceReferralTooShort}] returns the nested TooShort error; a list with none
     * of the four codes returns null.
     */
    static ECCError findVoiceReferralError(List<ECCError> aErrors) {
        for (ECCError err : aErrors) {
            if (err instanceof ECLCommerceError) {
                ECLCommerceError eclErr = (ECLCommerceError) err;

                Codes code = eclErr.getCode();
                if ((code == Codes.ECLTransactionVoiceReferralRejected)
                        || (code == Codes.ECLTransactionValidationVoiceReferralTooLong)
                        || (code == Codes.ECLTransactionValidationVoiceReferralTooShort)
                        || (code == Codes.ECLTransactionValidationVoiceReferralWrongCharacters)) {

                    return err;
                } else if (code == Codes.ECLTransactionValidationFail) {
                    List<ECCError> nestedErrs = err.getNestedErrors();
                    ECCError result = ECLCommerceError.findVoiceReferralError(nestedErrs);

                    // A null from the children means none was found there, so the scan continues
                    // with the next sibling.
                    if (result != null) {
                        return result;
                    }
                }
            }
        }

        return null;
    }

    /**
     * The EnumSet is rebuilt on every call; codes outside it, such as
     * ECLCardReaderConnectDeviceNotFound or ECLCardReaderTimeOut, return false.
     */
    protected boolean isCardReaderDisconnectError() {
        EnumSet<Codes> disconnectErrors =
                EnumSet.of(Codes.ECLCardReaderDisconnected,
                Codes.ECLCardReaderNotConnected,
                Codes.ECLCardReaderCannotConnect,
                Codes.ECLCardReaderConnectTimeout,
                Codes.ECLCardReaderDisconnecting,
                Codes.ECLCardReaderCannotSelect,
                Codes.ECLCardReaderCommunicationProblem,
                Codes.ECLOnDemandDisconnect);

        return contains(disconnectErrors);
    }

    @Override
    public String getDebugDescription() {
        String description;
        // Returns a fixed text instead of a constant name when the code is missing, so this
        // description can be built for any instance.
        if (this.code == null) {
            description = "commerce error: null";
        } else {
            description = this.code.name();
        }
        return description;
    }
}

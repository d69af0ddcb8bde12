/*
 * Gives every wrapper failure one interface type while keeping its precise kind. Twenty category
 * enums implement IngenicoRbaWrapperError, and each constant is built with one value of the flat
 * Code enum, keeps it in a final field and returns it from getCode(). Code lists its values
 * grouped in the same order as the categories. Exactly two Code values, InvalidForm and
 * InvalidPrompt, are each carried by two categories, so for those a code comparison cannot name
 * the category. A new error needs both a Code value and a category constant that carries it, since
 * getCode() only returns what the constructor was given.
 */
package com.fenterio.terminal.ingenico.error;

/**
 * An error reported by the wrapper. Each category is an enum whose constants carry a {@link Code};
 * callers switch on the code, or test the category with instanceof. The same code can be carried
 * by constants of different categories (for example InvalidForm), while constants with the same
 * name in different categories can carry different codes (CancelledOnDevice).
 */
public interface IngenicoRbaWrapperError {

    /**
     * Never null for the constants here: each one passes a Code constant to its constructor, and
     * this returns that same constant.
     */
    Code getCode();

    /** Every code a wrapper error can carry. */
    enum Code {
        /**
         * Grouped in the order of the category enums below, AmountVerificationError first; a code
         * carried by two categories appears once, in the numeric-input group.
         */
        AmountTooLarge,
        AmountTooSmall,
        CancelledAmountVerificationOnDevice,
        BadRead,
        ButtonPressed,
        CancelledCardReadOnDevice,
        CardDeclined,
        CardMustBeRemoved,
        EncryptionFailure,
        InvalidCardReadPrompt,
        MaxReadAttemptsExceeded,
        NoAvailableModes,
        RefreshStatusNoAllowed,
        AlreadyConnected,
        DeviceNotConnected,
        DeviceNotPaired,
        IoError,
        RbaNotInitialized,
        ConfigurationUpdateFailed,
        ModelNotSupported,
        DeviceHardReset,
        TerminalLocked,
        ApplicationBlocked,
        CardApplicationBlocked,
        CardApplicationExpired,
        CardDataInvalid,
        CardDataInvalidNoFallback,
        CardNotSupported,
        CardRemoved,
        EmvFailure,
        ResponseTimeout,
        GeneralError,
        InvalidOperationParameters,
        CancelledLanguageSelectionOnDevice,
        CancelledQuickValueSelectionOnDevice,
        DeclinedGratuityOnDevice,
        KeysNotProvided,
        WriteKeysFileFailed,
        MacValueCalculationFailure,
        MacSessionKeyLengthInvalid,
        MacSessionKeyNotLoaded,
        OriginalMacValueNotInvalid,
        MacValueSecurityAppError,
        MacValueVerificationFailure,
        CancelledNumericInputOnDevice,
        ErrorReturningResponse,
        InputDeclined,
        /**
         * Carried by both NumericInputError.InvalidForm and ShowFormError.InvalidForm.
         */
        InvalidForm,
        InvalidInputFormat,
        /**
         * Carried by both NumericInputError.InvalidPrompt and ShowFormError.InvalidPrompt, whereas
         * the InvalidPrompt constants of CardReadError, PinEntryError and SignatureCaptureError
         * carry their own codes: InvalidCardReadPrompt, InvalidPinEntryPrompt and
         * InvalidSignaturePrompt.
         */
        InvalidPrompt,
        AccountNumberMismatch,
        AccountNumberNotProvided,
        CancelledPinEntryOnDevice,
        InvalidKeyIndex,
        InvalidPinEntryPrompt,
        PinKeyPressed,
        PinLengthTooShort,
        RequestDeclined,
        PinSessionKeyLoadFailure,
        PinSessionKeyNotLoaded,
        MessageTypeNotProvided,
        RebootTimeAlreadySet,
        RebootTimeInvalid,
        RebootTimeNotSupportedForDevice,
        /**
         * Only Declined and Timeout make up ShowFormError's own group, since its other two
         * constants reuse the numeric-input codes above.
         */
        Declined,
        /**
         * Separate from ResponseTimeout, which EmvError carries.
         */
        Timeout,
        ButtonPressedSignature,
        CancelledSignatureOnDevice,
        InvalidSignaturePrompt,
        NoSignatureDataAvailable,
        UnableToSaveState,
        CardholderVerificationFailed,
        CardholderVerificationNotSpecified,
        InvalidExtCallbackResponse,
        TransactionTypeInvalidOrNotSpecified,
        TransactionTypeNotSupported,
        /**
         * ConfigurationWriteSuccess reports a successful write, so not every code names a failure.
         */
        ConfigurationWriteSuccess,
        ConfigurationWriteUnknownError,
        OneOrMoreParamsHasInvalidId,
        OneOrMoreParamsWasNotUpdated,
        CanNotBeExecuted
    }

    enum AmountVerificationError implements IngenicoRbaWrapperError {
        AmountTooLarge(Code.AmountTooLarge),
        AmountTooSmall(Code.AmountTooSmall),
        /**
         * Carries CancelledAmountVerificationOnDevice; the CancelledOnDevice constants of
         * CardReadError, PinEntryError and SignatureCaptureError each carry a different code, so
         * comparing codes alone tells these four cancellations apart.
         */
        CancelledOnDevice(Code.CancelledAmountVerificationOnDevice);

        private final Code code;

        /**
         * Each category enum repeats this constructor, field and getter; the Code is fixed when
         * the enum class initializes and, being final, never changes afterwards.
         */
        AmountVerificationError(Code code) {
            this.code = code;
        }

        @Override
        public Code getCode() {
            return code;
        }
    }

    /**
     * Apart from CancelledOnDevice and InvalidPrompt, each constant carries the code of the same
     * name.
     */
    enum CardReadError implements IngenicoRbaWrapperError {
        BadRead(Code.BadRead),
        /**
         * Carries Code.ButtonPressed; SignatureCaptureError.ButtonPressed carries
         * ButtonPressedSignature, so the two differ by code.
         */
        ButtonPressed(Code.ButtonPressed),
        CancelledOnDevice(Code.CancelledCardReadOnDevice),
        CardDeclined(Code.CardDeclined),
        CardMustBeRemoved(Code.CardMustBeRemoved),
        EncryptionFailure(Code.EncryptionFailure),
        /**
         * Maps to InvalidCardReadPrompt, not Code.InvalidPrompt, so it never matches the
         * numeric-input or form prompt errors by code.
         */
        InvalidPrompt(Code.InvalidCardReadPrompt),
        MaxReadAttemptsExceeded(Code.MaxReadAttemptsExceeded),
        NoAvailableModes(Code.NoAvailableModes),
        RefreshStatusNoAllowed(Code.RefreshStatusNoAllowed);

        private final Code code;

        CardReadError(Code code) {
            this.code = code;
        }

        @Override
        public Code getCode() {
            return code;
        }
    }

    enum CommunicationError implements IngenicoRbaWrapperError {
        AlreadyConnected(Code.AlreadyConnected),
        DeviceNotConnected(Code.DeviceNotConnected),
        DeviceNotPaired(Code.DeviceNotPaired),
        IoError(Code.IoError);

        private final Code code;

        CommunicationError(Code code) {
            this.code = code;
        }

        @Override
        public Code getCode() {
            return code;
        }
    }

    enum ConfigurationError implements IngenicoRbaWrapperError {
        RbaNotInitialized(Code.RbaNotInitialized);

        private final Code code;

        ConfigurationError(Code code) {
            this.code = code;
        }

        @Override
        public Code getCode() {
            return code;
        }
    }

    enum ConfigurationUpdateError implements IngenicoRbaWrapperError {
        ConfigurationUpdateFailed(Code.ConfigurationUpdateFailed),
        ModelNotSupported(Code.ModelNotSupported);

        private final Code code;

        ConfigurationUpdateError(Code code) {
            this.code = code;
        }

        @Override
        public Code getCode() {
            return code;
        }
    }

    enum DeviceError implements IngenicoRbaWrapperError {
        DeviceHardReset(Code.DeviceHardReset),
        TerminalLocked(Code.TerminalLocked);

        private final Code code;

        DeviceError(Code code) {
            this.code = code;
        }

        @Override
        public Code getCode() {
            return code;
        }
    }

    /**
     * Every constant except Fail carries the code of the same name.
     */
    enum EmvError implements IngenicoRbaWrapperError {
        ApplicationBlocked(Code.ApplicationBlocked),
        CardApplicationBlocked(Code.CardApplicationBlocked),
        CardApplicationExpired(Code.CardApplicationExpired),
        CardDataInvalid(Code.CardDataInvalid),
        CardDataInvalidNoFallback(Code.CardDataInvalidNoFallback),
        CardNotSupported(Code.CardNotSupported),
        CardRemoved(Code.CardRemoved),
        /**
         * The constant name differs from its code: Fail carries EmvFailure.
         */
        Fail(Code.EmvFailure),
        ResponseTimeout(Code.ResponseTimeout);

        private final Code code;

        EmvError(Code code) {
            this.code = code;
        }

        @Override
        public Code getCode() {
            return code;
        }
    }

    enum GeneralError implements IngenicoRbaWrapperError {
        /**
         * Shares its name with the enclosing enum and with Code.GeneralError; from outside the
         * enum the constant is written GeneralError.GeneralError.
         */
        GeneralError(Code.GeneralError),
        InvalidOperationParameters(Code.InvalidOperationParameters);

        private final Code code;

        GeneralError(Code code) {
            this.code = code;
        }

        @Override
        public Code getCode() {
            return code;
        }
    }

    enum GratuityFlowError implements IngenicoRbaWrapperError {
        CancelledLanguageSelectionOnDevice(Code.CancelledLanguageSelectionOnDevice),
        CancelledQuickValueSelectionOnDevice(Code.CancelledQuickValueSelectionOnDevice),
        DeclinedGratuityOnDevice(Code.DeclinedGratuityOnDevice);

        private final Code code;

        GratuityFlowError(Code code) {
            this.code = code;
        }

        @Override
        public Code getCode() {
            return code;
        }
    }

    enum KeysUpdateError implements IngenicoRbaWrapperError {
        KeysNotProvided(Code.KeysNotProvided),
        WriteKeysFileFailed(Code.WriteKeysFileFailed);

        private final Code code;

        KeysUpdateError(Code code) {
            this.code = code;
        }

        @Override
        public Code getCode() {
            return code;
        }
    }

    enum MacSecurityError implements IngenicoRbaWrapperError {
        /**
         * Three constants, CalculationFailure, SecurityAppError and VerificationFailure, drop the
         * MacValue prefix their codes have (CalculationFailure carries
         * MacValueCalculationFailure); the other three match their code names.
         */
        CalculationFailure(Code.MacValueCalculationFailure),
        MacSessionKeyLengthInvalid(Code.MacSessionKeyLengthInvalid),
        MacSessionKeyNotLoaded(Code.MacSessionKeyNotLoaded),
        OriginalMacValueNotInvalid(Code.OriginalMacValueNotInvalid),
        SecurityAppError(Code.MacValueSecurityAppError),
        VerificationFailure(Code.MacValueVerificationFailure);

        private final Code code;

        MacSecurityError(Code code) {
            this.code = code;
        }

        @Override
        public Code getCode() {
            return code;
        }
    }

    enum NumericInputError implements IngenicoRbaWrapperError {
        CancelledNumericInputOnDevice(Code.CancelledNumericInputOnDevice),
        ErrorReturningResponse(Code.ErrorReturningResponse),
        InputDeclined(Code.InputDeclined),
        InvalidForm(Code.InvalidForm),
        InvalidInputFormat(Code.InvalidInputFormat),
        InvalidPrompt(Code.InvalidPrompt);

        private final Code code;

        NumericInputError(Code code) {
            this.code = code;
        }

        @Override
        public Code getCode() {
            return code;
        }
    }

    /**
     * CancelledOnDevice and InvalidPrompt carry PIN-specific codes, CancelledPinEntryOnDevice and
     * InvalidPinEntryPrompt, while the other six carry codes of their own names.
     */
    enum PinEntryError implements IngenicoRbaWrapperError {
        AccountNumberMismatch(Code.AccountNumberMismatch),
        AccountNumberNotProvided(Code.AccountNumberNotProvided),
        CancelledOnDevice(Code.CancelledPinEntryOnDevice),
        InvalidKeyIndex(Code.InvalidKeyIndex),
        InvalidPrompt(Code.InvalidPinEntryPrompt),
        PinKeyPressed(Code.PinKeyPressed),
        PinLengthTooShort(Code.PinLengthTooShort),
        RequestDeclined(Code.RequestDeclined);

        private final Code code;

        PinEntryError(Code code) {
            this.code = code;
        }

        @Override
        public Code getCode() {
            return code;
        }
    }

    enum PinSecurityError implements IngenicoRbaWrapperError {
        /**
         * The only constant, LoadFailure, carries PinSessionKeyLoadFailure.
         */
        LoadFailure(Code.PinSessionKeyLoadFailure);

        private final Code code;

        PinSecurityError(Code code) {
            this.code = code;
        }

        @Override
        public Code getCode() {
            return code;
        }
    }

    enum PredefinedMessageError implements IngenicoRbaWrapperError {
        MessageTypeNotProvided(Code.MessageTypeNotProvided);

        private final Code code;

        PredefinedMessageError(Code code) {
            this.code = code;
        }

        @Override
        public Code getCode() {
            return code;
        }
    }

    /**
     * Covers two reboot-time problems: an invalid time and a device that does not support one.
     */
    enum SetDailyRebootTimeError implements IngenicoRbaWrapperError {
        RebootTimeInvalid(Code.RebootTimeInvalid),
        RebootTimeNotSupportedForDevice(Code.RebootTimeNotSupportedForDevice);

        private final Code code;

        SetDailyRebootTimeError(Code code) {
            this.code = code;
        }

        @Override
        public Code getCode() {
            return code;
        }
    }

    enum ShowFormError implements IngenicoRbaWrapperError {
        Declined(Code.Declined),
        /**
         * This and InvalidPrompt carry the same codes as the NumericInputError constants of those
         * names; for example, an error whose getCode() is Code.InvalidForm may be this constant or
         * NumericInputError.InvalidForm.
         */
        InvalidForm(Code.InvalidForm),
        InvalidPrompt(Code.InvalidPrompt),
        Timeout(Code.Timeout);

        private final Code code;

        ShowFormError(Code code) {
            this.code = code;
        }

        @Override
        public Code getCode() {
            return code;
        }
    }

    /**
     * ButtonPressed, CancelledOnDevice and InvalidPrompt carry signature-specific codes
     * (ButtonPressedSignature, CancelledSignatureOnDevice, InvalidSignaturePrompt); the other two
     * match their names.
     */
    enum SignatureCaptureError implements IngenicoRbaWrapperError {
        ButtonPressed(Code.ButtonPressedSignature),
        CancelledOnDevice(Code.CancelledSignatureOnDevice),
        InvalidPrompt(Code.InvalidSignaturePrompt),
        NoSignatureDataAvailable(Code.NoSignatureDataAvailable),
        UnableToSaveState(Code.UnableToSaveState);

        private final Code code;

        SignatureCaptureError(Code code) {
            this.code = code;
        }

        @Override
        public Code getCode() {
            return code;
        }
    }

    /**
     * The two TransactionType codes separate an invalid or missing type from an unsupported one.
     */
    enum TransactionError implements IngenicoRbaWrapperError {
        CardholderVerificationFailed(Code.CardholderVerificationFailed),
        CardholderVerificationNotSpecified(Code.CardholderVerificationNotSpecified),
        InvalidExtCallbackResponse(Code.InvalidExtCallbackResponse),
        TransactionTypeInvalidOrNotSpecified(Code.TransactionTypeInvalidOrNotSpecified),
        TransactionTypeNotSupported(Code.TransactionTypeNotSupported);

        private final Code code;

        TransactionError(Code code) {
            this.code = code;
        }

        @Override
        public Code getCode() {
            return code;
        }
    }

    /**
     * Holds every outcome of a configuration write, Success included, so receiving one of these
     * does not by itself mean the write failed; Success and UnknownError carry
     * ConfigurationWriteSuccess and ConfigurationWriteUnknownError.
     */
    enum WriteConfigurationParameterError implements IngenicoRbaWrapperError {
        Success(Code.ConfigurationWriteSuccess),
        UnknownError(Code.ConfigurationWriteUnknownError),
        OneOrMoreParamsHasInvalidId(Code.OneOrMoreParamsHasInvalidId),
        OneOrMoreParamsWasNotUpdated(Code.OneOrMoreParamsWasNotUpdated),
        CanNotBeExecuted(Code.CanNotBeExecuted);

        private final Code code;

        WriteConfigurationParameterError(Code code) {
            this.code = code;
        }

        @Override
        public Code getCode() {
            return code;
        }
    }
}

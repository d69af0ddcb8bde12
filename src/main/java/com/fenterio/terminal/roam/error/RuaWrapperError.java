/*
 * Defines the errors the wrapper reports: a flat set of codes, plus category enums whose constants
 * each carry one of those codes. Callers can switch on the code without knowing the category, or
 * test the category type when they care about the kind of failure. Most constant names match their
 * code, but some do not, so go by the code a constant carries. Every category constant stores its
 * code in a final field set by its constructor.
 */
package com.fenterio.terminal.roam.error;

/**
 * An error reported by the wrapper. Each category is an enum whose constants carry a {@link Code};
 * callers switch on the code, or test the category with instanceof.
 */
public interface RuaWrapperError {

    /**
     * Each constant in the categories below passes a non-null code to its constructor, so this
     * never returns null for them.
     */
    Code getCode();

    /** Every code a wrapper error can carry. */
    enum Code {
        AlreadyConnected,
        AmountTooLarge,
        AmountTooSmall,
        ApplicationListEmpty,
        BadRead,
        BatteryLow,
        ButtonPressed,
        CancelledAmountVerificationOnDevice,
        CancelledCardReadOnDevice,
        CardApplicationBlocked,
        CardApplicationExpired,
        CardBlocked,
        CardDataInvalid,
        CardDataInvalidNoFallback,
        CardDeclined,
        CardDeclinedTransactionOffline,
        CardEntryMethodNotSupported,
        CardExpired,
        CardholderVerificationFailed,
        CardholderVerificationNotSpecified,
        CardMustBeRemoved,
        CardNotSupported,
        CardNotYetValid,
        CardRemoved,
        ConfigurationUpdateFailed,
        Declined,
        DeviceAlreadyPaired,
        DeviceFailedToPair,
        DeviceNotConnected,
        DeviceNotPaired,
        DevicePairingNotSupported,
        DuplicateAid,
        EncryptionFailure,
        EncryptionFailureToRetrieveKsn,
        GeneralError,
        InvalidCardReadPrompt,
        InvalidForm,
        InvalidPrompt,
        InvalidTrackData,
        IoError,
        KeysInvalid,
        KeysNotProvided,
        MaxReadAttemptsExceeded,
        ModelNotSupported,
        NoAvailableModes,
        ResponseTimeout,
        RuaNotInitialized,
        TerminalLocked,
        Timeout,
        WriteKeysFileFailed
    }

    /**
     * Failures while reading the card. Two constants carry codes with different names:
     * CancelledOnDevice carries CancelledCardReadOnDevice, and InvalidPrompt carries
     * InvalidCardReadPrompt.
     */
    enum CardReadError implements RuaWrapperError {
        BadRead(Code.BadRead),
        ButtonPressed(Code.ButtonPressed),
        CancelledOnDevice(Code.CancelledCardReadOnDevice),
        CardEntryMethodNotSupported(Code.CardEntryMethodNotSupported),
        CardRemoved(Code.CardRemoved),
        EncryptionFailure(Code.EncryptionFailure),
        EncryptionFailureToRetrieveKsn(Code.EncryptionFailureToRetrieveKsn),
        InvalidPrompt(Code.InvalidCardReadPrompt),
        InvalidTrackData(Code.InvalidTrackData),
        MaxReadAttemptsExceeded(Code.MaxReadAttemptsExceeded),
        NoAvailableModes(Code.NoAvailableModes),
        Timeout(Code.Timeout);

        /**
         * This is the constant's only state and is set once by the constructor, so each constant
         * always reports the same code.
         */
        private final Code code;

        CardReadError(Code code) {
            this.code = code;
        }

        @Override
        public Code getCode() {
            return code;
        }
    }

    /**
     * Failures of the link or setup between the wrapper and the reader, each carrying the code of
     * the same name.
     */
    enum CommunicationError implements RuaWrapperError {
        AlreadyConnected(Code.AlreadyConnected),
        DeviceNotConnected(Code.DeviceNotConnected),
        IoError(Code.IoError),
        ResponseTimeout(Code.ResponseTimeout),
        RuaNotInitialized(Code.RuaNotInitialized);

        private final Code code;

        CommunicationError(Code code) {
            this.code = code;
        }

        @Override
        public Code getCode() {
            return code;
        }
    }

    /**
     * Failures while loading keys or configuration into the reader.
     */
    enum ConfigurationError implements RuaWrapperError {
        ConfigurationUpdateFailed(Code.ConfigurationUpdateFailed),
        DuplicateAid(Code.DuplicateAid),
        KeysInvalid(Code.KeysInvalid),
        KeysNotProvided(Code.KeysNotProvided),
        WriteKeysFileFailed(Code.WriteKeysFileFailed);

        private final Code code;

        ConfigurationError(Code code) {
            this.code = code;
        }

        @Override
        public Code getCode() {
            return code;
        }
    }

    /**
     * Failures about the reader's own state: its battery, pairing, model support and lock.
     */
    enum DeviceError implements RuaWrapperError {
        BatteryLow(Code.BatteryLow),
        DeviceAlreadyPaired(Code.DeviceAlreadyPaired),
        DeviceFailedToPair(Code.DeviceFailedToPair),
        DeviceNotPaired(Code.DeviceNotPaired),
        DevicePairingNotSupported(Code.DevicePairingNotSupported),
        ModelNotSupported(Code.ModelNotSupported),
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
     * Failures of the payment itself; the transaction flow raises AmountTooSmall and
     * AmountTooLarge when it validates a start, and ApplicationListEmpty when the reader offers no
     * applications.
     */
    enum TransactionError implements RuaWrapperError {
        AmountTooLarge(Code.AmountTooLarge),
        AmountTooSmall(Code.AmountTooSmall),
        ApplicationListEmpty(Code.ApplicationListEmpty),
        CardApplicationBlocked(Code.CardApplicationBlocked),
        CardApplicationExpired(Code.CardApplicationExpired),
        CardBlocked(Code.CardBlocked),
        CardDataInvalid(Code.CardDataInvalid),
        CardDataInvalidNoFallback(Code.CardDataInvalidNoFallback),
        CardDeclined(Code.CardDeclined),
        CardDeclinedTransactionOffline(Code.CardDeclinedTransactionOffline),
        CardExpired(Code.CardExpired),
        CardholderVerificationFailed(Code.CardholderVerificationFailed),
        CardMustBeRemoved(Code.CardMustBeRemoved),
        CardNotSupported(Code.CardNotSupported),
        CardNotYetValid(Code.CardNotYetValid),
        Declined(Code.Declined);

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
     * A single catch-all constant; the transaction flow returns it from validation when the
     * amount's currency has no numeric code.
     */
    enum GeneralError implements RuaWrapperError {
        GeneralError(Code.GeneralError);

        private final Code code;

        GeneralError(Code code) {
            this.code = code;
        }

        @Override
        public Code getCode() {
            return code;
        }
    }
}

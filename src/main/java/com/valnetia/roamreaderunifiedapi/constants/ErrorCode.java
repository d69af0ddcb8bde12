package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Errors of the reader API. Each constant has the status word the reader ends a failed reply
 * with (getErrorCodeValue, four hex digits in getValue) and, for errors the communication library
 * reports, the library's int code (getEnum). Errors raised on this side only have neither on the
 * wire; their values are outside the reader's range. FFFF is the reader's general failure, which
 * the keypad entry commands read as the cardholder aborting the entry.
 */
public enum ErrorCode {
    // communication library codes
    CANCEL_EXCHANGE_SUCCESS(12, 0x10012),
    BLUETOOTH_CHANNEL_DISCONNECTED(20, 0x10020),
    AUDIO_STREAM_INTERRUPTED(30, 0x10030),
    MEDIA_SERVICE_TERMINATED_OR_RESTARTED(31, 0x10031),
    AUDIO_PLAYED_BY_ANOTHER_APPLICATION(32, 0x10032),
    DEVICE_NOT_DETECTED(33, 0x10033),
    // firmware download codes (-1 .. -15), -10 is also the library's "exchange error state"
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE(-1001, 0x10101),
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS(-1002, 0x10102),
    DOWNLOAD_ERROR_HANDSHAKE_FAILED(-1003, 0x10103),
    DOWNLOAD_ERROR_FILEPATH_WRONG(-1004, 0x10104),
    DOWNLOAD_ERROR_FILE_OPERATE_FAILED(-1005, 0x10105),
    DOWNLOAD_ERROR_DEVICE_NOT_OPEN(-1006, 0x10106),
    DOWNLOAD_ERROR_IS_DOWNLOADING_STATE(-1007, 0x10107),
    DOWNLOAD_ERROR_NO_RESPOND_ACK(-1008, 0x10108),
    DOWNLOAD_ERROR_WRONG_FRAM(-1009, 0x10109),
    DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE(-10, 0x10110),
    DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED(-1011, 0x10111),
    DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT(-1012, 0x10112),
    DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR(-1013, 0x10113),
    DOWNLOAD_ERROR_SUSPEND_OK(-1014, 0x10114),
    DOWNLOAD_ERROR_SUSPEND_FAILED(-1015, 0x10115),
    DOWNLOAD_ERROR_UNKNOWN_ERROR(-1016, 0x10116),
    // raised on this side
    ReaderNotInitialized(Integer.MIN_VALUE, 0x20001),
    CardReaderNotConnected(Integer.MIN_VALUE, 0x20002),
    InvalidCommandResponse(Integer.MIN_VALUE, 0x20003),
    TemLibraryNotSupported(Integer.MIN_VALUE, 0x20004),
    CollectZipCodeAborted(Integer.MIN_VALUE, 0x20005),
    TipEntryAborted(Integer.MIN_VALUE, 0x20006),
    CustomMenuSelectionAborted(Integer.MIN_VALUE, 0x20007),
    // reader status words
    InvalidParameters(Integer.MIN_VALUE, 0x6A80),
    MISSING_MANDATORY_PARAMETERS(Integer.MIN_VALUE, 0x6A87),
    NOT_SUPPORTED_BY_READER(Integer.MIN_VALUE, 0x6D00),
    CardReaderBusy(Integer.MIN_VALUE, 0x6986),
    ReaderTimeout(Integer.MIN_VALUE, 0x6F01),
    TRACK_READ_ERROR(Integer.MIN_VALUE, 0x6F02),
    CardExpired(Integer.MIN_VALUE, 0x6F03),
    CardNotYetValid(Integer.MIN_VALUE, 0x6F04),
    RSAKeyNotFound(Integer.MIN_VALUE, 0x6F05),
    PIN_BY_PASS(Integer.MIN_VALUE, 0x6F06),
    CommandCancelledUponReceiptOfACancelWaitCommand(Integer.MIN_VALUE, 0x6F07),
    CommandCancelFailedUponReceiptOfACancelWaitCommand(Integer.MIN_VALUE, 0x6F08),
    RkiModeNotEnabled(Integer.MIN_VALUE, 0x6F09),
    TriggerRkiFailed(Integer.MIN_VALUE, 0x6F0A),
    CertificateFilesVersionInfoNotAvailable(Integer.MIN_VALUE, 0x6F0B),
    RsaOaepEncyryptionKeyIdNotFound(Integer.MIN_VALUE, 0x6F10),
    RsaOaepFileSystemFailure(Integer.MIN_VALUE, 0x6F11),
    RsaOaepInvalidRequest(Integer.MIN_VALUE, 0x6F12),
    RsaOaepKeyCurrentlyInUse(Integer.MIN_VALUE, 0x6F13),
    RsaOaepKeyNotFound(Integer.MIN_VALUE, 0x6F14),
    RsaOaepKeyWithSameNameExists(Integer.MIN_VALUE, 0x6F15),
    RsaOaepParentCertificateNotFound(Integer.MIN_VALUE, 0x6F16),
    RsaOaepPrimaryKeyNotFound(Integer.MIN_VALUE, 0x6F17),
    RsaOaepSignatureCheckFailed(Integer.MIN_VALUE, 0x6F18),
    RsaOaepValidationFailed(Integer.MIN_VALUE, 0x6F19),
    VasBadLength(Integer.MIN_VALUE, 0x6F20),
    VasBadValue(Integer.MIN_VALUE, 0x6F21),
    VasParameterNotSet(Integer.MIN_VALUE, 0x6F22),
    UnknownError(Integer.MIN_VALUE, 0xFFFF);

    private final int libraryCode;
    private final long errorCodeValue;

    ErrorCode(int libraryCode, long errorCodeValue) {
        this.libraryCode = libraryCode;
        this.errorCodeValue = errorCodeValue;
    }

    public long getErrorCodeValue() {
        return errorCodeValue;
    }

    public String getValue() {
        return String.format("%04X", errorCodeValue);
    }

    /**
     * The error for a communication library code; UnknownError when the code has none.
     */
    public static ErrorCode getEnum(int code) {
        for (ErrorCode errorCode : values()) {
            if (errorCode.libraryCode != Integer.MIN_VALUE && errorCode.libraryCode == code) {
                return errorCode;
            }
        }
        return UnknownError;
    }
}

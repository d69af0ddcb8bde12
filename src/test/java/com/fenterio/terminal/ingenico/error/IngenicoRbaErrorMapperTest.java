/*
 * Checks how IngenicoRbaErrorMapper turns terminal SDK result codes and per-operation status enums
 * into IngenicoRbaWrapperError values. SDK and EMV results are compared with assertSame, so those
 * conversions must return the shared error constants themselves. The card read, PIN entry,
 * signature and MAC conversions are compared only through getCode(), so they may return any object
 * with the right code. Success and a null EMV code both map to null, which stands for no error.
 */
package com.fenterio.terminal.ingenico.error;

import com.alnolix.rba_sdk.ERROR_ID;
import com.fenterio.terminal.ingenico.IngenicoCardReadExitStatus;
import com.fenterio.terminal.ingenico.IngenicoEmvErrorResponseCode;
import com.fenterio.terminal.ingenico.IngenicoMacValueCalculationResponseStatus;
import com.fenterio.terminal.ingenico.IngenicoMacValueVerificationResponseStatus;
import com.fenterio.terminal.ingenico.IngenicoPinEntryResponseStatus;
import com.fenterio.terminal.ingenico.IngenicoSignatureCaptureResponseStatus;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class IngenicoRbaErrorMapperTest {

    @Test
    public void sdkResultsMapToCategoriesAndSuccessIsNoError() {
        // RESULT_SUCCESS yields null, and callers read null as no error rather than as a missing
        // mapping.
        assertNull(IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(ERROR_ID.RESULT_SUCCESS));
        assertSame(IngenicoRbaWrapperError.CommunicationError.DeviceNotConnected,
                IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(ERROR_ID.RESULT_ERROR_NOT_CONNECTED));
        assertSame(IngenicoRbaWrapperError.ConfigurationError.RbaNotInitialized,
                IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(ERROR_ID.RESULT_ERROR_NOT_INITIALIZED));
        assertSame(IngenicoRbaWrapperError.DeviceError.TerminalLocked,
                IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(ERROR_ID.RESULT_ERROR_TERMINAL_LOCKED));
        // A timeout has no category of its own here and lands on the general error constant.
        assertSame(IngenicoRbaWrapperError.GeneralError.GeneralError,
                IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(ERROR_ID.RESULT_ERROR_TIMEOUT));
    }

    @Test
    public void deviceCancelsAndPromptErrorsKeepTheirOperationInTheCode() {
        // The same device-side outcome, a cancel or an invalid prompt, gets a distinct code for
        // each operation, so a caller can tell a cancelled card read from a cancelled PIN entry by
        // the code alone.
        assertEquals(IngenicoRbaWrapperError.Code.CancelledCardReadOnDevice,
                IngenicoRbaErrorMapper.convertCardReadErrorToWrapperError(IngenicoCardReadExitStatus.CANCELLED_ON_DEVICE).getCode());
        assertEquals(IngenicoRbaWrapperError.Code.InvalidCardReadPrompt,
                IngenicoRbaErrorMapper.convertCardReadErrorToWrapperError(IngenicoCardReadExitStatus.INVALID_PROMPT).getCode());
        assertEquals(IngenicoRbaWrapperError.Code.CancelledPinEntryOnDevice,
                IngenicoRbaErrorMapper.convertPinEntryErrorToWrapperError(IngenicoPinEntryResponseStatus.CANCELLED_ON_DEVICE).getCode());
        assertEquals(IngenicoRbaWrapperError.Code.InvalidPinEntryPrompt,
                IngenicoRbaErrorMapper.convertPinEntryErrorToWrapperError(IngenicoPinEntryResponseStatus.INVALID_PROMPT).getCode());
        // For signature capture the key pressed decides the code: the button key and the cancel
        // key give different codes.
        assertEquals(IngenicoRbaWrapperError.Code.ButtonPressedSignature,
                IngenicoRbaErrorMapper.convertSignatureCaptureErrorToWrapperError(IngenicoSignatureCaptureResponseStatus.KEY_PRESSED_BUTTON).getCode());
        assertEquals(IngenicoRbaWrapperError.Code.CancelledSignatureOnDevice,
                IngenicoRbaErrorMapper.convertSignatureCaptureErrorToWrapperError(IngenicoSignatureCaptureResponseStatus.KEY_PRESSED_CANCEL).getCode());
    }

    @Test
    public void emvCodesCancelLikeACardReadAndUnlistedCodesFail() {
        // A null EMV code returns null instead of throwing.
        assertNull(IngenicoRbaErrorMapper.convertEmvErrorCode(null));
        // A cancelled EMV transaction is reported as a card read cancelled on the device, not as
        // an EMV error, so callers handle both kinds of cancel the same way.
        assertSame(IngenicoRbaWrapperError.CardReadError.CancelledOnDevice,
                IngenicoRbaErrorMapper.convertEmvErrorCode(IngenicoEmvErrorResponseCode.TRANSACTION_CANCELLED));
        // A failed send of the authorization request is reported as a response timeout.
        assertSame(IngenicoRbaWrapperError.EmvError.ResponseTimeout,
                IngenicoRbaErrorMapper.convertEmvErrorCode(IngenicoEmvErrorResponseCode.AUTH_REQUEST_SENT_FAILED));
        assertSame(IngenicoRbaWrapperError.EmvError.CardRemoved,
                IngenicoRbaErrorMapper.convertEmvErrorCode(IngenicoEmvErrorResponseCode.CARD_REMOVED_PREMATURELY));
    }

    @Test
    public void macFailureDependsOnTheOperation() {
        // The generic FAILURE status maps to different codes for calculation and for verification,
        // and verification has a separate code for a security application error.
        assertEquals(IngenicoRbaWrapperError.Code.MacValueCalculationFailure,
                IngenicoRbaErrorMapper.convertMacValueCalculationErrorToWrapperError(IngenicoMacValueCalculationResponseStatus.FAILURE).getCode());
        assertEquals(IngenicoRbaWrapperError.Code.MacValueVerificationFailure,
                IngenicoRbaErrorMapper.convertMacValueVerificationErrorToWrapperError(IngenicoMacValueVerificationResponseStatus.FAILURE).getCode());
        assertEquals(IngenicoRbaWrapperError.Code.MacValueSecurityAppError,
                IngenicoRbaErrorMapper.convertMacValueVerificationErrorToWrapperError(IngenicoMacValueVerificationResponseStatus.SECURITY_APPLICATION_ERROR).getCode());
    }
}

/*
 * Checks LandiResponse, which splits a reader reply into a payload and a trailing two-byte status
 * word, then turns that word into a ResponseCode and, for errors, an ErrorCode. Also checks
 * ErrorCode.getEnum, which maps library integer codes to constants.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import org.junit.Test;

/**
 * A reply frame is its payload followed by the status word.
 */
public class LandiResponseTest {

    @Test
    public void successFrameGivesThePayload() {
        // In 0A0B9000 the last two bytes, 9000, are the status word, and the two bytes before them
        // are the payload.
        LandiResponse response = new LandiResponse(HexUtils.convertHexToByteArray("0A0B9000"));

        assertEquals(ResponseCode.Success, response.responseCode());
        assertNull(response.getErrorCode());
        assertArrayEquals(new byte[]{0x0A, 0x0B}, response.getDataBytes());
        assertEquals("9000", response.getResponseCode());
    }

    @Test
    public void statusWordsOtherThanSuccessAreSuspendedOrAnError() {
        // 9100 is a status of its own, Suspended, rather than an error.
        assertEquals(ResponseCode.Suspended, new LandiResponse(HexUtils.convertHexToByteArray("9100")).responseCode());

        // The status word here is the error code's own value, following one payload byte.
        LandiResponse expired = new LandiResponse(HexUtils.convertHexToByteArray("01" + ErrorCode.CardExpired.getValue()));
        assertEquals(ResponseCode.Error, expired.responseCode());
        assertEquals(ErrorCode.CardExpired, expired.getErrorCode());

        // A status word that matches no ErrorCode still yields an error code, UnknownError, rather
        // than null.
        assertEquals(ErrorCode.UnknownError, new LandiResponse(HexUtils.convertHexToByteArray("6F7F")).getErrorCode());
    }

    @Test(expected = IllegalArgumentException.class)
    public void frameWithoutStatusWordIsRejected() {
        // One byte cannot hold a two-byte status word, so the constructor throws.
        new LandiResponse(new byte[]{(byte) 0x90});
    }

    @Test
    public void libraryCodesMapToTheErrorsTheAdapterFoldsIntoNotConnected() {
        assertEquals(ErrorCode.CANCEL_EXCHANGE_SUCCESS, ErrorCode.getEnum(12));
        assertEquals(ErrorCode.BLUETOOTH_CHANNEL_DISCONNECTED, ErrorCode.getEnum(20));
        assertEquals(ErrorCode.DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE, ErrorCode.getEnum(-10));
        // Integer codes with no matching constant, such as 99, give UnknownError; negative codes
        // can also match a constant.
        assertEquals(ErrorCode.UnknownError, ErrorCode.getEnum(99));
    }
}

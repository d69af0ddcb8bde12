package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;

import java.util.Arrays;

/**
 * A reply frame of the reader: the payload followed by a two-byte status word. 9000 is success,
 * 9100 means the reader suspended the command (it waits for the next step), any other status
 * word is the ErrorCode with that value (UnknownError when none has it).
 */
public class LandiResponse {

    static final int SW_SUCCESS = 0x9000;
    static final int SW_SUSPENDED = 0x9100;

    private final byte[] data;
    private final int statusWord;

    /**
     * @throws IllegalArgumentException for a frame shorter than the status word
     */
    public LandiResponse(byte[] frame) {
        if (frame == null || frame.length < 2) {
            throw new IllegalArgumentException("response frame without status word");
        }
        data = Arrays.copyOfRange(frame, 0, frame.length - 2);
        statusWord = ((frame[frame.length - 2] & 0xFF) << 8) | (frame[frame.length - 1] & 0xFF);
    }

    public ResponseCode responseCode() {
        if (statusWord == SW_SUCCESS) {
            return ResponseCode.Success;
        }
        if (statusWord == SW_SUSPENDED) {
            return ResponseCode.Suspended;
        }
        return ResponseCode.Error;
    }

    /**
     * @return the error of the status word, or null for success and suspended
     */
    public ErrorCode getErrorCode() {
        if (responseCode() != ResponseCode.Error) {
            return null;
        }
        for (ErrorCode errorCode : ErrorCode.values()) {
            if (errorCode.getErrorCodeValue() == statusWord) {
                return errorCode;
            }
        }
        return ErrorCode.UnknownError;
    }

    public byte[] getDataBytes() {
        return data.clone();
    }

    public String getData() {
        return ByteUtils.byteArray2HexString(data);
    }

    /**
     * The status word as four hex digits.
     */
    public String getResponseCode() {
        return String.format("%04X", statusWord);
    }
}

/*
 * Reports the events of one reader command, each naming its Command: sent, timed out, suspended,
 * progress, failure with an ErrorCode and bytes, or success with byte data.
 */
package com.valnetia.roamreaderunifiedapi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

/**
 * Events of one command sent to the reader.
 */
public interface CommandCallback {
    void onCommandSent(Command command, String message);

    void onCommandTimeout(Command command, String message);

    void onError(Command command, ErrorCode errorCode, String message, byte[] data);

    void onProgress(Command command, ProgressMessage progressMessage, String data);

    void onSuccess(Command command, byte[] data);

    void onSuspended(Command command);
}

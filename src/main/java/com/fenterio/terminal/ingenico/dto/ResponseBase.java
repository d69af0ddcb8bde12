/*
 * Base for responses tied to one message id, giving subclasses a dispatch step and requiring them
 * to implement handle.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.terminal.ingenico.Response;
import com.fenterio.terminal.ingenico.ResponseHandler;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.alnolix.rba_sdk.MESSAGE_ID;

public abstract class ResponseBase implements Response {
    private final MESSAGE_ID messageId;

    protected ResponseBase(MESSAGE_ID messageId) {
        this.messageId = messageId;
    }

    /**
     * Clears the stored message parameters for this response's id through IngenicoOperation; it is
     * protected, so only subclasses and same-package code can trigger the clearing.
     */
    protected void dispatch() {
        IngenicoOperation.clearMessageParameters(messageId);
    }

    @Override
    abstract public void handle(ResponseHandler responseHandler);
}

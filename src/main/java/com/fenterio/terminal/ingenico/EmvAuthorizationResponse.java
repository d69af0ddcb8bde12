/*
 * Wraps an EMV authorization message; handling passes it to the handler's EMV authorization
 * callback first, then calls dispatch().
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.terminal.ingenico.dto.ResponseBase;
import com.alnolix.rba_sdk.MESSAGE_ID;

public class EmvAuthorizationResponse extends ResponseBase
{
    public EmvAuthorizationResponse(MESSAGE_ID message)
    {
        super(message);
    }

    @Override
    public void handle(ResponseHandler handler)
    {
        handler.handleEmvAuthorization(this);
        dispatch();
    }
}

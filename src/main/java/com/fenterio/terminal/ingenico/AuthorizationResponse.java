/*
 * Wraps an authorization message from the terminal; handling hands it to the handler's
 * authorization callback first, then calls dispatch().
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.terminal.ingenico.dto.ResponseBase;
import com.alnolix.rba_sdk.MESSAGE_ID;

public class AuthorizationResponse extends ResponseBase
{
    public AuthorizationResponse(MESSAGE_ID message)
    {
        super(message);
    }

    @Override
    public void handle(ResponseHandler handler)
    {
        handler.handleAuthorization(this);
        dispatch();
    }
}

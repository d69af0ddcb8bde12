/*
 * Response for an EMV authorization request; handle() calls handleEmvAuthorizationRequest on the
 * handler and then runs the inherited dispatch().
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.terminal.ingenico.dto.ResponseBase;
import com.alnolix.rba_sdk.MESSAGE_ID;

public class EmvAuthorizationRequestResponse extends ResponseBase {

	public EmvAuthorizationRequestResponse(MESSAGE_ID messageId) {
		super(messageId);
	}
	
	@Override
	public void handle(ResponseHandler handled) {
		handled.handleEmvAuthorizationRequest(this);
		dispatch();
	}

}

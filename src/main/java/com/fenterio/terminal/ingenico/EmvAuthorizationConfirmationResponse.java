/*
 * Typed response for the EMV authorization confirmation message; handle() calls the handler's
 * matching callback first, then the inherited dispatch().
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.terminal.ingenico.dto.ResponseBase;
import com.alnolix.rba_sdk.MESSAGE_ID;

public class EmvAuthorizationConfirmationResponse extends ResponseBase {
	
	public EmvAuthorizationConfirmationResponse(MESSAGE_ID messageId) {
		super(messageId);
	}

	@Override
	public void handle(ResponseHandler handled) {
		handled.handleEmvAuthorizationConfirmation(this);
		dispatch();
	}
}

/*
 * Response for the EMV terminal capabilities message; handle() calls handleEmvTerminalCapabilities
 * on the handler, then the inherited dispatch().
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.terminal.ingenico.dto.ResponseBase;
import com.alnolix.rba_sdk.MESSAGE_ID;

public class EmvTerminalCapabilitiesResponse extends ResponseBase {

	public EmvTerminalCapabilitiesResponse(MESSAGE_ID messageId) {
		super(messageId);
	}
	
	@Override
	public void handle(ResponseHandler handled) {
		handled.handleEmvTerminalCapabilities(this);
		dispatch();
	}

}

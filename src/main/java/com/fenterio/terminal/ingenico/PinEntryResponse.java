/*
 * Response to PIN entry; handle() passes it to the handler's handlePinEntry and then calls
 * dispatch().
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.terminal.ingenico.dto.ResponseBase;
import com.alnolix.rba_sdk.MESSAGE_ID;

public class PinEntryResponse extends ResponseBase {
	
	public PinEntryResponse(MESSAGE_ID messageId) {
		super(messageId);
	}
	
	@Override
	public void handle(ResponseHandler handled) {
		handled.handlePinEntry(this);
		dispatch();
	}
}

/*
 * Response routed to the handler's catch-all handle(Response) callback, followed by the inherited
 * dispatch().
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.terminal.ingenico.dto.ResponseBase;
import com.alnolix.rba_sdk.MESSAGE_ID;

public class GenericResponse extends ResponseBase {
	
	public GenericResponse(MESSAGE_ID messageId) {
		super(messageId);
	}
	
	@Override
	public void handle(ResponseHandler handled) {
		handled.handle(this);
		dispatch();
	}
}

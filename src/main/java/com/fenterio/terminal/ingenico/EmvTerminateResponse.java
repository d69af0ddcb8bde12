/*
 * Response for EMV termination; handle() runs the handler's handleEmvTerminate callback and
 * afterwards dispatch().
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.terminal.ingenico.dto.ResponseBase;
import com.alnolix.rba_sdk.MESSAGE_ID;

public class EmvTerminateResponse extends ResponseBase {

	public EmvTerminateResponse(MESSAGE_ID messageId) {
		super(messageId);
	}

	@Override
	public void handle(ResponseHandler handled) {
		handled.handleEmvTerminate(this);
		dispatch();
	}

}

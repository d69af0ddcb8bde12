/*
 * Response to signature capture; handle() calls the handler's handleSignature and then the
 * inherited dispatch().
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.terminal.ingenico.dto.ResponseBase;
import com.alnolix.rba_sdk.MESSAGE_ID;

public class SignatureResponse extends ResponseBase {
	
	public SignatureResponse(MESSAGE_ID messageId) {
		super(messageId);
	}
	
	@Override
	public void handle(ResponseHandler handled) {
		handled.handleSignature(this);
		dispatch();
    }
}

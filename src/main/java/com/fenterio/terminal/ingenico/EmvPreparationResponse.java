/*
 * Response for EMV preparation; its handle() routes to handleEmvPreparation before calling the
 * base class dispatch().
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.terminal.ingenico.dto.ResponseBase;
import com.alnolix.rba_sdk.MESSAGE_ID;

public class EmvPreparationResponse extends ResponseBase {

	public EmvPreparationResponse(MESSAGE_ID messageId) {
		super(messageId);
	}

	@Override
	public void handle(ResponseHandler handled) {
		handled.handleEmvPreparation(this);
		dispatch();
	}

}

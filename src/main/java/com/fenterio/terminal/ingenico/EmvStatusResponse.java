/*
 * Reads the EMV status once, in the constructor, through a new IngenicoEmvStatusReader, and keeps
 * it for getEmvStatus. Unlike the sibling responses, handle() only calls handleEmvStatus and does
 * not call dispatch().
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.terminal.ingenico.dto.ResponseBase;
import com.alnolix.rba_sdk.MESSAGE_ID;

public class EmvStatusResponse extends ResponseBase {

	private final IngenicoEmvStatusResponse emvStatus;
	
	public EmvStatusResponse(MESSAGE_ID messageId) {
		super(messageId);
		IngenicoEmvStatusReader statusReader = new IngenicoEmvStatusReader();
		emvStatus = statusReader.readStatus();
	}

	@Override
	public void handle(ResponseHandler handled) {
		handled.handleEmvStatus(this);
	}
	
	public IngenicoEmvStatusResponse getEmvStatus() {
		return emvStatus;
	}
}

/*
 * Carries one of two kinds of error: an RBA ERROR_ID from message processing, or a file write
 * status. Each constructor sets only its own field and leaves the other null; the setters can fill
 * either afterwards.
 */
package com.fenterio.terminal.ingenico;

import com.alnolix.rba_sdk.ERROR_ID;

public class IngenicoErrorResult {

	private IngenicoFileWriteStatus fileWriteStatus;
	private ERROR_ID errorId;

	public IngenicoErrorResult(ERROR_ID ingenicoProcessMessageError) {
		this.errorId = ingenicoProcessMessageError;
	}

	public IngenicoErrorResult(IngenicoFileWriteStatus ingenicoFileWriteStatusError) {
		this.fileWriteStatus = ingenicoFileWriteStatusError;
	}

	public ERROR_ID getProcessMessageError() {
		return errorId;
	}

	public void setProcessMessageError(ERROR_ID processMessageError) {
		this.errorId = processMessageError;
	}

	public IngenicoFileWriteStatus getFileWriteStatusError() {
		return fileWriteStatus;
	}

	public void setFileWriteStatusError(IngenicoFileWriteStatus fileWriteStatusError) {
		this.fileWriteStatus = fileWriteStatusError;
	}

}

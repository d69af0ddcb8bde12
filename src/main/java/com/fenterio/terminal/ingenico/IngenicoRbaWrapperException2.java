/*
 * Checked exception that carries an IngenicoRbaWrapperError. It sets no message or cause, so
 * handlers must read the details through getRbaWrapperError.
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public class IngenicoRbaWrapperException2 extends Exception {

	private static final long serialVersionUID = 6966087718455380850L;

	private final IngenicoRbaWrapperError error;

	public IngenicoRbaWrapperException2(IngenicoRbaWrapperError rbaWrapperError) {
		this.error = rbaWrapperError;
	}

	public IngenicoRbaWrapperError getRbaWrapperError() {
		return error;
	}
	
}

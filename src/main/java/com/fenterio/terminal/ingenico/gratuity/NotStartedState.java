/*
 * Idle gratuity state: it is terminal, so GratuityFlow accepts a start, and it logs any device
 * message as unhandled.
 */
package com.fenterio.terminal.ingenico.gratuity;

import com.alnolix.rba_sdk.MESSAGE_ID;

public class NotStartedState extends GratuityState {

	@Override
	public GratuityFlowState getState() {
		return GratuityFlowState.NOT_STARTED;
	}

	@Override
	public void handleMessage(MESSAGE_ID messageId) {
		logUnhandledMessage(messageId);
	}

	@Override
	public boolean isTerminal() {
		return true;
	}

}

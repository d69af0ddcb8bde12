package com.fenterio.terminal.ingenico.gratuity;

/**
 * End state after the customer confirmed the gratuity value. Terminal, so the flow can be
 * started again.
 */
public class ValueVerifiedState extends GratuityState {

	@Override
	public GratuityFlowState getState() {
		return GratuityFlowState.VALUE_VERIFIED;
	}

	@Override
	public boolean isTerminal() {
		return true;
	}
}

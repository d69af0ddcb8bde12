package com.fenterio.terminal.ingenico.gratuity;

/**
 * End state after the customer confirmed cancelling the gratuity. Terminal, so the flow can be
 * started again.
 */
public class GratuityDeclinedState extends GratuityState {

	@Override
	public GratuityFlowState getState() {
		return GratuityFlowState.DECLINED;
	}

	@Override
	public boolean isTerminal() {
		return true;
	}
}

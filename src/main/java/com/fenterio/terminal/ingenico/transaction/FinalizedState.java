/*
 * Final configuration checker state: entering it does nothing, and canProceed always returns true.
 */
package com.fenterio.terminal.ingenico.transaction;

public class FinalizedState extends ConfigurationCheckerState {
	@Override
	public ConfigurationCheckerFlowState getFlowState() {
		return ConfigurationCheckerFlowState.FINALIZED;
	}

	@Override
	public void enter() {
		// nothing to do
	}

	@Override
	public boolean canProceed() {
		return true;
	}
}

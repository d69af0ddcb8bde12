/*
 * Initial state of the configuration checker flow. It reports NOT_STARTED, does nothing on enter,
 * only logs messages, and counts as finished from the start.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.alnolix.rba_sdk.MESSAGE_ID;

public class ConfigurationCheckerStartState extends ConfigurationCheckerState {

    @Override
    public ConfigurationCheckerFlowState getFlowState() {
        return ConfigurationCheckerFlowState.NOT_STARTED;
    }

    @Override
    public void enter() {

    }

    @Override
    public void handleMessage(MESSAGE_ID messageId) {
        logUnhandledMessage(messageId);
    }

    @Override
    public boolean isFinished() {
        return true;
    }
}

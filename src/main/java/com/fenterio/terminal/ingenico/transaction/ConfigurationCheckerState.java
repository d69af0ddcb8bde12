/*
 * Base class for the states of the configuration checker flow. Subclasses supply the flow state
 * and what happens on enter. By default a state logs each message at debug level as unhandled,
 * returns false from handleError, reports not finished and allows proceeding.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.alnolix.rba_sdk.MESSAGE_ID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConfigurationCheckerState {

    /**
     * Built from getClass, so each log entry carries the concrete subclass name rather than this
     * base class.
     */
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    protected final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);

    public abstract ConfigurationCheckerFlowState getFlowState();

    public abstract void enter();

    public void handleMessage(MESSAGE_ID messageId) {
        logUnhandledMessage(messageId);
    }

    protected void logUnhandledMessage(MESSAGE_ID messageId) {
        commerceLogger.debug(String.format("Message not handled by state (%s)", messageId));
    }

    public boolean handleError(IngenicoRbaWrapperError error) {
        return false;
    }

    public boolean isFinished() {
        return false;
    }

    public boolean canProceed() { return true; }

}

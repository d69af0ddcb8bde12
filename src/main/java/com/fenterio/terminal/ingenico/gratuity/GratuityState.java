package com.fenterio.terminal.ingenico.gratuity;

import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.alnolix.rba_sdk.MESSAGE_ID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for gratuity flow states. By default a state does nothing on entry, logs every message and
 * is not terminal.
 */
public abstract class GratuityState {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);

	public void onEnter() {
		// Do nothing
	}

	abstract public GratuityFlowState getState();
	
	public void handleMessage(MESSAGE_ID messageId) {
		logUnhandledMessage(messageId);
	}
	
	/**
	 * Subclasses call this for messages they ignore, so such messages are logged rather than
	 * silently dropped.
	 */
	protected void logUnhandledMessage(MESSAGE_ID messageId) {
		commerceLogger.debug(String.format("Message not handled by state (%s)", messageId));
	}
	
	/**
	 * Is this a terminal state
	 * 
	 * @return true if this state is a terminal state.
	 */
	public boolean isTerminal() {
		return false;
	}
}

/*
 * Runs the configuration check on a command queue as a sequence of states: a session key check,
 * then a US common debit settings check, then a finalized state. start lazily creates the queue
 * and registers it with the event callback handler. It then queues a command that begins the
 * sequence only when the current state reports itself finished, and otherwise tells the listener
 * the start was ignored. Each check state reports through an anonymous listener that advances with
 * gotoNextState, which switches on the current flow state; failures are forwarded and leave the
 * current state unchanged. Hard resets and offline messages reach the flow through
 * ProcessorEventHandler, and shutdown unregisters and discards the queue.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLSessionKeyType;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.ingenico.Command;
import com.fenterio.terminal.ingenico.CommandResponseQueue;
import com.fenterio.terminal.ingenico.DefaultResponseHandler;
import com.fenterio.terminal.ingenico.HardResetResponse;
import com.fenterio.terminal.ingenico.IngenicoEventCallbackHandler;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.OfflineResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.alnolix.rba_sdk.MESSAGE_ID;

import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h1>Configuration Checker Flow</h1>
 * <p>This class manages the configuration checker flow.</p>
 * <p>This is intended to be used to check for the following: 
 *     <ul>
 *			<li>Session Keys</li>
 *			<li>US Common Debit settings</li>
 *     </ul>
 * </p>
 *
 */
public class ConfigurationCheckerFlow {

	private static final Logger logger = LoggerFactory.getLogger(ConfigurationCheckerFlow.class);
	private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);

    private CommandResponseQueue commandProcessor = null;
    private final IngenicoRbaWrapper wrapper;
    private final IngenicoEventCallbackHandler eventCallbackHandler;

    /**
     * Begins as a ConfigurationCheckerStartState, whose isFinished result decides whether the
     * first queued start proceeds.
     */
    private ConfigurationCheckerState currentState = new ConfigurationCheckerStartState();
    private IngenicoConfigurationCheckerFlowListener listener = null;

    /**
     * <p>Creates an instance of the {@link ConfigurationCheckerFlow} to manage the configuration checker flow.</p>
     *
     * @param wrapper The wrapper instance to be used in the configuration checker flow.
     * @param eventCallbackHandler The {@link IngenicoEventCallbackHandler} to be used for handling Ingenico-specific events.
     */
    public ConfigurationCheckerFlow(final IngenicoRbaWrapper wrapper, final IngenicoEventCallbackHandler eventCallbackHandler) {
        this.wrapper = wrapper;
        this.eventCallbackHandler = eventCallbackHandler;
    }

	/**
	 * <p>Starts the configuration checker flow.<p>
	 * 
	 */
	public void start() {
		
		// A queue is made and registered only when none is active, before the start command is queued.
		if (commandProcessor == null) {
			// Created only when absent, so repeated starts reuse one queue; shutdown clears it, so
			// the next start builds and registers a fresh one.
			commandProcessor = new CommandResponseQueue( new ProcessorEventHandler() );

			//begin listening for commands
			eventCallbackHandler.registerProcessor(commandProcessor);
		}

		// The check runs when the queue executes this command, not inside start itself.
		Command command = () -> {

			if (currentState.isFinished()) {
			    notifyStatus(IngenicoRbaWrapperStatus.CONFIGURATION_CHECKER_STARTED);
                startSessionKeysCheck();
			} else {
                // The listener is used here without the null check the notify helpers apply, so
                // setListener must be called before start.
                listener.onIgnoredConfigurationCheckerFlowStart();
            }
		};
		runCommand(command);
	}

	public void setListener(IngenicoConfigurationCheckerFlowListener configurationCheckerFlowListener) {
		listener = configurationCheckerFlowListener;
	}

	private void notifyStatus(IngenicoRbaWrapperStatus statusUpdate) {
        // The notify helpers silently drop status, completion and failure events while no listener
        // is set.
        if (listener != null)
            listener.onStatusUpdate(statusUpdate);
    }

	private void notifyCompleted() {
        if (listener != null)
            listener.onConfigurationCheckerFlowCompleted();
    }

	private void notifyFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
        if (listener != null)
            listener.onConfigurationCheckerFlowFailed(ingenicoRbaWrapperError);
    }

	private void runCommand(Command command) {
        // After shutdown the queue is null, so any command is logged as an error and dropped.
        if (commandProcessor != null)
            commandProcessor.addCommand(command);
        else
            commerceLogger.error("no processor for command");
    }

    private class ProcessorEventHandler extends DefaultResponseHandler {
        @Override
        public void handleHardReset(HardResetResponse response) {
            notifyFailure(IngenicoRbaWrapperError.DeviceError.DeviceHardReset);
        }

        @Override
        public void handleOffline(OfflineResponse response) {
            // Offline is forwarded to the current state as M00_OFFLINE; the session key state only
            // logs it as unhandled.
            if (currentState != null) {
                currentState.handleMessage(MESSAGE_ID.M00_OFFLINE);
            } else {
                super.handleOffline(response);
            }
        }
    }

    private void gotoNextState() {
		commerceLogger.debug("[INGENICO] - ConfigurationCheckerFlow :: gotoNextState :: currentState == {}", currentState.getFlowState());
		
		// Completing the session key check starts the US common debit check, and completing that
		// check finishes the flow; any other state makes no transition.
		switch(currentState.getFlowState()){
			case CHECK_FOR_SESSION_KEYS:
				startUsCommonDebitCheck();
				break;
			
			case CHECK_FOR_US_COMMON_DEBIT_SETTINGS:
				finishFlow();
				break;
				
			default:
				// do nothing
		}
	}

	private void finishFlow() {
        // stop flow with the finalized state
        setCurrentState(new FinalizedState());
        // Completion is reported only after the finalized state is set, so the flow is no longer
        // in a check state when the listener runs.
        notifyCompleted();
    }

	void shutdown() {
        // Package-private; it acts only when a queue exists, and nulling the field lets a later
        // start create and register a new queue.
        if (commandProcessor != null) {
            eventCallbackHandler.unregisterProcessor(commandProcessor);
            commandProcessor.stop();
            commandProcessor = null;
        }
    }

    private void startSessionKeysCheck() {
		
		ConfigurationCheckerFlowCheckForSessionKeysListener checkForSessionKeysListener = new ConfigurationCheckerFlowCheckForSessionKeysListener() {

			@Override
			public void onConfigurationCheckerCheckForSessionKeysRequiresSessionKeys(EnumSet<ECLSessionKeyType> sessionKeyTypes) {
				commerceLogger.debug("[INGENICO] - ConfigurationCheckerFlow :: onCheckForSessionKeysCompleted - onConfigurationCheckerCheckForSessionKeysRequiresSessionKeys");
				// While keys are needed the flow stays in CHECK_FOR_SESSION_KEYS; the state
				// re-checks itself after a load and calls the completed callback, which advances
				// the flow.
				listener.onConfigurationCheckRequiresSessionKeys(sessionKeyTypes);
			}
			
			@Override
			public void onConfigurationCheckerCheckForSessionKeysCompleted() {
				commerceLogger.debug("[INGENICO] - ConfigurationCheckerFlow :: onCheckForSessionKeysCompleted - Success");
				onStateFinished();
			}

			@Override
			public void onConfigurationCheckerCheckForSessionKeysFailed(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
				commerceLogger.error("[INGENICO] - ConfigurationCheckerFlow :: onCheckForSessionKeysFailed -> " + ingenicoRbaWrapperError);
				notifyFailure(ingenicoRbaWrapperError);
			}
			
			@Override
			public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
				notifyStatus(statusUpdate);
			}

			@Override
			public void onStateFinished() {
				gotoNextState();			
			}	
		};
		
		CheckForSessionKeysState checkForSessionKeysState = new CheckForSessionKeysState();
		// The state must be current before enter runs, because enter can report completion
		// synchronously and gotoNextState reads currentState. For example, a non-Canadian terminal
		// completes inside enter and moves straight on to the debit check.
		setCurrentState(checkForSessionKeysState);
		checkForSessionKeysState.setListener(checkForSessionKeysListener);
        checkForSessionKeysState.enter();		
	}

	private void setCurrentState(ConfigurationCheckerState configurationCheckerState) {
        // Null values are only logged; the assignment still happens.
        if (currentState == null)
            commerceLogger.error("unexpected null for currentConfigurationCheckerState");

        if (configurationCheckerState == null)
            commerceLogger.error("setting currentConfigurationCheckerState to null");

        commerceLogger.debug("set currentConfigurationCheckerState to {} from {}", configurationCheckerState, currentState);

        currentState = configurationCheckerState;
    }

	private void startUsCommonDebitCheck() {
		ConfigurationCheckerFlowUsCommonDebitSettingsListener usCommonDebitSettingsListener = new ConfigurationCheckerFlowUsCommonDebitSettingsListener() {
			
			@Override
			public void onConfigurationCheckerCheckUsCommonDebitSettingsCompleted() {
				commerceLogger.debug("[INGENICO] - ConfigurationCheckerFlow :: onStateCheckUsCommonDebitSettings - Success");
				onStateFinished();
			}

			@Override
			public void onConfigurationCheckerCheckUsCommonDebitSettingsFailed(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
				commerceLogger.error("[INGENICO] - ConfigurationCheckerFlow :: onStateCheckUsCommonDebitSettings -> " + ingenicoRbaWrapperError);
				notifyFailure(ingenicoRbaWrapperError);
			}
			
			@Override
			public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
				notifyStatus(statusUpdate);
			}

			@Override
			public void onStateFinished() {
				gotoNextState();			
			}	
		};

		CheckUsCommonDebitSettingsState checkUsCommonDebitSettingsState = new CheckUsCommonDebitSettingsState();
		setCurrentState(checkUsCommonDebitSettingsState);
		// start supplies the wrapper and listener, so it must come before enter.
		checkUsCommonDebitSettingsState.start(wrapper, usCommonDebitSettingsListener);
		checkUsCommonDebitSettingsState.enter();		
	}
}

/*
 * Runs the on-device gratuity prompt as a chain of screen states and reports the outcome to an
 * IngenicoGratuityFlowListener. start builds and registers a CommandResponseQueue whose
 * WrapperEventHandler passes device replies to dispatchMessage, which hands the message ID to
 * whichever GratuityState is current. Each show method builds a listener, makes its state current,
 * configures it and calls onEnter to send the screen. The listener's onStateFinished then calls
 * gotoNextState, which picks the next screen from the state that just finished. The fields
 * quickValueSelection, gratuityAmount and gratuityPercentage carry the customer's choice between
 * screens until completeFlow or failFlow ends the run.
 */
package com.fenterio.terminal.ingenico.gratuity;

import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLMoneyUtil;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.ingenico.Command;
import com.fenterio.terminal.ingenico.CommandResponseQueue;
import com.fenterio.terminal.ingenico.DefaultResponseHandler;
import com.fenterio.terminal.ingenico.FormEntryResponse;
import com.fenterio.terminal.ingenico.HardResetResponse;
import com.fenterio.terminal.ingenico.IngenicoEventCallbackHandler;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.MenuResponse;
import com.fenterio.terminal.ingenico.NumericInputResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoGratuityCancellationConfirmationResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoGratuityCustomValueEntryResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoGratuityEntryResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoGratuityQuickValueSelectionResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoGratuityValueVerificationResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.gratuity.listener.GratuityFlowCancellationConfirmationListener;
import com.fenterio.terminal.ingenico.gratuity.listener.GratuityFlowCustomValueEntryListener;
import com.fenterio.terminal.ingenico.gratuity.listener.GratuityFlowQuickSelectionListener;
import com.fenterio.terminal.ingenico.gratuity.listener.GratuityFlowValueVerificationListener;
import com.fenterio.terminal.ingenico.gratuity.listener.IngenicoGratuityFlowListener;
import com.fenterio.terminal.ingenico.util.GratuityUtil;
import com.alnolix.rba_sdk.MESSAGE_ID;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GratuityFlow {
	private final static Logger logger = LoggerFactory.getLogger(GratuityFlow.class);
	private final static CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);
	private final IngenicoRbaWrapper wrapper;
	private final IngenicoEventCallbackHandler eventCallbackHandler;
	/**
	 * Null until start and again after stop; while set, it is registered with eventCallbackHandler
	 * and runs the commands given to execute.
	 */
	private CommandResponseQueue commandProcessor = null;
	/**
	 * Begins as a terminal state, so the first start is accepted; start ignores requests while
	 * this holds a non-terminal state.
	 */
	private GratuityState currentState = new NotStartedState();
	private IngenicoGratuityFlowListener flowListener = null;
	private GratuityOptions flowProperties = null;
	/**
	 * Quick values used to resolve OPTION_1 to OPTION_3 into amounts; refilled by applyProperties
	 * on each accepted start.
	 */
	private final List<GratuityQuickValue> quickValues = new ArrayList<>();
	private IngenicoGratuityQuickValueSelection quickValueSelection = null;
	/**
	 * Set by the quick-selection listener and consumed once by handleQuickValueSelection, which
	 * then asks the flow listener to change language instead of moving to another screen.
	 */
	private boolean languageChangeRequested = false;
	
	/**
	 * Chosen tip and its percentage; set by a quick option or a custom entry and shown by value
	 * verification, and the amount is returned by completeFlow. Neither is cleared between runs.
	 */
	private ECLMoney gratuityAmount = null;
	private BigDecimal gratuityPercentage = null;
	
	public GratuityFlow(final IngenicoRbaWrapper theWrapper, final IngenicoEventCallbackHandler eventCallbackHandler) {
		wrapper = theWrapper;
		this.eventCallbackHandler = eventCallbackHandler;
	}

	/**
	 * A queue is built and registered when none is active; otherwise the active one is reused.
	 * The flow itself only restarts when the current state is terminal; otherwise the listener is
	 * told the start was ignored.
	 */
	public void start(final GratuityOptions gratuityFlowProperties) {
		if (this.commandProcessor == null) {
			this.commandProcessor = new CommandResponseQueue(new WrapperEventHandler());
			eventCallbackHandler.registerProcessor(commandProcessor);
		}

		// The check of currentState runs inside the queued command, so it sees the state when the
		// queue executes it, not when start was called.
		Command command = () -> {
			
			if (currentState.isTerminal()) {
				applyProperties(gratuityFlowProperties);

				notifyStatus(IngenicoRbaWrapperStatus.GRATUITY_ENTRY_STARTED);
				showQuickValueSelection();
				
			} else {
				final IngenicoGratuityFlowListener f = flowListener;
				if (f != null) {
					f.onIgnoredGratuityFlowStart();
				}
			}
		};
		
		execute(command);
	}

	public void setFlowListener(final IngenicoGratuityFlowListener gratuityFlowListener) {
		this.flowListener = gratuityFlowListener;
	}

	private void applyProperties(final GratuityOptions gratuityFlowProperties) {
		this.flowProperties = gratuityFlowProperties;
		
		final List<GratuityQuickValue> quickValueOverrides = gratuityFlowProperties.getQuickValues();
		// A null or empty override list falls back to the GratuityUtil defaults. Entries
		// replace those of any earlier run.
		quickValues.clear();
		if (quickValueOverrides == null || quickValueOverrides.isEmpty()) {
			quickValues.addAll(GratuityUtil.getQuickValues());
		} else {
			quickValues.addAll(quickValueOverrides);
		}
	}

	private void notifyStatus(final IngenicoRbaWrapperStatus statusUpdate) {
		final IngenicoGratuityFlowListener f = this.flowListener;
		if (f != null) {
			f.onStatusUpdate(statusUpdate);
		}
	}
	
	/**
	 * The response carries only the selection and the amount; gratuityPercentage is not passed on.
	 */
	private void completeFlow() {
		final IngenicoGratuityEntryResponse gratuityEntryResponse = new IngenicoGratuityEntryResponse(quickValueSelection, gratuityAmount);
		
		final IngenicoGratuityFlowListener f = flowListener;
		if (f != null) {
			f.onGratuityFlowCompleted(gratuityEntryResponse);

		}
	}
	
	/**
	 * A non-terminal state is replaced by NotStartedState and a terminal one is kept, so after any
	 * failure the state is terminal and the next start is accepted. The listener is notified after
	 * the state change.
	 */
	private void failFlow(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
		if (!currentState.isTerminal()) {
			setState(new NotStartedState());
		}
		final IngenicoGratuityFlowListener f = flowListener;
		if (f != null) {
			f.onGratuityFlowFailed(ingenicoRbaWrapperError);
		}
	}
	
	/**
	 * Without an active queue, for example after stop, the command is logged and dropped without
	 * running.
	 */
	private void execute(final Command command) {
		final CommandResponseQueue c = commandProcessor;
		if (c != null) {
			c.addCommand(command);
		} else {
			commerceLogger.error("no processor for command");
		}
	}
	
	/**
	 * Called from a state listener's onStateFinished and decides the next screen from the state
	 * that just finished. Example: a finished CANCELLATION_CONFIRMATION state means the customer
	 * confirmed cancelling, so declineGratuity runs. States with no case here lead nowhere.
	 */
	private void gotoNextState() {
		commerceLogger.debug("[INGENICO] - GratuityFlow :: gotoNextState :: currentState == {}", currentState.getState());
		
		switch (currentState.getState()) {
			case QUICK_VALUE_SELECTION:
				handleQuickValueSelection();
				break;
			case VALUE_CUSTOM_ENTRY:
				showValueVerification();
				break;
			case CANCELLATION_CONFIRMATION:
				declineGratuity();
				break;
			case VERIFY_VALUE:
				verifyValue();
				break;
			default:
				break;
		}
	}

	/**
	 * The state is switched before completeFlow notifies the listener, so the listener already
	 * sees the new state.
	 */
	private void verifyValue() {
		setState(new ValueVerifiedState());
		
		completeFlow();
	}

	/**
	 * The decline is reported through failFlow with DeclinedGratuityOnDevice, not as a completion.
	 */
	private void declineGratuity() {
		setState(new GratuityDeclinedState());
		
		failFlow(IngenicoRbaWrapperError.GratuityFlowError.DeclinedGratuityOnDevice);
	}

	private void handleQuickValueSelection() {
		// A language request ends the quick-value step without showing another screen; the state
		// stays QUICK_VALUE_SELECTION until the caller acts.
		if (languageChangeRequested) {
			languageChangeRequested = false;
			
			final IngenicoGratuityFlowListener f = flowListener;
			if (f != null) {
				f.onChangeLanguageRequested();
			}
			
		} else {
			
			switch (quickValueSelection) {
				case CUSTOM:
					showCustomValueEntry();
					break;
					
				case OPTION_1:
				case OPTION_2:
				case OPTION_3:
					// Amount and percentage are resolved from quickValues before verification,
					// because showValueVerification reads them from the fields.
					setGratuity(getQuickValueAmount(quickValueSelection), getQuickValuePercentage(quickValueSelection));
					showValueVerification();
					break;
					
				default:
					break;
			}
		}
	}

	/**
	 * Unregistering before stopping keeps the handler from routing further replies to this queue.
	 * Clearing the field makes the next start build a fresh queue; currentState is not reset here.
	 */
	public void stop() {
		CommandResponseQueue c = commandProcessor;
		if (c != null) {
			eventCallbackHandler.unregisterProcessor(c);
			commandProcessor.stop();
			commandProcessor = null;
		}
	}
	
	private void setGratuity(final ECLMoney gratuityAmount, final BigDecimal gratuityPercentage) {
		this.gratuityAmount = gratuityAmount;
		this.gratuityPercentage = gratuityPercentage;
	}
	
	/**
	 * A null amount leaves the earlier gratuity fields unchanged; otherwise GratuityUtil derives
	 * the percentage from the base amount.
	 */
	private void applyGratuityAmount(final ECLMoney gratuityAmount) {
		if (gratuityAmount != null) {
			
			final BigDecimal gratuityPercentage = GratuityUtil.calculateGratuityPercentage(flowProperties.getBaseAmount(), gratuityAmount);
			setGratuity(gratuityAmount, gratuityPercentage);
		}
	}
	
	/**
	 * Maps the three options to list positions 0 to 2; CUSTOM and any other value give null.
	 */
	private ECLMoney getQuickValueAmount(final IngenicoGratuityQuickValueSelection quickValueSelection) {
		switch (quickValueSelection) {
			case OPTION_1:
				return getQuickValueAmountAt(0);
				
			case OPTION_2:
				return getQuickValueAmountAt(1);
				
			case OPTION_3:
				return getQuickValueAmountAt(2);
				
			default:
				return null;

		}
	}
	
	private BigDecimal getQuickValuePercentage(final IngenicoGratuityQuickValueSelection quickValueSelection) {
		switch (quickValueSelection) {
			case OPTION_1:
				return getQuickValuePercentageAt(0);
				
			case OPTION_2:
				return getQuickValuePercentageAt(1);
				
			case OPTION_3:
				return getQuickValuePercentageAt(2);
				
			default:
				return null;

		}
	}

	/**
	 * Example: with two quick values, OPTION_3 asks for index 2; since size 2 <= 2, index 1 is
	 * used and the second value is resolved against the base amount.
	 */
	private ECLMoney getQuickValueAmountAt(final int index) {
		final int size = quickValues.size();
		// fall back to the last configured quick value when fewer are available
		final int safeIndex = size <= index ? (size - 1) : index;
		
		return GratuityUtil.resolveGratuityAmount(quickValues.get(safeIndex), flowProperties.getBaseAmount());
	}
	
	/**
	 * Uses the same index fallback as getQuickValueAmountAt, so an option's amount and percentage
	 * come from the same quick value.
	 */
	private BigDecimal getQuickValuePercentageAt(final int index) {
		final int size = quickValues.size();
		final int safeIndex = size <= index ? (size - 1) : index;
		
		return GratuityUtil.resolveGratuityPercentage(quickValues.get(safeIndex), flowProperties.getBaseAmount());
	}
	
	private void showQuickValueSelection() {

		// Callbacks from QuickValueSelectionState: option and custom choices are stored and finish
		// the step, while a device cancellation opens the cancellation confirmation instead of
		// failing the flow.
		final GratuityFlowQuickSelectionListener listener = new GratuityFlowQuickSelectionListener() {
			
			@Override
			public void onGratuityQuickSelectionAvailable(final IngenicoGratuityQuickValueSelectionResponse quickValueSelectionResponse) {
				commerceLogger.debug("[INGENICO] - GratuityFlow :: onStateQuickValueSelection - Success - Selection: " + quickValueSelectionResponse.getGratuityQuickValueSelection());
				
				// Selections other than these four are ignored, leaving the flow waiting in this
				// state.
				switch (quickValueSelectionResponse.getGratuityQuickValueSelection()) {
					case OPTION_1:
					case OPTION_2:
					case OPTION_3:
					case CUSTOM:
						
						setQuickValueSelection(quickValueSelectionResponse.getGratuityQuickValueSelection());
						
						onStateFinished();
						break;
					default:
						break;
				}
				
			}
			
			@Override
			public void onGratuityQuickSelectionFailure(final IngenicoRbaWrapperError ingenicoRbaWrapperError) {
				commerceLogger.error("[INGENICO] - GratuityFlow :: onStateQuickValueSelection - Failure -> " + ingenicoRbaWrapperError);


				if (ingenicoRbaWrapperError == IngenicoRbaWrapperError.GratuityFlowError.CancelledQuickValueSelectionOnDevice) {
					showCancellationConfirmation();
				} else {
					failFlow(ingenicoRbaWrapperError);
				}
			}
			
			@Override
			public void onLanguageChangeRequested() {
				GratuityFlow.this.languageChangeRequested = true;
				onStateFinished();
			}

			@Override
			public void onStatusUpdate(final IngenicoRbaWrapperStatus statusUpdate) {
				notifyStatus(statusUpdate);
			}

			@Override
			public void onStateFinished() {
				// Reports the step as completed before gotoNextState, so listeners see the
				// completion status ahead of the next screen's status.
				onStatusUpdate(IngenicoRbaWrapperStatus.GRATUITY_QUICK_VALUE_ENTRY_COMPLETED);
				gotoNextState();
			}
		};

		// The new state is made current before onEnter sends the request, so the device reply is
		// dispatched to it. The setters run before onEnter because sendRequest reads them.
		final QuickValueSelectionState quickValueSelectionState = new QuickValueSelectionState();
		setState(quickValueSelectionState);

		quickValueSelectionState.start(wrapper, listener);
		quickValueSelectionState.setBaseAmount(flowProperties.getBaseAmount());
		// The state receives the caller's raw overrides; when they are null or empty it falls back
		// to the GratuityUtil defaults itself.
		quickValueSelectionState.setQuickValues(flowProperties.getQuickValues());
		quickValueSelectionState.setCustomAmountAllowed(flowProperties.isCustomerAmountAllowed());
		quickValueSelectionState.onEnter();
	}
	
	private void showCustomValueEntry() {
		final GratuityFlowCustomValueEntryListener listener = new GratuityFlowCustomValueEntryListener() {
			
			@Override
			public void onGratuityCustomValueEntryAvailable(final IngenicoGratuityCustomValueEntryResponse customValueEntryResponse) {
				commerceLogger.debug("[INGENICO] - GratuityFlow :: onStateCustomValueEntry - Success - Amount: " + customValueEntryResponse.getCustomGratuityValue().getAmount());
				
				applyGratuityAmount(customValueEntryResponse.getCustomGratuityValue());
				onStateFinished();
			}
			
			@Override
			public void onGratuityCustomValueEntryFailure(final IngenicoRbaWrapperError ingenicoRbaWrapperError) {
				commerceLogger.error("[INGENICO] - GratuityFlow :: onStateCustomValueEntry - Failure -> " + ingenicoRbaWrapperError);
				
				
				// Errors are matched by code, not identity; a cancelled numeric entry returns to
				// the quick-value screen instead of failing.
				if (ingenicoRbaWrapperError.getCode() == IngenicoRbaWrapperError.NumericInputError.CancelledNumericInputOnDevice.getCode()) {
					onStatusUpdate(IngenicoRbaWrapperStatus.GRATUITY_CUSTOM_VALUE_ENTRY_COMPLETED);
					showQuickValueSelection();
				} else {
					
					failFlow(ingenicoRbaWrapperError);
				}
			}
			
			@Override
			public void onStatusUpdate(final IngenicoRbaWrapperStatus statusUpdate) {
				notifyStatus(statusUpdate);
			}
			
			@Override
			public void onStateFinished() {
				onStatusUpdate(IngenicoRbaWrapperStatus.GRATUITY_CUSTOM_VALUE_ENTRY_COMPLETED);
				gotoNextState();
			}
		};
		
		// Same order as the other screens: current state first, then start, the base amount and
		// onEnter.
		final GratuityCustomValueEntryFlow customValueEntryState = new GratuityCustomValueEntryFlow();
		setState(customValueEntryState);

		customValueEntryState.start(wrapper, listener);
		customValueEntryState.setBaseAmount(flowProperties.getBaseAmount());
		customValueEntryState.onEnter();
	}
	
	private void showValueVerification() {
		final GratuityFlowValueVerificationListener listener = new GratuityFlowValueVerificationListener() {
			
			@Override
			public void onGratuityValueVerificationAvailable(final IngenicoGratuityValueVerificationResponse valueVerificationResponse) {
				commerceLogger.debug("[INGENICO] - GratuityFlow :: onStateValueVerification - Accepted Amount?: " + valueVerificationResponse.didAcceptAmount());

				// A rejected amount returns to quick selection; the old gratuity fields stay until
				// a new choice overwrites them.
				if (valueVerificationResponse.didAcceptAmount()) {
					onStateFinished();
				} else {
					onStatusUpdate(IngenicoRbaWrapperStatus.GRATUITY_VALUE_VERIFICATION_COMPLETED);
					showQuickValueSelection();
				}
			}
			
			@Override
			public void onGratuityValueVerificationFailure(final IngenicoRbaWrapperError ingenicoRbaWrapperError) {
				commerceLogger.debug("[INGENICO] - GratuityFlow :: onStateValueVerification - Failure -> " + ingenicoRbaWrapperError);
				
				onStatusUpdate(IngenicoRbaWrapperStatus.GRATUITY_VALUE_VERIFICATION_COMPLETED);
				
				failFlow(ingenicoRbaWrapperError);
			}
			
			@Override
			public void onStatusUpdate(final IngenicoRbaWrapperStatus statusUpdate) {
				notifyStatus(statusUpdate);
			}
			
			@Override
			public void onStateFinished() {
				onStatusUpdate(IngenicoRbaWrapperStatus.GRATUITY_VALUE_VERIFICATION_COMPLETED);
				gotoNextState();
			}
		};
		
		final GratuityValueVerificationState valueConfirmationState = new GratuityValueVerificationState();
		setState(valueConfirmationState);

		valueConfirmationState.start(wrapper, listener);
		valueConfirmationState.setBaseAmount(flowProperties.getBaseAmount());
		valueConfirmationState.setGratuity(gratuityAmount, gratuityPercentage);
		// Example: a base of 20.00 with a quick value resolving to 3.00 gives a final amount of
		// 23.00.
		valueConfirmationState.setFinalAmount(ECLMoneyUtil.add(flowProperties.getBaseAmount(), gratuityAmount));
		valueConfirmationState.onEnter();
	}
	
	private void showCancellationConfirmation() {
		final GratuityFlowCancellationConfirmationListener listener = new GratuityFlowCancellationConfirmationListener() {

			@Override
			public void onGratuityCancellationConfirmationAvailable(final IngenicoGratuityCancellationConfirmationResponse cancellationConfirmationResponse) {
				commerceLogger.debug("[INGENICO] - GratuityFlow :: onGratuityCancellationConfirmationAvailable - didCancel?: "+ cancellationConfirmationResponse.didCancelGratuity());
				
				// Confirming leads to declineGratuity through gotoNextState; refusing shows the
				// quick-value screen again without a completion status.
				if (cancellationConfirmationResponse.didCancelGratuity()) {
					onStateFinished();
				} else {
					showQuickValueSelection();
				}
			}
			
			@Override
			public void onGratuityCancellationConfirmationFailure(final IngenicoRbaWrapperError ingenicoRbaWrapperError) {
				commerceLogger.debug("[INGENICO] - GratuityFlow :: onGratuityCancellationConfirmationAvailable - Failure -> " + ingenicoRbaWrapperError);
				
				onStatusUpdate(IngenicoRbaWrapperStatus.GRATUITY_CANCELLATION_CONFIRMATION_COMPLETED);
				
				failFlow(ingenicoRbaWrapperError);
			}
			
			@Override
			public void onStatusUpdate(final IngenicoRbaWrapperStatus statusUpdate) {
				notifyStatus(statusUpdate);
			}
			
			@Override
			public void onStateFinished() {
				onStatusUpdate(IngenicoRbaWrapperStatus.GRATUITY_CANCELLATION_CONFIRMATION_COMPLETED);
				gotoNextState();
			}
		};
		
		final CancellationConfirmationState cancellationConfirmationState = new CancellationConfirmationState();
		setState(cancellationConfirmationState);

		cancellationConfirmationState.start(wrapper, listener);
		cancellationConfirmationState.onEnter();
	}

	/**
	 * Null values are logged but still assigned.
	 */
	private void setState(final GratuityState gratuityState) {
		if (currentState == null) {
			commerceLogger.error("unexpected null for currentGratuityState");
		}

		if (gratuityState == null) {
			commerceLogger.error("setting currentGratuityState to null");
		}

		commerceLogger.debug("set currentGratuityState to {} from {}", gratuityState, currentState);
		currentState = gratuityState;
	}
	
	private void setQuickValueSelection(final IngenicoGratuityQuickValueSelection quickValueSelection) {
		this.quickValueSelection = quickValueSelection;
	}

	private void dispatchMessage(MESSAGE_ID messageId) {
		currentState.handleMessage(messageId);
	}
	
	/**
	 * Routes device replies from the command queue into the flow. A hard reset fails the flow
	 * whatever the state. Numeric input, form entry and menu replies go to the current state as
	 * message IDs.
	 */
	private class WrapperEventHandler extends DefaultResponseHandler {

		@Override
		public void handleHardReset(final HardResetResponse response) {
			failFlow(IngenicoRbaWrapperError.DeviceError.DeviceHardReset);
		}
		
		
		@Override
		public void handleNumericInput(final NumericInputResponse response) {
			dispatchMessage(MESSAGE_ID.M21_NUMERIC_INPUT);
		}

		@Override
		public void handleFormEntry(final FormEntryResponse response) {
			dispatchMessage(MESSAGE_ID.M24_FORM_ENTRY);
		}

		@Override
		public void handleMenuResponse(final MenuResponse response) {
			dispatchMessage(MESSAGE_ID.M35_MENU);
		}

	}
}

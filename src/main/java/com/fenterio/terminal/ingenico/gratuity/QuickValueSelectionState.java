/*
 * Shows the gratuity quick-value screen and turns the device's reply into calls on a
 * GratuityFlowQuickSelectionListener. Callers run start, then the setters, then onEnter, which
 * builds the request and sends it through the IngenicoOperation created in start. GratuityFlow
 * later passes the reply's message ID to handleMessage, which reads the result parameters of a
 * menu or form reply. It then reports an option, a custom amount, a language change or a failure.
 * Unrecognised choices are reported as a device cancellation.
 */
package com.fenterio.terminal.ingenico.gratuity;

import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.IngenicoShowFormExitStatus;
import com.fenterio.terminal.ingenico.dto.IngenicoGratuityQuickValueSelectionRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoGratuityQuickValueSelectionResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaErrorMapper;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.gratuity.listener.GratuityFlowQuickSelectionListener;
import com.fenterio.terminal.ingenico.gratuity.listener.IngenicoGratuityQuickValueSelectionOperationListener;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.util.GratuityUtil;
import com.alnolix.rba_sdk.MESSAGE_ID;
import com.alnolix.rba_sdk.PARAMETER_ID;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuickValueSelectionState extends GratuityState implements IngenicoGratuityQuickValueSelectionOperationListener {
	private final static Logger logger = LoggerFactory.getLogger(QuickValueSelectionState.class);
	private final static CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);
	private GratuityFlowQuickSelectionListener quickSelectionListener = null;
	private ECLMoney baseAmount = null;
	private final List<GratuityQuickValue> quickValues = new ArrayList<>();
	/**
	 * Stays true unless setCustomAmountAllowed changes it; it is sent with the request.
	 */
	private boolean customAmountAllowed = true;
	
	private IngenicoOperation operation = null;
	
	public void start(final IngenicoRbaWrapper theWrapper, final GratuityFlowQuickSelectionListener gratuityFlowQuickSelectionListener) {
		quickSelectionListener = gratuityFlowQuickSelectionListener;
		operation = new IngenicoOperation(theWrapper);
		operation.setGratuityQuickValueSelectionListener(this);
	}

	@Override
	public GratuityFlowState getState() {
		return GratuityFlowState.QUICK_VALUE_SELECTION;
	}
	
	@Override
	public void onEnter() {
		sendRequest();
	}
	
	public void setBaseAmount(final ECLMoney baseAmount) {
		this.baseAmount = baseAmount;
	}
	
	/**
	 * A null or empty list leaves quickValues empty, which makes sendRequest use the GratuityUtil
	 * defaults.
	 */
	public void setQuickValues(final List<GratuityQuickValue> gratuityQuickValues) {
		quickValues.clear();
		if (gratuityQuickValues != null && !gratuityQuickValues.isEmpty()) {
			quickValues.addAll(gratuityQuickValues);
		}
	}
	
	public void setCustomAmountAllowed(final boolean isCustomAmountAllowed) {
		this.customAmountAllowed = isCustomAmountAllowed;
	}
	
	@Override
	public void handleMessage(MESSAGE_ID messageId) {
		// Only menu and form replies carry a selection; other message IDs are logged and ignored,
		// leaving the listener waiting.
		switch (messageId) {
		case M35_MENU:
			handleMenuResult();
			break;
		case M24_FORM_ENTRY:
			handleFormResult();
			break;
		default:
			logUnhandledMessage(messageId);
			break;
		}
	}

	/**
	 * Reads the result parameters of the last menu reply through RbaOperation's static getter.
	 */
	private void handleMenuResult() {
		
		final String exitCode = RbaOperation.getStringParam(PARAMETER_ID.P35_RES_STATUS);
		final String resultId = RbaOperation.getStringParam(PARAMETER_ID.P35_RES_ID);
		
		// Example: status "1" with ID "D" yields CUSTOM, and status "0" with ID "2" yields
		// OPTION_2. Status "2" reports a device cancellation, and any other status reports a
		// general error.
		switch (exitCode) {
		
		case "0": // 0 = menu selection
			
			switch (resultId) {
				case "1":
					quickSelectionListener.onGratuityQuickSelectionAvailable(new IngenicoGratuityQuickValueSelectionResponse(IngenicoGratuityQuickValueSelection.OPTION_1));
					break;
					
				case "2":
					quickSelectionListener.onGratuityQuickSelectionAvailable(new IngenicoGratuityQuickValueSelectionResponse(IngenicoGratuityQuickValueSelection.OPTION_2));
					break;
					
				case "3":
					quickSelectionListener.onGratuityQuickSelectionAvailable(new IngenicoGratuityQuickValueSelectionResponse(IngenicoGratuityQuickValueSelection.OPTION_3));
					break;
					
				default:
					// An unknown item is reported as a device cancellation, so GratuityFlow opens
					// the cancellation confirmation rather than failing.
					commerceLogger.error("Gratuity QVal - unknown choice selected");
					quickSelectionListener.onGratuityQuickSelectionFailure(IngenicoRbaWrapperError.GratuityFlowError.CancelledQuickValueSelectionOnDevice);
					break;
				}
			
			break;
			
		case "1":// 1 = Button pressed
			
			switch (resultId) {
				case "A":
					quickSelectionListener.onLanguageChangeRequested();
					break;
					
				case "D":
					quickSelectionListener.onGratuityQuickSelectionAvailable(new IngenicoGratuityQuickValueSelectionResponse(IngenicoGratuityQuickValueSelection.CUSTOM));
					break;
					
				default:
					commerceLogger.error("Gratuity QVal - unknown button selected");
					quickSelectionListener.onGratuityQuickSelectionFailure(IngenicoRbaWrapperError.GratuityFlowError.CancelledQuickValueSelectionOnDevice);
					break;
				}
			
			break;
			
		case "2":
			quickSelectionListener.onGratuityQuickSelectionFailure(IngenicoRbaWrapperError.GratuityFlowError.CancelledQuickValueSelectionOnDevice);
			break;
			
		default:
			quickSelectionListener.onGratuityQuickSelectionFailure(IngenicoRbaWrapperError.GeneralError.GeneralError);
			break;
		}
		
	}
	
	/**
	 * Form replies map keys differently from menu replies: custom is key "C" here but button "D"
	 * in the menu.
	 */
	private void handleFormResult() {

		final String exitStatusId = RbaOperation.getStringParam(PARAMETER_ID.P24_RES_EXIT_TYPE);
		final IngenicoShowFormExitStatus exitStatus = IngenicoShowFormExitStatus.getExitStatusById(exitStatusId);
		
		if (exitStatus == IngenicoShowFormExitStatus.SUCCESS) {

			final String keyId = RbaOperation.getStringParam(PARAMETER_ID.P24_RES_KEYID);
			
			switch (keyId) {
			
			case "1":
				quickSelectionListener.onGratuityQuickSelectionAvailable(new IngenicoGratuityQuickValueSelectionResponse(IngenicoGratuityQuickValueSelection.OPTION_1));
				break;

			case "2":
				quickSelectionListener.onGratuityQuickSelectionAvailable(new IngenicoGratuityQuickValueSelectionResponse(IngenicoGratuityQuickValueSelection.OPTION_2));
				break;
				
			case "3":
				quickSelectionListener.onGratuityQuickSelectionAvailable(new IngenicoGratuityQuickValueSelectionResponse(IngenicoGratuityQuickValueSelection.OPTION_3));
				break;
				
			case "A":
				quickSelectionListener.onLanguageChangeRequested();
				break;
				
			case "C":
				quickSelectionListener.onGratuityQuickSelectionAvailable(new IngenicoGratuityQuickValueSelectionResponse(IngenicoGratuityQuickValueSelection.CUSTOM));
				break;
				
			default:
				quickSelectionListener.onGratuityQuickSelectionFailure(IngenicoRbaWrapperError.GratuityFlowError.CancelledQuickValueSelectionOnDevice);
				break;
			}
		} else {
			
			// Exit status "8" is reported as a general error; other non-success statuses are
			// converted by IngenicoRbaErrorMapper.
			if ("8".equals(exitStatusId)) {
				quickSelectionListener.onGratuityQuickSelectionFailure(IngenicoRbaWrapperError.GeneralError.GeneralError);
			} else {
				
				final IngenicoRbaWrapperError error = IngenicoRbaErrorMapper.convertShowFormErrorToWrapperError(exitStatus);
				
				quickSelectionListener.onGratuityQuickSelectionFailure(error);
			}
		}
		
	}
	
	/**
	 * The base amount, custom flag and quick values are read here, so setters called after onEnter
	 * do not change the screen already sent.
	 */
	private void sendRequest() {
		
		final IngenicoGratuityQuickValueSelectionRequest request = new IngenicoGratuityQuickValueSelectionRequest(baseAmount, customAmountAllowed);
		if (!quickValues.isEmpty()) {
			request.addQuickValueSelections(quickValues);
		} else {
			request.addQuickValueSelections(GratuityUtil.getQuickValues());
		}
		
		operation.startGratuityQuickValueSelection(request);
	}
	
	/**
	 * Failures from the operation itself go to the same callback as failures reported by the
	 * device.
	 */
	@Override
	public void onGratuityQuickValueSelectionFailure(final IngenicoRbaWrapperError ingenicoRbaWrapperError) {
		quickSelectionListener.onGratuityQuickSelectionFailure(ingenicoRbaWrapperError);
	}

	/**
	 * Forwards the operation's start to the listener as GRATUITY_QUICK_VALUE_ENTRY_STARTED.
	 */
	@Override
	public void onGratuityQuickValueSelectionStarted() {
		quickSelectionListener.onStatusUpdate(IngenicoRbaWrapperStatus.GRATUITY_QUICK_VALUE_ENTRY_STARTED);
	}
}

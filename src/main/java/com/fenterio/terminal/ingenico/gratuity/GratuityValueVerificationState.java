/*
 * Runs the device step that asks the customer to confirm a gratuity amount and reports the answer
 * to a flow listener. The caller sets the base, gratuity and final amounts, then calls start to
 * bind the listener and an operation on the wrapper. Entering the state builds and sends the
 * verification request. Device replies arrive through handleMessage as form-entry messages and
 * become either a yes/no response or a failure. The operation's own failure and started callbacks
 * go straight to the same listener.
 */
package com.fenterio.terminal.ingenico.gratuity;

import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.IngenicoShowFormExitStatus;
import com.fenterio.terminal.ingenico.dto.IngenicoGratuityValueVerificationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoGratuityValueVerificationResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaErrorMapper;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.gratuity.listener.GratuityFlowValueVerificationListener;
import com.fenterio.terminal.ingenico.gratuity.listener.IngenicoGratuityValueVerificationOperationListener;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.alnolix.rba_sdk.MESSAGE_ID;
import com.alnolix.rba_sdk.PARAMETER_ID;

import java.math.BigDecimal;

public class GratuityValueVerificationState extends GratuityState implements IngenicoGratuityValueVerificationOperationListener {

	private GratuityFlowValueVerificationListener listener = null;
	private ECLMoney baseAmount = null;
	private ECLMoney gratuityAmount = null;
	private BigDecimal gratuityPercentage = null;
	private ECLMoney finalAmount = null;
	private IngenicoOperation verificationOperation = null;

	public GratuityValueVerificationState() {
	}
	
	/**
	 * Must run before onEnter, because sending the request and every later callback use the
	 * operation and listener set here. Registering this object as the operation's listener routes
	 * the operation's callbacks to the overrides below.
	 */
	public void start(IngenicoRbaWrapper theWrapper, GratuityFlowValueVerificationListener gratuityFlowValueVerificationListener) {
		this.listener = gratuityFlowValueVerificationListener;
		this.verificationOperation = new IngenicoOperation(theWrapper);
		verificationOperation.setGratuityValueVerificationListener(this);
	}
	
	@Override
	public GratuityFlowState getState() {
		return GratuityFlowState.VERIFY_VALUE;
	}
	
	@Override
	public void onEnter() {
		// The request is built from the amount fields at this moment, so the setters must be
		// called before the state is entered.
		sendVerificationRequest();
	}
	
	public void setBaseAmount(ECLMoney baseAmount) {
		this.baseAmount = baseAmount;
	}
	
	public void setGratuity(ECLMoney gratuityAmount, BigDecimal gratuityPercentage) {
		this.gratuityAmount = gratuityAmount;
		this.gratuityPercentage = gratuityPercentage;
	}
	
	public void setFinalAmount(ECLMoney finalAmount) {
		this.finalAmount = finalAmount;
	}
	
	@Override
	public void handleMessage(MESSAGE_ID messageId) {
		// Only form-entry messages carry the customer's answer; any other message is just logged.
		if (messageId == MESSAGE_ID.M24_FORM_ENTRY) {
			IngenicoShowFormExitStatus exitStatus;
			String isAmountCorrect;
			String exitStatusId;
			
			exitStatusId = RbaOperation.getStringParam(PARAMETER_ID.P24_RES_EXIT_TYPE);
			exitStatus = IngenicoShowFormExitStatus.getExitStatusById(exitStatusId);
	
			if (exitStatus == IngenicoShowFormExitStatus.SUCCESS) {
				// On a successful exit the pressed key decides the outcome: Y gives a confirmed
				// response, N a rejected one, and ESC a failure. Any other key sends nothing to
				// the listener.
				isAmountCorrect = RbaOperation.getStringParam(PARAMETER_ID.P24_RES_KEYID);
				if ("Y".equalsIgnoreCase(isAmountCorrect))
					listener.onGratuityValueVerificationAvailable(new IngenicoGratuityValueVerificationResponse(true));
				else if ("N".equalsIgnoreCase(isAmountCorrect))
					listener.onGratuityValueVerificationAvailable(new IngenicoGratuityValueVerificationResponse(false));
				else if ("\u001b".equalsIgnoreCase(isAmountCorrect)) {
					// an ESC key means the verification was cancelled on the device
					listener.onGratuityValueVerificationFailure(IngenicoRbaWrapperError.AmountVerificationError.CancelledOnDevice);
				}
			} else if (!"8".equals(exitStatusId)) {
					// Other exit statuses are mapped to a wrapper error and reported as a failure,
					// except exit id "8", which produces no callback at all.
					IngenicoRbaWrapperError error = IngenicoRbaErrorMapper.convertShowFormErrorToWrapperError(exitStatus);
					listener.onGratuityValueVerificationFailure(error);
			}
		} else {
			logUnhandledMessage(messageId);
		}
	}
	
	private void sendVerificationRequest() {
		IngenicoGratuityValueVerificationRequest request = 
			new IngenicoGratuityValueVerificationRequest(baseAmount, gratuityAmount, gratuityPercentage, finalAmount);
		verificationOperation.startGratuityValueVerification(request);
	}

	@Override
	public void onGratuityValueVerificationFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
		listener.onGratuityValueVerificationFailure(ingenicoRbaWrapperError);
	}

	@Override
	public void onGratuityValueVerificationStarted() {
		listener.onStatusUpdate(IngenicoRbaWrapperStatus.GRATUITY_VALUE_VERIFICATION_STARTED);
	}
	
}

/*
 * Runs a contactless EMV transaction in which an extra-charge lookup may take place after the
 * terminal has suspended at transaction complete. Three atomic flags link the callbacks.
 * confirmationReceived is set when the EMV response arrives and gates onPaymentResponse.
 * authRequestSent is set once the request reaches the flow, and it decides both the cancel action
 * and whether an error is recoverable. cancelRequested is set by a cancel or an error, and it
 * turns a later auth response into a decline. An auth response with surcharge status DECLINED
 * restores the EMV state, and onSaveRestoreComplete then sends the confirmation built in
 * onEmvResponse. Any other response shows the result on the terminal and completes the EMV
 * transaction.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLAVSField;
import com.fenterio.commerce.datatype.ECLExtraChargeType;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLSurchargeStatus;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;
import com.fenterio.terminal.ingenico.EmvAuthorizationConfirmationResponse;
import com.fenterio.terminal.ingenico.IngenicoEmvStatusResponse;
import com.fenterio.terminal.ingenico.EmvStatusResponse;
import com.fenterio.terminal.ingenico.IngenicoConfirmationResponseCode;
import com.fenterio.terminal.ingenico.IngenicoEmvContactlessTransactionSuspendStep;
import com.fenterio.terminal.ingenico.IngenicoEmvErrorResponseCode;
import com.fenterio.terminal.ingenico.IngenicoEmvFlowSuspendedStatus;
import com.fenterio.terminal.ingenico.IngenicoPredefinedMessageType;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRequestBuilder;
import com.fenterio.terminal.ingenico.IngenicoRestartCardReadReason;
import com.fenterio.terminal.ingenico.IngenicoSaveRestoreStateCommandType;
import com.fenterio.terminal.ingenico.IngenicoSetEmvTagDataCommandType;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationConfirmation;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoExtraChargeLookupOutcome;
import com.fenterio.terminal.ingenico.dto.IngenicoShowPredefinedMessageRequest;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoExtraChargeConfirmationOperationListener;
import com.fenterio.terminal.ingenico.transaction.listener.IngenicoDefaultTransactionFlowListener;
import com.fenterio.terminal.ingenico.util.IngenicoTlvData;

import java.util.concurrent.atomic.AtomicBoolean;

class EmvContactlessUppProcessor extends ExtraChargeLookupProcessor {

	/**
	 * Set only in onEmvResponse. Until then, onPaymentResponse ignores every status.
	 */
	private final AtomicBoolean confirmationReceived = new AtomicBoolean(false);
	
	/**
	 * Set by determineCancelAction, when it waits for a response, and by isErrorRecoverable.
	 * onEmvAuthorizationResponse reads it to force a decline.
	 */
	private final AtomicBoolean cancelRequested = new AtomicBoolean(false);

	/**
	 * Set after the request is handed to the flow, in onLookupFailed or prepareEmvAuthorization.
	 */
	private final AtomicBoolean authRequestSent = new AtomicBoolean(false);

	/**
	 * Built from the wrapper in onEmvResponse and passed to the listener and the flow by
	 * sendAuthorizationConfirmation.
	 */
	private IngenicoEmvAuthorizationConfirmation authorizationConfirmation;
	
	private final IngenicoEmvAuthorizationRequest emvAuthorizationRequest;
	
	private final IngenicoOperation transactionOperation;

	EmvContactlessUppProcessor(
			 DefaultTransactionFlow transactionFlow,
			 IngenicoDefaultTransactionFlowListener transactionFlowListener,
			 IngenicoRbaWrapper theWrapper,
			 IngenicoEmvAuthorizationRequest emvAuthorizationRequest,
			ECLExtraChargeType extraChargeLookupType
			) {
		super(transactionFlow, transactionFlowListener, theWrapper, extraChargeLookupType);

		this.emvAuthorizationRequest = emvAuthorizationRequest;
		
		transactionOperation = new IngenicoOperation(theWrapper);
	}

	@Override
	protected ExtraChargeLookupState createLookupState() {
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactlessUppProcessor::createExtraChargeLookupRequestTransactionState");

		// Unlike the contact processor, this class builds the lookup state itself and makes it the
		// flow's current state before returning it.
		ExtraChargeLookupState retVal = new ExtraChargeLookupState(extraChargeType);
		transactionFlow.setCurrentState(retVal);
		return retVal;
	}

	@Override
	protected ExtraChargeConfirmationState createConfirmationState(
			TransactionState initiatingState,
			IngenicoExtraChargeLookupOutcome extraChargeLookupOutcome,
			ECLMoney transactionBaseAmount,
			IngenicoRbaWrapper theWrapper,
			IngenicoExtraChargeConfirmationOperationListener extraChargeConfirmationOperationListener) {

		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactlessUppProcessor::createExtraChargeConfirmationTransactionState");

		return new SurchargeConfirmationEmvContactlessUppState(
				initiatingState,
				extraChargeLookupOutcome,
				transactionBaseAmount,
				theWrapper,
				extraChargeConfirmationOperationListener,
				ECLAVSField.CARDHOLDER_ZIP);
	}

	@Override
	DefaultTransactionFlow.CancelAction determineCancelAction(boolean cancelWithoutWaitingForResponse) {
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactlessUppProcessor::doWhatWithCancel");

		// When the caller won't wait for a response, null is returned and cancelRequested stays
		// unset.
		if (cancelWithoutWaitingForResponse) {
			ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactlessUppProcessor::doWhatWithCancel returns " + null);
			return null;
		}

		// authRequestSent is read before the cancel flag is set. If the request has already been
		// sent, the result is unableToCancel; otherwise it is cancelTransaction.
		boolean authRequestSentLocal = authRequestSent.get();
		
		cancelRequested.set(true);
		
		DefaultTransactionFlow.CancelAction retVal = authRequestSentLocal 
				? DefaultTransactionFlow.CancelAction.unableToCancel
						: DefaultTransactionFlow.CancelAction.cancelTransaction;
		
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactlessUppProcessor::doWhatWithCancel returns " + retVal);
		return retVal;
	}

	@Override
	boolean isErrorRecoverable(IngenicoRbaWrapperError error) {
		// The result is true only after the auth request has been sent; in that case a decline is
		// shown and the EMV flow resumes without the built-in screen. cancelRequested is set in
		// both cases.
		boolean retVal = authRequestSent.get();
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactlessUppProcessor::endTransactionWithError returns " + retVal);
		
		cancelRequested.set(true);
		
		if (retVal) {
			IngenicoShowPredefinedMessageRequest request = new IngenicoShowPredefinedMessageRequest();
			request.setPredefinedMessageType(IngenicoPredefinedMessageType.TXN_DECLINED);
			IngenicoOperation.showPredefinedMessage(wrapper, request, null);
			
			transactionFlow.sendSetEmvTagData(IngenicoSetEmvTagDataCommandType.RESUME_AND_SKIP_BUILTIN_SCREEN);
		}
		
		return retVal;
	}

	@Override
	boolean onEmvResponse(EmvAuthorizationConfirmationResponse response) {
		IngenicoRequestBuilder authorizationRequestFactory = new IngenicoRequestBuilder();
		// The confirmation is built from the wrapper's current data through the request builder,
		// then the flag is set so payment status updates are acted on.
		this.authorizationConfirmation = authorizationRequestFactory.buildEmvAuthorizationConfirmation(wrapper);
		
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactlessUppProcessor::handleEmvAuthorizationConfirmation");
		confirmationReceived.set(true);
		return true;
	}
	
	@Override
	boolean onPaymentResponse(EmvStatusResponse response) {
		
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactlessUppProcessor::handleEmvStatus");
		
		// Every path returns true. The method acts only when a confirmation was received, the
		// response is present, and the EMV flow is suspended at the contactless
		// transaction-complete step.
		if (!confirmationReceived.get()) {
			return true;
		}
		
		if (response == null) {
			return true;
		}
		
		IngenicoEmvStatusResponse emvStatus = response.getEmvStatus();

		if (emvStatus.getFlowSuspendedStatus() != IngenicoEmvFlowSuspendedStatus.SUSPENDED) {
			return true;
		}
		
		if (emvStatus.getContactlessTransactionSuspendStep() != IngenicoEmvContactlessTransactionSuspendStep.TRANSACTION_COMPLETE) {
			return true;
		}
		
		// The flow decides the type again at this point. For example, CREDIT_SURCHARGE starts the
		// lookup, while any type outside the three listed cases goes straight to authorization.
		extraChargeType = transactionFlow.determineExtraChargeType();
		switch(extraChargeType) {
		case CREDIT_SURCHARGE:
		case SERVICE_FEE_P:
		case SERVICE_FEE_A:
			startExtraChargeLookup();
			break;
		default:
			prepareEmvAuthorization();
			break;
		}
		
		return true;
	}

	@Override
	boolean onEmvAuthorizationResponse(IngenicoEmvAuthorizationResponse emvAuthorizationResponse) {
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactlessUppProcessor::handleEmvAuthResponse");
		
		boolean cancelTransactionLocal = cancelRequested.get(); 
		
		// A cancel request overrides the result: an approved response with cancelRequested set
		// counts as not approved.
		boolean approved = ECLTransactionAuthorizationResult.isApproved(emvAuthorizationResponse.getTransactionAuthorizationResult())
				&& !cancelTransactionLocal;
		
		// An approved response with a DECLINED surcharge restores the saved EMV state, and
		// onSaveRestoreComplete then sends the confirmation. Every other case is finished here.
		if (approved && emvAuthorizationResponse.getSurchargeStatus() == ECLSurchargeStatus.DECLINED) {
			saveAndRestoreEmvState(IngenicoSaveRestoreStateCommandType.RESTORE);
		} else {

			IngenicoShowPredefinedMessageRequest request = new IngenicoShowPredefinedMessageRequest();
			request.setPredefinedMessageType(
					approved
					? IngenicoPredefinedMessageType.TXN_APPROVED
					: IngenicoPredefinedMessageType.TXN_DECLINED);
			IngenicoOperation.showPredefinedMessage(wrapper, request, null);
			
			// The approved or declined message is shown, then the EMV flow resumes without its
			// built-in screen.
			transactionFlow.sendSetEmvTagData(IngenicoSetEmvTagDataCommandType.RESUME_AND_SKIP_BUILTIN_SCREEN);
			
			if (cancelTransactionLocal) {
				// On cancel, the listener gets a DECLINED confirmation with TRANSACTION_CANCELLED
				// and empty TLV data instead of the one built in onEmvResponse.
				IngenicoEmvAuthorizationConfirmation authorizationConfirmation = new IngenicoEmvAuthorizationConfirmation(
						transactionFlow.getTransactionType().getEmvTransactionType(),
						IngenicoConfirmationResponseCode.DECLINED,
						IngenicoEmvErrorResponseCode.TRANSACTION_CANCELLED,
						new IngenicoTlvData());
				// The listener is checked for null only here; sendAuthorizationConfirmation calls
				// it without a check.
				if (null != transactionFlowListener) {
					ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactlessUppProcessor::handleEmvAuthResponse - reversing");
					transactionFlowListener.onEmvAuthConfirmationDataAvailable(authorizationConfirmation);
				}
			}
			
			// approved is already false when a cancel was requested, so a cancel always ends the
			// EMV transaction without the confirmation.
			if (approved) {
				sendAuthorizationConfirmation();
			} else {
				transactionFlow.beginEmvTransactionCompleted();
			}
		}
		
		return true;
	}
	@Override
	protected void onLookupAllowed() {
		// nothing to do
	}
	@Override
	protected void onLookupFailed() {
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactlessUppProcessor::processExtraChargeLookupOutcomeChargeNotAllowed");

		// The request goes to the flow first, then authRequestSent is set, so a cancel from then
		// on returns unableToCancel.
		transactionFlow.processEmvAuthRequest(emvAuthorizationRequest);		
		authRequestSent.set(true);
	}
	@Override
	protected void processConfirmedExtraCharge(
			TransactionState initiatingState,
			IngenicoExtraChargeLookupOutcome extraChargeLookupOutcome,
			IngenicoRbaWrapper theWrapper) {
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactlessUppProcessor::processExtraChargeConfirmationAccepted");

		// An accepted charge shows the authorizing message before the request is sent, unlike the
		// failed-lookup path.
		prepareEmvAuthorization();
	}
	@Override
	protected void onChangeCardRequested() {
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactlessUppProcessor::processSurchargeConfirmationChangeCard");
		restartCardRead();
	}

	@Override
	protected boolean handleRestartCardRead(IngenicoRestartCardReadReason reason) {
		// The EMV flow resumes without the built-in screen, then EMV is reset without a
		// transaction. Every reason, null included, is reported as handled.
		transactionFlow.sendSetEmvTagData(IngenicoSetEmvTagDataCommandType.RESUME_AND_SKIP_BUILTIN_SCREEN);
		transactionFlow.resetEmvWithoutTransaction();
		return true;
	}
	@Override
	void onSaveRestoreComplete() {
		// Reached after the RESTORE started in onEmvAuthorizationResponse; sends the confirmation
		// built in onEmvResponse.
		sendAuthorizationConfirmation();
	}
	@Override
	protected void onLookupUnavailable() {
		// nothing to do
	}
	@Override
	protected void onLookupStateCreated() {
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactlessUppProcessor::initializeExtraChargeLookupRequestTransactionState");
		
		// The KSN and the encrypted track for the lookup come from the authorization request's TLV
		// data.
		lookupState.configure(
				lookupRequestListener, 
				emvAuthorizationRequest.getTlvData().getEncryptionKsn(), 
				emvAuthorizationRequest.getTlvData().getTrackAllEncrypted(), 
				extraChargeType);
	}
	@Override
	protected void resumeExtraChargeLookup() {
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactlessUppProcessor::process");

		// An approved authorization response with tag 8A set to "00" is built here and sent to the
		// terminal through the operation; it does not come from a host.
		IngenicoEmvAuthorizationResponse fakeApprovedAuthResponse = new IngenicoEmvAuthorizationResponse(ECLTransactionAuthorizationResult.APPROVED);
		fakeApprovedAuthResponse.putEmvTagValue("8A", "00");
		
		transactionOperation.sendEmvAuthResponse(fakeApprovedAuthResponse);
	}

	/**
	 * Order: the listener first, then the flow takes the CVM from it, then the EMV transaction is
	 * finished.
	 * authorizationConfirmation is the one built in onEmvResponse.
	 */
	private void sendAuthorizationConfirmation() {
		// Order: the listener first, then the flow takes the CVM from the confirmation, then the
		// EMV transaction is finished.
		transactionFlowListener.onEmvAuthConfirmationDataAvailable(authorizationConfirmation);
		transactionFlow.applyCvmFromConfirmation(authorizationConfirmation);
		transactionFlow.beginEmvTransactionCompleted();
	}

	/**
	 * Shared by the confirmed-charge path and the no-lookup branch of onPaymentResponse: the
	 * authorizing message, then the request, then the flag.
	 */
	private void prepareEmvAuthorization() {
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactlessUppProcessor::prepareEmvAuthorization - send authorizing message to card reader");
		
		showPredefinedMessage(IngenicoPredefinedMessageType.AUTHORIZING);
		transactionFlow.processEmvAuthRequest(emvAuthorizationRequest);
		authRequestSent.set(true);
	}
}

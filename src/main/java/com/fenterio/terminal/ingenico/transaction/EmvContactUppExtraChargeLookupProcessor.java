/*
 * Runs the extra-charge lookup (surcharge or service fee) inside a contact EMV transaction by
 * pausing and resuming the terminal's EMV flow around it. Before the lookup starts, and again when
 * it is allowed, the EMV state is saved and a wait message is shown. When an outcome arrives the
 * state is restored. A failed or unavailable lookup, or an accepted charge, resumes the built-in
 * screen, makes EmvAuthRequestState current and hands the stored authorization request to the
 * flow. Readiness checks read the inherited emvAuthorizationResponse together with the
 * emvAuthorizationConfirmation field kept here.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLAVSField;
import com.fenterio.commerce.datatype.ECLExtraChargeType;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLSurchargeStatus;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;
import com.fenterio.terminal.ingenico.IngenicoEmvTransactionStep;
import com.fenterio.terminal.ingenico.IngenicoPredefinedMessageType;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRestartCardReadReason;
import com.fenterio.terminal.ingenico.IngenicoSaveRestoreStateCommandType;
import com.fenterio.terminal.ingenico.IngenicoSetEmvTagDataCommandType;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationConfirmation;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoExtraChargeLookupOutcome;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoExtraChargeConfirmationOperationListener;
import com.fenterio.terminal.ingenico.transaction.listener.IngenicoDefaultTransactionFlowListener;
import com.fenterio.terminal.ingenico.util.IngenicoTlvData;

class EmvContactUppExtraChargeLookupProcessor extends ExtraChargeLookupProcessor {

	/**
	 * Transaction-preparation TLV data; onLookupStateCreated takes the encryption KSN and the
	 * encrypted track data for the lookup from it.
	 */
	private final IngenicoTlvData tlvData;
	/**
	 * Request sent on by onLookupFailed and processConfirmedExtraCharge; the contactless subclass
	 * passes null here.
	 */
	protected final IngenicoEmvAuthorizationRequest emvAuthorizationRequest;
	protected final IngenicoOperation operation;

	EmvContactUppExtraChargeLookupProcessor(
			DefaultTransactionFlow transactionFlow,
			IngenicoDefaultTransactionFlowListener transactionFlowListener,
			IngenicoTlvData transactionPreparationTlvData,
			IngenicoRbaWrapper theWrapper,
			IngenicoEmvAuthorizationRequest emvAuthorizationRequest,
			ECLExtraChargeType extraChargeLookupType) {
		super(transactionFlow, transactionFlowListener, theWrapper, extraChargeLookupType);

		tlvData = transactionPreparationTlvData;

		this.emvAuthorizationRequest = emvAuthorizationRequest;

		operation = new IngenicoOperation(theWrapper);
	}
	@Override
	protected ExtraChargeLookupState createLookupState() {
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactUppExtraChargeLookupProcessor::createExtraChargeLookupRequestTransactionState");

		// The flow builds the lookup state for the current extra-charge type, so the flow decides
		// which state object is used.
		return transactionFlow.createExtraChargeLookupState(extraChargeType);
	}
	@Override
	protected ExtraChargeConfirmationState createConfirmationState(
			TransactionState initiatingState,
			IngenicoExtraChargeLookupOutcome extraChargeLookupOutcome,
			ECLMoney transactionBaseAmount,
			IngenicoRbaWrapper theWrapper,
			IngenicoExtraChargeConfirmationOperationListener extraChargeConfirmationOperationListener) {
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactUppExtraChargeLookupProcessor::createExtraChargeConfirmationTransactionState");

		// The confirmation state is built with the cardholder ZIP as its AVS field.
		return new ExtraChargeConfirmationState(
				initiatingState,
				extraChargeLookupOutcome,
				transactionBaseAmount,
				theWrapper,
				extraChargeConfirmationOperationListener,
				ECLAVSField.CARDHOLDER_ZIP);
	}

	@Override
	protected void onLookupFailed() {
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactUppExtraChargeLookupProcessor::processExtraChargeLookupOutcomeChargeNotAllowed");

		// The EMV flow is resumed first; the auth-request state is made current before the request
		// is processed, so the flow handles the request in that state.
		transactionFlow.sendSetEmvTagData(IngenicoSetEmvTagDataCommandType.RESUME_AND_RUN_BUILTIN_SCREEN);
		transactionFlow.setCurrentState(new EmvAuthRequestState());
		transactionFlow.processEmvAuthRequest(emvAuthorizationRequest);
	}

	@Override
	protected void processConfirmedExtraCharge(
			TransactionState initiatingState,
			IngenicoExtraChargeLookupOutcome extraChargeLookupOutcome,
			IngenicoRbaWrapper theWrapper) {
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactUppExtraChargeLookupProcessor::processExtraChargeConfirmationAccepted");

		// The authorizing message is shown, then the EMV state saved before the lookup is
		// restored, and only then is the EMV flow resumed.
		showPredefinedMessage(IngenicoPredefinedMessageType.AUTHORIZING);

		startSaveRestoreEmvState(IngenicoSaveRestoreStateCommandType.RESTORE);

		transactionFlow.sendSetEmvTagData(IngenicoSetEmvTagDataCommandType.RESUME_AND_RUN_BUILTIN_SCREEN);
		
		transactionFlow.setCurrentState(new EmvAuthRequestState());
		transactionFlow.processEmvAuthRequest(emvAuthorizationRequest);
		
	}

 	@Override
	protected void onChangeCardRequested() {
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactUppExtraChargeLookupProcessor::processSurchargeConfirmationChangeCard");

			// The reason passed on is decided by the inherited restartCardRead, which then reaches
			// handleRestartCardRead below.
			restartCardRead();
		
	}

	@Override
	protected boolean handleRestartCardRead(IngenicoRestartCardReadReason reason) {
		
			// A null reason restores the saved EMV state and cancels the EMV transaction, and the
			// restart counts as handled. Any non-null reason returns false without sending
			// anything.
			if (null == reason) {
				startSaveRestoreEmvState(IngenicoSaveRestoreStateCommandType.RESTORE);
				transactionFlow.sendSetEmvTagData(IngenicoSetEmvTagDataCommandType.CANCEL_TRANSACTION);
				return true;
			}
			return false;
	}


	/**
	 * Written by onEmvAuthorizationConfirmation, including the contactless subclass's override. It
	 * is read by isExtraChargeConfirmationReady, where null means not ready.
	 */
	IngenicoEmvAuthorizationConfirmation emvAuthorizationConfirmation;


	@Override
	boolean onEmvAuthorizationConfirmation(IngenicoEmvAuthorizationConfirmation emvAuthorizationConfirmation) {
		this.emvAuthorizationConfirmation = emvAuthorizationConfirmation;
		return true;
	}

	@Override
	boolean onEmvTransactionStep(IngenicoEmvTransactionStep transactionStep) {

		// Only the TRANSACTION_COMPLETE step can trigger the restore; every other step returns
		// false at once.
		if (IngenicoEmvTransactionStep.TRANSACTION_COMPLETE != transactionStep) {
			return false;
		}

		if (!isExtraChargeConfirmationReady(true)) {
			return false;
		}

		// The EMV state is restored only when the authorization was approved, the surcharge was
		// declined and the confirmation is approved.
		saveAndRestoreEmvState(IngenicoSaveRestoreStateCommandType.RESTORE);

		return true;
	}
	/**
	 * Checks run in order, and the first one that fails returns false. For example, an approved
	 * response with surcharge status DECLINED and a null confirmation gives true when the flag is
	 * false, but false when the flag is true. Any surcharge status other than DECLINED gives
	 * false.
	 */
	boolean isExtraChargeConfirmationReady(boolean checkEmvAuthorizationConfirmation) {

		if (null == emvAuthorizationResponse) {
			return false;
		}

		// to activate the lookup, the transaction result must be positive

		if (!ECLTransactionAuthorizationResult.isApproved(emvAuthorizationResponse.getTransactionAuthorizationResult())) {
			return false;
		}

		if (ECLSurchargeStatus.DECLINED != emvAuthorizationResponse.getSurchargeStatus()) {
			return false;
		}

		if (!checkEmvAuthorizationConfirmation) {
			return true;
		}

		if (null == emvAuthorizationConfirmation) {
			return false;
		}

		// With a confirmation present, the result is whatever the flow's confirmation-approval
		// test returns.
		return DefaultTransactionFlow.isConfirmationApproved(emvAuthorizationConfirmation);
	}

	@Override
	boolean isErrorRecoverable(IngenicoRbaWrapperError error) {
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactUppExtraChargeLookupProcessor::endTransactionWithError");
		
		// Restoring the state and cancelling the EMV transaction come before endWithFailure. The
		// method returns true on every call.
		startSaveRestoreEmvState(IngenicoSaveRestoreStateCommandType.RESTORE);
		
		transactionFlow.sendSetEmvTagData(IngenicoSetEmvTagDataCommandType.CANCEL_TRANSACTION);
		
		transactionFlow.endWithFailure(error, true);
		
		
		return true;
	}
	@Override
	void onSaveRestoreComplete() {
		// Whatever save or restore finished, completion moves the flow to its next state.
		transactionFlow.gotoNextState();
	}
	@Override
	protected void onOutcomeReceived() {
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactUppExtraChargeLookupProcessor::uponReceiveExtraChargeLookupResult");

		// ask for unsaving EMV state
		startSaveRestoreEmvState(IngenicoSaveRestoreStateCommandType.RESTORE);

	}
	@Override
	protected void onLookupStateCreated() {
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactUppExtraChargeLookupProcessor::initializeExtraChargeLookupRequestTransactionState");

		// The lookup is keyed by the KSN and encrypted track from the preparation TLV data, and
		// not by the authorization request.
		lookupState.configure(
				lookupRequestListener, 
				tlvData.getEncryptionKsn(), 
				tlvData.getTrackAllEncrypted(), 
				extraChargeType);
	}
	@Override
	protected void onLookupUnavailable() {
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactUppExtraChargeLookupProcessor::processExtraChargeLookupNeedWhenNoTransactionStateCanHandle");

		// An unavailable lookup follows the same path as a failed one, so the stored request is
		// still sent.
		onLookupFailed();
	}
	@Override
	protected void onLookupAllowed() {
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactUppExtraChargeLookupProcessor::uponSendExtraChargeConfirmationFormToCardReader");

		// Same steps as onBeforeStart: the EMV state is saved before the wait message, so it can
		// be restored when the outcome arrives.
		startSaveRestoreEmvState(IngenicoSaveRestoreStateCommandType.SAVE);

		// waiting
		showPredefinedMessage(IngenicoPredefinedMessageType.WAIT_PLEASE);
	}
	@Override
	protected void onBeforeStart() {
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactUppExtraChargeLookupProcessor::uponStartExtraChargeLookup");

		startSaveRestoreEmvState(IngenicoSaveRestoreStateCommandType.SAVE);

		// waiting
		showPredefinedMessage(IngenicoPredefinedMessageType.WAIT_PLEASE);
	}
}

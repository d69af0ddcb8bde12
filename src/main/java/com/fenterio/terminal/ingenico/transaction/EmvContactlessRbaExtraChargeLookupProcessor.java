/*
 * Runs the extra-charge lookup for a contactless transaction. It reuses the contact parent's state
 * saving, lookup setup and readiness check, but never sends a stored authorization request. After
 * a failed lookup or an accepted charge, it only resumes the terminal's EMV flow. When the
 * terminal later asks for authorization, onEmvRequest makes a new EmvAuthRequestState current with
 * a listener that passes the request data, failures, status updates and completion back to the
 * flow. A change-card request restores the EMV state and cancels, and a ready confirmation clears
 * the saved state.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLExtraChargeType;
import com.fenterio.terminal.ingenico.EmvAuthorizationRequestResponse;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.IngenicoSaveRestoreStateCommandType;
import com.fenterio.terminal.ingenico.IngenicoSetEmvTagDataCommandType;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationConfirmation;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoExtraChargeLookupOutcome;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.transaction.listener.IngenicoDefaultTransactionFlowListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowEmvAuthRequestListener;
import com.fenterio.terminal.ingenico.util.IngenicoTlvData;

class EmvContactlessRbaExtraChargeLookupProcessor extends EmvContactUppExtraChargeLookupProcessor {

	EmvContactlessRbaExtraChargeLookupProcessor(
			DefaultTransactionFlow transactionFlow,
			IngenicoDefaultTransactionFlowListener transactionFlowListener,
			IngenicoTlvData transactionPreparationTlvData,
			IngenicoRbaWrapper theWrapper,
			ECLExtraChargeType extraChargeLookupType) {
		// A null request is passed, so onLookupFailed and processConfirmedExtraCharge are
		// overridden here and never call processEmvAuthRequest.
		super(
				transactionFlow,
				transactionFlowListener,
				transactionPreparationTlvData,
				theWrapper,
				null,
				extraChargeLookupType);
	}

	/**
	 * Intentionally empty: unlike the contact parent, the request is not sent on as if no charge
	 * were allowed.
	 */
	@Override
	protected void onLookupUnavailable() {
	}

	/**
	 * The flow's state is left unchanged here; only the EMV flow is resumed.
	 */
	@Override
	protected void onLookupFailed() {
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactlessRbaExtraChargeLookupProcessor::processExtraChargeLookupOutcomeChargeNotAllowed");

		transactionFlow.sendSetEmvTagData(IngenicoSetEmvTagDataCommandType.RESUME_AND_RUN_BUILTIN_SCREEN);
	}

	@Override
	protected void processConfirmedExtraCharge(
			TransactionState initiatingState,
			IngenicoExtraChargeLookupOutcome extraChargeLookupOutcome,
			IngenicoRbaWrapper theWrapper) {
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactlessRbaExtraChargeLookupProcessor::processExtraChargeConfirmationAccepted");

		// The saved EMV state is restored before the EMV flow is resumed; the auth request arrives
		// later through onEmvRequest.
		startSaveRestoreEmvState(IngenicoSaveRestoreStateCommandType.RESTORE);

		transactionFlow.sendSetEmvTagData(IngenicoSetEmvTagDataCommandType.RESUME_AND_RUN_BUILTIN_SCREEN);
	}

	@Override
	protected void onChangeCardRequested() {
		ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactlessRbaExtraChargeLookupProcessor::processSurchargeConfirmationChangeCard");

		// ask for unsaving
		startSaveRestoreEmvState(IngenicoSaveRestoreStateCommandType.RESTORE);

		// Unlike the parent, no card read is restarted; the EMV transaction is cancelled after the
		// restore.
		transactionFlow.sendSetEmvTagData(IngenicoSetEmvTagDataCommandType.CANCEL_TRANSACTION);
	}

	@Override
	boolean onEmvAuthorizationConfirmation(IngenicoEmvAuthorizationConfirmation emvAuthorizationConfirmation) {
		// The confirmation is stored before the check, but the check is called with false, so only
		// the approved response and the DECLINED surcharge status decide readiness.
		this.emvAuthorizationConfirmation = emvAuthorizationConfirmation;

		if (!isExtraChargeConfirmationReady(false)) {
			return false;
		}

		// When ready, the saved EMV state is cleared here, where the parent would restore it.
		saveAndRestoreEmvState(IngenicoSaveRestoreStateCommandType.CLEAR);

		return true;
	}
	
	@Override
	boolean onEmvRequest(EmvAuthorizationRequestResponse request) {
		
		// The listener passes each callback on to the flow: request data to processEmvAuthRequest,
		// failure to endWithFailure without the true flag the parent uses, status to
		// sendStatusUpdate, and completion to gotoNextState.
		TransactionFlowEmvAuthRequestListener authRequestListener = new TransactionFlowEmvAuthRequestListener() {

			@Override
			public void onEmvAuthRequestDataAvailable(
					IngenicoEmvAuthorizationRequest emvAuthorizationRequest) {
				ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactlessRbaExtraChargeLookupProcessor::handleEmvAuthorizationRequest: - onEmvAuthRequestDataAvailable");
				transactionFlow.processEmvAuthRequest(emvAuthorizationRequest);
			}

			@Override
			public void onEmvAuthRequestFailure(
					IngenicoRbaWrapperError ingenicoRbaWrapperError) {
				ExtraChargeLookupProcessor.commerceLogger.debug("[INGENICO] - EmvContactlessRbaExtraChargeLookupProcessor::handleEmvAuthorizationRequest - onEmvAuthRequestFailure -> " + ingenicoRbaWrapperError);
				transactionFlow.endWithFailure(ingenicoRbaWrapperError, false);
			}

			@Override
			public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
				transactionFlow.sendStatusUpdate(statusUpdate);
			}

			@Override
			public void onStateFinished() {
				transactionFlow.gotoNextState();
			}

		};
		
		// The flow's pending flag is cleared before the new state is made current and started.
		transactionFlow.authRequestPending = false;
		
		EmvAuthRequestState emvAuthRequestTransactionState = new EmvAuthRequestState();
		
		transactionFlow.setCurrentState(emvAuthRequestTransactionState);
		
		// The state is first started with the wrapper, listener and transaction type, then with
		// the no-argument start.
		emvAuthRequestTransactionState.start(wrapper, authRequestListener, transactionFlow.getTransactionType());
		emvAuthRequestTransactionState.start();
		
		return true;
	}
	
}

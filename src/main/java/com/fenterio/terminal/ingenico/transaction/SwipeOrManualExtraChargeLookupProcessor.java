/*
 * Specializes the extra-charge lookup for swiped or manually entered cards. The lookup is keyed by
 * the encrypted track data and key serial number from the pending authorization request. The hooks
 * create the lookup state and register it with the flow, and build a confirmation state fixed to
 * the cardholder ZIP. A failed lookup or an accepted charge both complete the authorization; a
 * change-card request restarts card reading. Completing shows the authorizing prompt, hands the
 * request to the flow listener and advances the flow.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLAVSField;
import com.fenterio.commerce.datatype.ECLExtraChargeInfo;
import com.fenterio.commerce.datatype.ECLExtraChargeType;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.terminal.ingenico.IngenicoCardSource;
import com.fenterio.terminal.ingenico.IngenicoPredefinedMessageType;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRestartCardReadReason;
import com.fenterio.terminal.ingenico.dto.IngenicoExtraChargeLookupOutcome;
import com.fenterio.terminal.ingenico.dto.IngenicoTransactionFlowAuthorizationRequest;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoExtraChargeConfirmationOperationListener;
import com.fenterio.terminal.ingenico.transaction.listener.IngenicoDefaultTransactionFlowListener;

class SwipeOrManualExtraChargeLookupProcessor extends ExtraChargeLookupProcessor {

    /**
     * Passed to the flow listener on completion. An accepted extra charge is written into it
     * first.
     */
    private final IngenicoTransactionFlowAuthorizationRequest authorizationRequest;
    private final IngenicoCardSource cardSource;

    SwipeOrManualExtraChargeLookupProcessor(
        final DefaultTransactionFlow transactionFlow,
        final IngenicoDefaultTransactionFlowListener transactionFlowListener,
        final IngenicoRbaWrapper theWrapper,
        final IngenicoTransactionFlowAuthorizationRequest authorizationRequest,
        final IngenicoCardSource cardSource,
        final ECLExtraChargeType extraChargeType
    ) {
        super(transactionFlow, transactionFlowListener, theWrapper, extraChargeType);
        this.authorizationRequest = authorizationRequest;
        this.cardSource = cardSource;
    }

    @Override
    protected ExtraChargeLookupState createLookupState() {
        commerceLogger.debug("[INGENICO] - SwipeOrManualExtraChargeLookupProcessor::createExtraChargeLookupRequestTransactionState");

        final ExtraChargeLookupState retVal = new ExtraChargeLookupState(extraChargeType);
        // Registers the new state on the flow as well as returning it to the caller.
        transactionFlow.setExtraChargeLookupState(retVal);
        return retVal;
    }

    @Override
    protected ExtraChargeConfirmationState createConfirmationState(
            final TransactionState initiatingState,
            final IngenicoExtraChargeLookupOutcome binLookupOutcome,
            final ECLMoney transactionBaseAmount,
            final IngenicoRbaWrapper theWrapper,
            final IngenicoExtraChargeConfirmationOperationListener extraChargeConfirmationOperationListener
    ) {
        commerceLogger.debug("[INGENICO] - SwipeOrManualExtraChargeLookupProcessor::createExtraChargeConfirmationTransactionState");
        // Unlike the other arguments, which are passed through, the AVS field is fixed here to the
        // cardholder ZIP.
        return new ExtraChargeConfirmationState(initiatingState, binLookupOutcome, transactionBaseAmount, theWrapper, extraChargeConfirmationOperationListener, ECLAVSField.CARDHOLDER_ZIP);
    }

    @Override
    protected void onLookupStateCreated() {
        commerceLogger.debug("[INGENICO] - SwipeOrManualExtraChargeLookupProcessor::initializeExtraChargeLookupRequestTransactionState");
        // Reads card data from the authorization request, so that request must already carry card
        // data with the encryption KSN and encrypted tracks.
        lookupState.configure(
            lookupRequestListener,
            authorizationRequest.getCardData().getEncryptionKsn(),
            authorizationRequest.getCardData().getTrackAllEncrypted(),
            extraChargeType);
    }

    @Override
    protected void onLookupUnavailable() {
    }

    @Override
    protected void onLookupFailed() {
        commerceLogger.debug("[INGENICO] - SwipeOrManualExtraChargeLookupProcessor::processExtraChargeLookupOutcomeChargeNotAllowed");
        // A failed lookup does not stop the transaction. Authorization proceeds with no extra
        // charge attached.
        completeAuthorization();
    }

    @Override
    protected void processConfirmedExtraCharge(
            final TransactionState initiatingState,
            final IngenicoExtraChargeLookupOutcome extraChargeLookupOutcome,
            final IngenicoRbaWrapper theWrapper
    ) {
        commerceLogger.debug("[INGENICO] - SwipeOrManualExtraChargeLookupProcessor::processExtraChargeConfirmationAccepted");
        // Copies the lookup type, amount and AVS ZIP from the outcome into the request before it
        // is passed on.
        authorizationRequest.setExtraChargeInfo(new ECLExtraChargeInfo(
            extraChargeLookupOutcome.extraChargeLookupType,
            extraChargeLookupOutcome.extraChargeAmount,
            extraChargeLookupOutcome.getAvsZip()
        ));
        completeAuthorization();
    }

    @Override
    protected void onChangeCardRequested() {
        commerceLogger.debug("[INGENICO] - SwipeOrManualExtraChargeLookupProcessor::processSurchargeConfirmationChangeCard");
        restartCardRead();
    }

    @Override
    protected boolean handleRestartCardRead(final IngenicoRestartCardReadReason reason) {
        // Only a restart with no reason is handled here, by resetting modes and starting a new
        // read. Any given reason returns false, leaving it unhandled by this processor.
        if (reason == null) {
            transactionFlow.resetCardReaderModes();
            transactionFlow.startCardRead(null);
            return true;
        }
        return false;
    }

    @Override
    protected void onLookupAllowed() {
    }

    @Override
    protected void onBeforeStart() {
        commerceLogger.debug("[INGENICO] - SwipeOrManualExtraChargeLookupProcessor::uponStartExtraChargeLookup");
        showPredefinedMessage(IngenicoPredefinedMessageType.AUTHORIZING);
    }

    /**
     * The request is handed to the listener before gotoNextState, so the listener has it before
     * the flow moves on.
     */
    private void completeAuthorization() {
        showPredefinedMessage(IngenicoPredefinedMessageType.AUTHORIZING);
        transactionFlowListener.onAuthRequestDataAvailable(authorizationRequest);
        transactionFlow.gotoNextState();
    }


}

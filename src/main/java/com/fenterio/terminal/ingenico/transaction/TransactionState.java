/*
 * Supplies defaults for every transaction state. Subclasses must name their state type and
 * implement start. They may override the callbacks for RBA messages, extension responses, card
 * reads, manual entry, EMV authorization responses and errors. Callbacks that are not overridden
 * either log the unhandled event at debug level or do nothing. The capability flags default to
 * false, except isRetryable and isConfirmationRequired, which default to true.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.ingenico.CardReadResponse;
import com.fenterio.terminal.ingenico.CardStatusResponse;
import com.fenterio.terminal.ingenico.IngenicoConfigurationHelper;
import com.fenterio.terminal.ingenico.ManualCardEntryResponse;
import com.fenterio.terminal.ingenico.Response;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoExtResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.alnolix.rba_sdk.MESSAGE_ID;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This represents a single state of an ingenico transaction.
 */
public abstract class TransactionState {

    /**
     * Created with getClass(), so log lines carry the concrete subclass name rather than
     * TransactionState.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);

    /**
     * Obtained from IngenicoConfigurationHelper.getInstance() when each state is constructed.
     */
    private final IngenicoConfigurationHelper configurationHelper = IngenicoConfigurationHelper.getInstance();

    public abstract TransactionStateType getStateType();

    public void handleRbaMessage(final MESSAGE_ID messageId) {
        logUnhandledRbaMessage(messageId);
    }

    public void handleExtResponse(final IngenicoExtResponse extResponse) {
        logUnhandledExtResponse(extResponse);
    }

    /**
     * Unlike the other handlers, a status response is dropped without logging.
     */
    public void handleStatus(final CardStatusResponse status) {
    }

    public void handleCardRead(final CardReadResponse cardRead) {
        logUnhandledResponse(cardRead);
    }

    public void handleManualCardEntry(final ManualCardEntryResponse manualCardEntry) {
        logUnhandledResponse(manualCardEntry);
    }

    private void logUnhandledResponse(final Response response) {
        commerceLogger.debug("RBA Response not handled by state ({})", response);
    }

    protected void logUnhandledRbaMessage(final MESSAGE_ID messageId) {
        commerceLogger.debug(String.format("RBA Callback Message not handled by state (%s)", messageId));
    }

    protected void logUnhandledExtResponse(final IngenicoExtResponse extResponse) {
        commerceLogger.debug(String.format("Ext Callback Response not handled by state (%s)", extResponse));
    }

    public boolean terminatesEmv() {
        return false;
    }

    public abstract void start();

    /**
     * Generic error handling entrypoint
     */
    public boolean handleError(final IngenicoRbaWrapperError error) {
        // Returning false reports the error as not handled by this state.
        return false;
    }

    public void onEnter(final DefaultTransactionFlow transactionFlow) {

    }

    public boolean isInterruptible() {
        return false;
    }

    public boolean isBlocking() {
        return false;
    }

    public boolean isCancelable() {
        return false;
    }

    public boolean requiresCardPresent() {
        return false;
    }

    public boolean isSurchargeApplicable() {
        return false;
    }

    public boolean isChangeCardAllowed() {
        return false;
    }

    /**
     * False means the response was not handled by this state.
     */
    public boolean handleEmvAuthorizationResponse(final IngenicoEmvAuthorizationResponse emvAuthorizationResponse) {
        return false;
    }

    /**
     * States that must not be retried, such as FinalizedTransactionState, override this to return
     * false.
     */
    public boolean isRetryable() {
        return true;
    }

    public boolean isConfirmationRequired() {
        return true;
    }

    /**
     * Returning false means this state did not take over the flow. AuthRequestState, for one,
     * returns true after restarting the card read.
     */
    public boolean handleTransactionFlow(final DefaultTransactionFlow transactionFlow) {
        return false;
    }

    IngenicoConfigurationHelper getConfigurationHelper() {
        return configurationHelper;
    }

    public Map<String, Object> getStateAttributes(final boolean willResumeFromLanguageState) {
        // The default carries no attributes and returns null rather than an empty map.
        return null;
    }

    public void applyAttributes(Map<String, Object> attributes) {

    }

    public void onExit() {

    }
}

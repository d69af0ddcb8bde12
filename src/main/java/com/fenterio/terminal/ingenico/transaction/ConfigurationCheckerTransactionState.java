/*
 * Runs a ConfigurationCheckerFlow as one step of a transaction and relays the flow's callbacks to
 * the transaction listener. The start overload with arguments creates the flow and registers this
 * object as its listener. The no-argument start begins the flow, and onExit shuts it down. Session
 * key requests, status updates, completion and failure are passed straight through, while the
 * ignored-flow start and end callbacks do nothing.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLSessionKeyType;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.ingenico.IngenicoEventCallbackHandler;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowConfigurationCheckerListener;
import com.alnolix.rba_sdk.MESSAGE_ID;

import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationCheckerTransactionState extends TransactionState implements IngenicoConfigurationCheckerFlowListener {

    private static final Logger logger4 = LoggerFactory.getLogger(ConfigurationCheckerTransactionState.class);
    private static final CommerceLogger commerceLogger4 = CommerceLogger.getLogger(logger4);

    private TransactionFlowConfigurationCheckerListener transactionListener = null;
    private ConfigurationCheckerFlow checker = null;

    /**
     * Must run before start() and onExit, because both use checker without a null check.
     */
    public void start(IngenicoRbaWrapper wrapper, TransactionFlowConfigurationCheckerListener transactionFlowConfigurationCheckerListener,
                      IngenicoEventCallbackHandler eventCallbackHandler) {
        transactionListener = transactionFlowConfigurationCheckerListener;
        checker = new ConfigurationCheckerFlow(wrapper, eventCallbackHandler);
        checker.setListener(this);
    }

    @Override
    public TransactionStateType getStateType() { return TransactionStateType.CONFIGURATION_CHECKER; }

    @Override
    public void start() { startChecker(); }

    @Override
    public void onExit() { checker.shutdown(); }

    /**
     * Messages are not expected in this state, so each one is logged as an error and otherwise
     * ignored.
     */
    @Override
    public void handleRbaMessage(MESSAGE_ID messageId) { commerceLogger4.error("*** ConfigurationCheckerTransactionState - Unexpected Message: " + messageId.name()); }

    private void startChecker() {
        checker.start();
    }

    // Callbacks from checker
    @Override
    public void onIgnoredConfigurationCheckerFlowStart() { }

    @Override
    public void onIgnoredConfigurationCheckerFlowEnd() { }

    @Override
    public void onConfigurationCheckRequiresSessionKeys(EnumSet<ECLSessionKeyType> sessionKeyTypes) {
        transactionListener.onConfigurationCheckerRequestsSessionKeys(sessionKeyTypes);
    }

    @Override
    public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) { transactionListener.onStatusUpdate(statusUpdate); }

    @Override
    public void onConfigurationCheckerFlowCompleted() { transactionListener.onConfigurationCheckerCompleted(); }

    @Override
    public void onConfigurationCheckerFlowFailed(IngenicoRbaWrapperError ingenicoRbaWrapperError) { transactionListener.onConfigurationCheckerFailed(ingenicoRbaWrapperError); }

}

/*
 * Runs the gratuity (tip) prompt step of a transaction by handing the work to a GratuityFlow and
 * relaying what it reports. initialize creates that flow on the given wrapper and event handler
 * and registers this state as its listener. The setters stage quick values and the custom-entry
 * flag, and start() packs them with the base amount into GratuityOptions. Completion, failure,
 * status and language-change callbacks from the flow are forwarded to the transaction-flow
 * listener, and onExit stops the flow. initialize must run before start or onExit, because both
 * use the flow it creates.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.ingenico.IngenicoEventCallbackHandler;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.dto.IngenicoGratuityEntryResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.gratuity.GratuityFlow;
import com.fenterio.terminal.ingenico.gratuity.GratuityOptions;
import com.fenterio.terminal.ingenico.gratuity.GratuityQuickValue;
import com.fenterio.terminal.ingenico.gratuity.listener.IngenicoGratuityFlowListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowGratuityEntryListener;
import com.alnolix.rba_sdk.MESSAGE_ID;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GratuityEntryTransactionState extends TransactionState implements IngenicoGratuityFlowListener {

    private static final Logger logger2 = LoggerFactory.getLogger(GratuityEntryTransactionState.class);
    private static final CommerceLogger commerceLogger2 = CommerceLogger.getLogger(logger2);

    /**
     * Set by initialize; every forwarded callback below dereferences it, so it must be set before
     * the flow can report anything.
     */
    private TransactionFlowGratuityEntryListener transactionFlowListener = null;
    private GratuityFlow gratuityFlow = null;
    private ECLMoney transactionBaseAmount = null;
    /**
     * Owned by this state: the setter copies entries into it instead of keeping the caller's list,
     * so later changes to the caller's list do not reach it.
     */
    private final List<GratuityQuickValue> gratuityQuickValues = new ArrayList<>();
    private boolean customGratuityEntryAllowed = false;

    public void initialize(IngenicoRbaWrapper theWrapper, ECLMoney transactionBaseAmount, TransactionFlowGratuityEntryListener transactionFlowGratuityEntryListener, IngenicoEventCallbackHandler eventCallbackHandler) {
        this.transactionFlowListener = transactionFlowGratuityEntryListener;
        this.gratuityFlow = new GratuityFlow(theWrapper, eventCallbackHandler);
        this.gratuityFlow.setFlowListener(this);
        this.transactionBaseAmount = transactionBaseAmount;
    }

    /////////////////////////////////////////////////////////
    /////////////////// SETTERS /////////////////////////////
    /////////////////////////////////////////////////////////

    public void setGratuityQuickValues(List<GratuityQuickValue> quickValues) {
        // Clearing first makes each call a replacement rather than an append; for example, setting
        // [a, b] and then null leaves the list empty.
        this.gratuityQuickValues.clear();
        if(quickValues != null) {
            this.gratuityQuickValues.addAll(quickValues);
        }
    }

    public void setCustomGratuityEntryAllowed(boolean allowed) {
        this.customGratuityEntryAllowed = allowed;
    }

    /////////////////////////////////////////////////////////
    /////////////////// INHERITED ///////////////////////////
    /////////////////////////////////////////////////////////

    @Override
    public TransactionStateType getStateType() {
        return TransactionStateType.GRATUITY_INPUT;
    }

    @Override
    public void start() {
        startGratuityFlow();
    }

    @Override
    public void handleRbaMessage(MESSAGE_ID messageId) {
        // No RBA message is acted on in this state; anything routed here is only logged at error
        // level, and the step moves on only through the flow callbacks below.
        commerceLogger2.error("*************** GratuityEntryTransactionState - Unexpected Message: " + messageId.name());
    }

    ////////////////////////////////////////////////////////
    /////////////////// PRIVATE METHODS ///////////////////
    ///////////////////////////////////////////////////////

    private void startGratuityFlow() {
        // The options are rebuilt from the current field values on each start, so the setters must
        // be called before start for their values to be used.
        GratuityOptions gratuityFlowProperties = new GratuityOptions(transactionBaseAmount);
        gratuityFlowProperties.setQuickValues(gratuityQuickValues);
        gratuityFlowProperties.setCustomerAmountAllowed(customGratuityEntryAllowed);
        // The outcome comes back through onGratuityFlowCompleted or onGratuityFlowFailed, since
        // this state registered itself as the flow listener in initialize.
        gratuityFlow.start(gratuityFlowProperties);
    }

    /////////////////////////////////////////////////////////
    /////////////////// OVERRIDDEN //////////////////////////
    /////////////////////////////////////////////////////////

    @Override
    public void onExit() {
        // Leaving the state stops the flow that initialize created.
        this.gratuityFlow.stop();
    }

    //////////////////////////////////////////////////////////
    /////////////////// INTERFACE FROM PARENT FLOW ///////////
    //////////////////////////////////////////////////////////


    @Override
    public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
        // Status updates from the gratuity flow are passed to the transaction listener unchanged.
        this.transactionFlowListener.onStatusUpdate(statusUpdate);
    }

    @Override
    public void onChangeLanguageRequested() {
        this.transactionFlowListener.onChangeLanguageRequested();
    }

    /**
     * Ignored-flow start and end events need no action in this state.
     */
    @Override
    public void onIgnoredGratuityFlowStart() {
        //nothing to do here
    }

    @Override
    public void onIgnoredGratuityFlowEnd() {
        //nothing to do here
    }

    /*****************************************************************************************
     * Gratuity flow callback
     ****************************************************************************************/
    @Override
    public void onGratuityFlowCompleted(IngenicoGratuityEntryResponse gratuityEntryResponse) {
        // A completed flow is reported to the transaction listener as an available gratuity entry,
        // carrying the flow's response as-is.
        transactionFlowListener.onGratuityEntryAvailable(gratuityEntryResponse);
    }

    @Override
    public void onGratuityFlowFailed(IngenicoRbaWrapperError error) {
        // A failed flow passes its wrapper error straight to the transaction listener.
        transactionFlowListener.onGratuityEntryFailure(error);
    }
}

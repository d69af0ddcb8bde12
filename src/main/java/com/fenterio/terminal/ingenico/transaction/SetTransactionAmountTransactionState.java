/*
 * Sends the transaction amount to the terminal as one step of the transaction flow. initialize
 * creates an IngenicoOperation with this state as its listener. setTransactionAmount must be
 * called before start, which passes the amount's getAmount() value to the operation. The
 * operation's start callback is reported to the listener as success, and an M13 amount message
 * from the terminal ends the state through onStateFinished. Subclasses reuse this behaviour under
 * other state types.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoSetTransactionAmountOperationListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowSetTransactionAmountListener;
import com.alnolix.rba_sdk.MESSAGE_ID;

public class SetTransactionAmountTransactionState extends TransactionState implements IngenicoSetTransactionAmountOperationListener {

    /**
     * Must be non-null by the time start runs, because sendAmount calls getAmount on it.
     */
    private ECLMoney transactionAmount = null;
    private TransactionFlowSetTransactionAmountListener listener = null;
    private IngenicoOperation operation = null;

    public void initialize(IngenicoRbaWrapper theWrapper, TransactionFlowSetTransactionAmountListener transactionFlowSetTransactionAmountListener) {
        this.listener = transactionFlowSetTransactionAmountListener;
        this.operation = new IngenicoOperation(theWrapper);
        this.operation.setTransactionAmountListener(this);
    }

    public void setTransactionAmount(ECLMoney transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    @Override
    public TransactionStateType getStateType() {
        return TransactionStateType.SET_TXN_AMOUNT;
    }

    @Override
    public void start() {
        sendAmount();
    }

    @Override
    public void handleRbaMessage(MESSAGE_ID messageId) {

        // Only an M13 message finishes the step; any other message is only logged.
        if (messageId == MESSAGE_ID.M13_AMOUNT) {
            listener.onStateFinished();
        } else {
            logUnhandledRbaMessage(messageId);
        }
    }

    //////////////////////////////////////////////////////////
    /////////////////// PRIVATE METHODS //////////////////////
    //////////////////////////////////////////////////////////

    private void sendAmount() {
        this.operation.setTransactionAmount(transactionAmount.getAmount());
    }

    /////////////////////////////////////////////////////
    /////////////// OVERRIDDEN //////////////////////////
    /////////////////////////////////////////////////////

    @Override
    public void onSetTransactionAmountFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
        listener.onSetTransactionAmountFailure(ingenicoRbaWrapperError);
    }

    @Override
    public void onSetTransactionAmountStarted() {
        // A started operation is reported as success, so the listener can receive success before
        // the M13 message finishes the state.
        listener.onSetTransactionAmountSuccess();
    }
}

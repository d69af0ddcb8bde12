/*
 * Sends the transaction type to the terminal as one step of the transaction flow. initialize
 * creates an IngenicoOperation with this state as its listener, and setTransactionType stages the
 * value that start passes to the operation. The operation's start callback is reported as success.
 * An M14 message from the terminal then ends the state through onStateFinished, and any other
 * message is only logged.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoTransactionType;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoSetTransactionTypeOperationListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowSetTransactionTypeListener;
import com.alnolix.rba_sdk.MESSAGE_ID;

public class SetTransactionTypeTransactionState extends TransactionState implements IngenicoSetTransactionTypeOperationListener {

    /**
     * Null until setTransactionType is called; start passes whatever is held at that moment.
     */
    private IngenicoTransactionType transactionType = null;
    private TransactionFlowSetTransactionTypeListener listener = null;
    private IngenicoOperation operation = null;

    public void initialize(IngenicoRbaWrapper theWrapper, TransactionFlowSetTransactionTypeListener transactionFlowSetTransactionTypeListener) {
        this.listener = transactionFlowSetTransactionTypeListener;
        this.operation = new IngenicoOperation(theWrapper);
        this.operation.setTransactionTypeListener(this);
    }

    public void setTransactionType(IngenicoTransactionType transactionType) {
        this.transactionType = transactionType;
    }

    @Override
    public TransactionStateType getStateType() {
        return TransactionStateType.SET_TXN_TYPE;
    }

    @Override
    public void start() {
        sendTransactionType();
    }

    @Override
    public void handleRbaMessage(MESSAGE_ID messageId) {

        // Only an M14 message finishes the step, so success from the start callback can reach the
        // listener before the state ends.
        if (messageId == MESSAGE_ID.M14_SET_TXN_TYPE) {
            listener.onStateFinished();
        } else {
            logUnhandledRbaMessage(messageId);
        }
    }

    ///////////////////////////////////////////////////////////////
    ///////////////////////// PRIVATE METHODS ////////////////////
    //////////////////////////////////////////////////////////////

    private void sendTransactionType() {
        this.operation.setTransactionType(this.transactionType);
    }

    /////////////////////////////////////////////////////
    /////////// OVERRIDDEN FROM PARENT //////////////////
    /////////////////////////////////////////////////////

    @Override
    public void onSetTransactionTypeFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
        listener.onSetTransactionTypeFailure(ingenicoRbaWrapperError);
    }

    @Override
    public void onSetTransactionTypeStarted() {
        // A started operation is reported to the listener as success.
        listener.onSetTransactionTypeSuccess();
    }
}

/*
 * Tells the terminal the transaction's payment type, which is fixed to CREDIT, together with an
 * amount staged through setAmount before start. initialize wires an IngenicoOperation with this
 * state as its listener. Unlike the amount and transaction-type states, this one does not wait for
 * an RBA message. The operation's start callback is reported as success, and its failure callback
 * is reported as failure.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.terminal.ingenico.IngenicoPaymentType;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoSetTransactionPaymentTypeOperationListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowSetTransactionPaymentTypeListener;
import com.alnolix.rba_sdk.MESSAGE_ID;

public class SetTransactionPaymentTypeTransactionState extends TransactionState implements IngenicoSetTransactionPaymentTypeOperationListener {

    private TransactionFlowSetTransactionPaymentTypeListener listener = null;
    private IngenicoOperation operation = null;
    /**
     * Passed to the operation as-is when start runs; this class does not check it for null.
     */
    private ECLMoney amount = null;

    public void initialize(IngenicoRbaWrapper theWrapper, TransactionFlowSetTransactionPaymentTypeListener transactionFlowSetTransactionPaymentTypeListener) {
        this.listener = transactionFlowSetTransactionPaymentTypeListener;
        this.operation = new IngenicoOperation(theWrapper);
        this.operation.setTransactionPaymentTypeListener(this);
    }

    @Override
    public TransactionStateType getStateType() {
        return TransactionStateType.SET_TXN_PAYMENT_TYPE;
    }

    @Override
    public void start() {
        sendPaymentType();
    }

    @Override
    public void handleRbaMessage(MESSAGE_ID messageId) {
        //No messages expected, not interested if we receive any here.
    }

    //////////////////////////////////////////////////////////////////////
    /////////////////////////// SETTERS //////////////////////////////////
    //////////////////////////////////////////////////////////////////////

    public void setAmount(ECLMoney amount) {
        this.amount = amount;
    }

    //////////////////////////////////////////////////////////////
    ///////////////// PRIVATE METHODS ///////////////////////////
    /////////////////////////////////////////////////////////////

    private void sendPaymentType() {
        // CREDIT is always sent here, whatever type an earlier selection step produced.
        this.operation.setTransactionPaymentType(IngenicoPaymentType.CREDIT, amount, false);
    }

    /////////////////////////////////////////////////////
    /////////// OVERRIDDEN FROM PARENT //////////////////
    /////////////////////////////////////////////////////

    @Override
    public void onSetTransactionPaymentTypeFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
        this.listener.onSetTransactionPaymentTypeFailure(ingenicoRbaWrapperError);
    }


    @Override
    public void onSetTransactionPaymentTypeStarted() {
        // A started operation is reported as success; no later terminal message is awaited.
        this.listener.onSetTransactionPaymentTypeSuccess();
    }
}

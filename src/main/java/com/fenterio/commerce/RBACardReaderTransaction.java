/*
 * Extends the common card reader transaction with RBA-specific state carried between transaction
 * steps: the outcome, the state machine listener, the reader's serial number, the RBA transaction
 * number and the Ingenico transaction flow. Each is a plain field with a getter and a setter, and
 * stays null until a caller assigns it. Nothing here validates or synchronises the fields.
 */
package com.fenterio.commerce;

import com.fenterio.terminal.ingenico.transaction.DefaultTransactionFlow;

class RBACardReaderTransaction extends CardReaderTransaction {
    private ECLCardTransactionOutcome outcome;
    private StateMachineTransactionStateListener listener;
    private String deviceSerialNumber;
    private String rbaTransactionNumber;
    private DefaultTransactionFlow transactionFlow;

    /**
     * Passes the details straight to CardReaderTransaction, and every RBA-specific field starts as
     * null.
     */
    RBACardReaderTransaction(ECLCardReaderTransactionDetails constructDetails) {
        super(constructDetails);
    }

    public void setOutcome(ECLCardTransactionOutcome outcome) {
        this.outcome = outcome;
    }

    public ECLCardTransactionOutcome getOutcome() {
        return this.outcome;
    }

    public void setListener(StateMachineTransactionStateListener listener) {
        this.listener = listener;
    }

    public StateMachineTransactionStateListener getListener() {
        return this.listener;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public void setDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public String getRbaTransactionNumber() {
        return rbaTransactionNumber;
    }

    public void setRbaTransactionNumber(String rbaTransactionNumber) {
        this.rbaTransactionNumber = rbaTransactionNumber;
    }

    public DefaultTransactionFlow getTransactionFlow() {
        return transactionFlow;
    }

    public void setTransactionFlow(DefaultTransactionFlow transactionFlow) {
        this.transactionFlow = transactionFlow;
    }
}

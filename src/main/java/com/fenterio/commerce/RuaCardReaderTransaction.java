package com.fenterio.commerce;

import com.fenterio.terminal.roam.transaction.DefaultTransactionFlow;

/**
 * Card reader transaction carrying RUA-specific state set while it runs: outcome, state listener
 * and transaction flow, plus the device serial number and RUA transaction number sent back with
 * the authorization response.
 */
class RuaCardReaderTransaction extends CardReaderTransaction {
    private ECLCardTransactionOutcome outcome;
    private StateMachineTransactionStateListener listener;
    private String deviceSerialNumber;
    private String ruaTransactionNumber;
    private DefaultTransactionFlow transactionFlow;

    RuaCardReaderTransaction(ECLCardReaderTransactionDetails details) {
        super(details);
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

    public String getRuaTransactionNumber() {
        return ruaTransactionNumber;
    }

    public DefaultTransactionFlow getTransactionFlow() {
        return transactionFlow;
    }

    public void setTransactionFlow(DefaultTransactionFlow transactionFlow) {
        this.transactionFlow = transactionFlow;
    }
}

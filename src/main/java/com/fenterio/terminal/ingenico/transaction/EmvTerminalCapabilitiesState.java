/*
 * Reads the terminal's EMV capabilities from the device and hands them to the flow listener as
 * soon as the state starts. The two-argument start must run first to store the listener and create
 * the operation that the no-argument start reads from. The read happens synchronously, so this
 * state expects no RBA messages and logs any it receives. The operation's failure callback is
 * passed on without its error detail.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvTerminalCapabilities;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoEmvTerminalCapabilitiesOperationListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowEmvTerminalCapabilitiesListener;
import com.alnolix.rba_sdk.MESSAGE_ID;

/**
 * The Class EmvTerminalCapabilitiesState.
 * 
 * 
 */
public class EmvTerminalCapabilitiesState extends TransactionState implements IngenicoEmvTerminalCapabilitiesOperationListener {

    /** The listener. */
    private TransactionFlowEmvTerminalCapabilitiesListener listener = null;

    /** The operation. */
    private IngenicoOperation operation = null;

    /**
     * Sets the listener and creates the operation for the given wrapper.
     */
    public void start(final IngenicoRbaWrapper inWrapper, final TransactionFlowEmvTerminalCapabilitiesListener inTerminalCapabilitiesListener) {

        // Must be set before the no-argument start; otherwise notifyCapabilities fails with a
        // NullPointerException.
        this.listener = inTerminalCapabilitiesListener;
        this.operation = new IngenicoOperation(inWrapper);
    }

    @Override
    public TransactionStateType getStateType() {

        // Identifies this state to the transaction flow as the EMV terminal-capabilities step.
        return TransactionStateType.EMV_TXN_TERMINAL_CAPABILITIES;
    }

    @Override
    public void start() {

        this.notifyCapabilities();
    }

    @Override
    public void handleRbaMessage(final MESSAGE_ID messageId) {

        // Every message is logged, since the capabilities come from a direct read and not from a
        // device message.
        this.logUnhandledRbaMessage(messageId);
    }

    /**
     * Notify capabilities.
     */
    private void notifyCapabilities() {

        // The capabilities object is handed on just as the operation returns it, with no check
        // here.
        final IngenicoEmvTerminalCapabilities terminalCapabilities = this.operation.getEmvTerminalCapabilities();
        this.listener.onEmvTerminalCapabilitiesDataAvailable(terminalCapabilities);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenterio.terminal.ingenico.operation.listener.IngenicoEmvTerminalCapabilitiesOperationListener#
     * onEmvTerminalCapabilitiesFailure(com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError)
     */
    @Override
    public void onEmvTerminalCapabilitiesFailure(final IngenicoRbaWrapperError inError) {

        // The listener's failure method takes no argument, so the specific error is dropped at
        // this point.
        this.listener.onEmvTerminalCapabilitiesFailure();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenterio.terminal.ingenico.operation.listener.IngenicoEmvTerminalCapabilitiesOperationListener#
     * onEmvTerminalCapabilitiesStarted()
     */
    @Override
    public void onEmvTerminalCapabilitiesStarted() {
        // nothing to do
    }

}

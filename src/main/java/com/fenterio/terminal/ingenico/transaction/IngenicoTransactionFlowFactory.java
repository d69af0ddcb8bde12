package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.terminal.ingenico.IngenicoEventCallbackHandler;

/**
 * Factory for transaction flows.
 * 
 * 
 */
public class IngenicoTransactionFlowFactory {

    /** The handler. */
    private final IngenicoEventCallbackHandler handler;

    /**
     * Instantiates a new ingenico transaction flow factory.
     * 
     * @param inHandler
     *            the in handler
     */
    public IngenicoTransactionFlowFactory(final IngenicoEventCallbackHandler inHandler) {

        this.handler = inHandler;
    }

    /**
     * Instantiate a DefaultTransaction flow for use in standard operations.
     * 
     * @return DefaultTransactionFlow
     */
    public DefaultTransactionFlow getDefaultTransactionFlow() {

        // Each call builds a new flow, and all of them share the one event handler given to this
        // factory.
        return new DefaultTransactionFlow(this.handler);
    }

}

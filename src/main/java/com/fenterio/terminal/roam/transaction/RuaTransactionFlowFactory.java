package com.fenterio.terminal.roam.transaction;

import com.fenterio.terminal.roam.RoamRuaWrapper;

/**
 * Hands out transaction flows running on the wrapper's connected reader.
 */
public class RuaTransactionFlowFactory {

    private final RoamRuaWrapper wrapper;

    public RuaTransactionFlowFactory(RoamRuaWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public DefaultTransactionFlow getDefaultTransactionFlow() {
        return new DefaultTransactionFlow(wrapper);
    }
}

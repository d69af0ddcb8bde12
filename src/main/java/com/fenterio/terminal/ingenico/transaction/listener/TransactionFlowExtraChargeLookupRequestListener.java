package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.dto.IngenicoExtraChargeLookupRequest;

/**
 * This listener is notified when extra charges lookup is requested.
 */
public interface TransactionFlowExtraChargeLookupRequestListener extends TransactionFlowListener {
    /**
     * Used to notify the listener that extra charges lookup is requested.
     * @param data - request data
     */
    void onExtraChargeLookupRequestDataAvailable(IngenicoExtraChargeLookupRequest data);
}

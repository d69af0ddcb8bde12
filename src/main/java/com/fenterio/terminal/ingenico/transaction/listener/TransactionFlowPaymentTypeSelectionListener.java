/*
 * Callbacks for payment type selection: a set of payment types for an external selection request,
 * the single chosen type, or a failure with its wrapper error, besides the inherited status
 * updates and state end.
 */
package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.IngenicoPaymentType;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import java.util.EnumSet;

/**
 * Listener of the transaction flow state for payment type selection.
 */
public interface TransactionFlowPaymentTypeSelectionListener extends TransactionFlowListener {
    void onTransactionExtPaymentTypeSelectionRequestDataAvailable(EnumSet<IngenicoPaymentType> paymentTypes);
    void onTransactionPaymentTypeSelectionAvailable(IngenicoPaymentType paymentTypeSelection);
    void onTransactionPaymentTypeSelectionFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
}

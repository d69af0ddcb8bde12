/*
 * Account type selection callbacks on top of TransactionFlowListener. They deliver the selected
 * account type, a wrapper error on failure, or the set of account types carried by an external
 * selection request.
 */
package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.IngenicoAccountType;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import java.util.EnumSet;

/**
 * Listener of the transaction flow state for account type selection.
 */
public interface TransactionFlowAccountTypeSelectionListener extends TransactionFlowListener {
    void onTransactionAccountTypeSelectionAvailable(IngenicoAccountType accountTypeSelection);
    void onTransactionAccountTypeSelectionFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onTransactionExtAccountTypeSelectionRequestDataAvailable(EnumSet<IngenicoAccountType> accountTypes);
}

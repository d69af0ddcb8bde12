/*
 * EMV state of the default transaction flow, built on the extra-charge lookup processor. When the
 * state starts and the extra-charge confirmation is ready, it restores the saved EMV state. When
 * that save/restore finishes, it moves the flow to its next state.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLExtraChargeType;
import com.fenterio.terminal.ingenico.IngenicoEmvTransactionStep;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoSaveRestoreStateCommandType;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationRequest;
import com.fenterio.terminal.ingenico.transaction.listener.IngenicoDefaultTransactionFlowListener;
import com.fenterio.terminal.ingenico.util.IngenicoTlvData;

class DefaultTransactionFlowEmvState extends EmvContactUppExtraChargeLookupProcessor {

    DefaultTransactionFlowEmvState(DefaultTransactionFlow transactionFlow, IngenicoDefaultTransactionFlowListener transactionFlowListener, IngenicoTlvData transactionPreparationTlvData, IngenicoRbaWrapper theWrapper, IngenicoEmvAuthorizationRequest emvAuthorizationRequest, ECLExtraChargeType extraChargeLookupType) {
        super(transactionFlow, transactionFlowListener, transactionPreparationTlvData, theWrapper, emvAuthorizationRequest, extraChargeLookupType);
    }

    @Override
    void onSaveRestoreComplete() {
        transactionFlow.gotoNextState();
    }

    /**
     * Returns false for every EMV transaction step, so this state acts on none of them.
     */
    @Override
    boolean onEmvTransactionStep(IngenicoEmvTransactionStep transactionStep) {
        // We do not need steps for this state
        return false;
    }

    @Override
    void onStateStarted() {
        // When the confirmation is not ready, this method starts no restore, and
        // onSaveRestoreComplete is not reached from here.
        if (isExtraChargeConfirmationReady(true)) {
            saveAndRestoreEmvState(IngenicoSaveRestoreStateCommandType.RESTORE);
        }
    }

}

/*
 * Shows a surcharge confirmation for contactless EMV transactions on UPP devices. It reuses all of
 * the extra-charge confirmation behaviour of its parent. It changes only the state type it reports
 * and marks surcharge as applicable. The constructor is package-private, so only code in this
 * package creates it.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLAVSField;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.dto.IngenicoExtraChargeLookupOutcome;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoExtraChargeConfirmationOperationListener;

/**
 * Class to present a surcharge confirmation for EMV Contactless UPP Transactions
 * 
 * 
 */
public class SurchargeConfirmationEmvContactlessUppState extends ExtraChargeConfirmationState {

    /**
     * Instantiates a new SurchargeConfirmationEmvContactlessUppState.
     */
    SurchargeConfirmationEmvContactlessUppState(final TransactionState initiatingState,
    		IngenicoExtraChargeLookupOutcome extraChargeLookupOutcomeInput, final ECLMoney theAmount,
            final IngenicoRbaWrapper theWrapper, final IngenicoExtraChargeConfirmationOperationListener theListener,
            final ECLAVSField inAvsData) {
    	// All inputs, including the state that started the confirmation and the AVS data, go
    	// unchanged to the parent.
    	super(initiatingState, extraChargeLookupOutcomeInput, theAmount, theWrapper, theListener, inAvsData);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenterio.terminal.ingenico.transaction.TransactionState#getStateType()
     */
    @Override
    public TransactionStateType getStateType() {

        // This type lets the flow tell this confirmation apart from other extra-charge
        // confirmations.
        return TransactionStateType.SURCHARGE_CONFIRMATION_EMV_CONTACTLESS_UPP;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenterio.terminal.ingenico.transaction.TransactionState#isSurchargeApplicable()
     */
    @Override
    public boolean isSurchargeApplicable() {

        // Always true, so surcharge handling applies while this state is active.
        return true;
    }
}

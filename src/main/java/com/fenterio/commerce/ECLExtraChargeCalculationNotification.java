package com.fenterio.commerce;

/**
 * Receives the result of ECLTransactionProcessorInterface.calculateExtraCharge.
 */
public interface ECLExtraChargeCalculationNotification {
    /**
     * @param extraChargeLookupOutcome the outcome of the lookup; a failed lookup gives an outcome
     *        that does not allow the extra charge
     */
    void completed(ECLExtraChargeLookupOutcome extraChargeLookupOutcome);
}

/*
 * Builds a reversal for an earlier EMV card outcome. It addresses the outcome by its identifier
 * and lane number and keeps the outcome so getOriginalOutcome can return it.
 */
package com.fenterio.commerce;

class EmvReverseRequest extends ConvergeTransactionRequest {
    protected String ssl_txn_id = null;
    private ECLEmvCardTransactionOutcome originalOutcome;

    /**
     * originalOutcome must be non-null. Its identifier and lane number are copied after the parent
     * request is built.
     */
    public EmvReverseRequest(ECLTerminalConfiguration terminalConfiguration, MerchantCredentials credentials, ECLEmvCardTransactionOutcome originalOutcome) {
        super(terminalConfiguration, credentials, TransactionType.EMV_REVERSE, null, null);
        this.ssl_txn_id = originalOutcome.getIdentifier();
        this.ssl_lane_number = originalOutcome.getTransactionLaneNumber();
        this.originalOutcome = originalOutcome;
    }

    protected ECLEmvCardTransactionOutcome getOriginalOutcome() {
        return this.originalOutcome;
    }
}

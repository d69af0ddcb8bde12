/*
 * Builds an update request for a finished EMV card outcome. It sends the outcome's issuer script
 * results, final TSI and transaction id, and optionally a compressed signature image.
 */
package com.fenterio.commerce;

import java.io.InputStream;

class EmvUpdateRequest extends ConvergeBaseRequest {
    private ECLEmvCardTransactionOutcome outcome;
    protected String ssl_icc_isr = null;
    protected String ssl_icc_tsi = null;
    protected String ssl_txn_id = null;
    protected String ssl_transaction_type = null;
    protected String ssl_image_type = null;
    protected String ssl_signature_image = null;

    public EmvUpdateRequest(ECLTerminalConfiguration terminalConfiguration, MerchantCredentials credentials, ECLEmvCardTransactionOutcome outcome, SignatureImage signature) {
        // Chains to the three-argument constructor first, then adds the signature format and data.
        // The signature must be non-null.
        this(terminalConfiguration, credentials, outcome);
        this.ssl_image_type = signature.getFormat();
        this.ssl_signature_image = signature.getCompressedData();
    }

    /**
     * The outcome must be non-null. It is kept so getOutcome can return it later.
     */
    public EmvUpdateRequest(ECLTerminalConfiguration terminalConfiguration, MerchantCredentials credentials, ECLEmvCardTransactionOutcome outcome) {
        super(terminalConfiguration, credentials, TransactionType.EMV_UPDATE);
        this.ssl_icc_isr = outcome.getIccIssuerScriptResults();
        this.ssl_icc_tsi = outcome.getIccFinalTsi();
        this.ssl_txn_id = outcome.getIdentifier();
        this.outcome = outcome;
    }

    @Override // com.fenterio.commerce.ConvergeBaseRequest
    public void processResponse(InputStream response) {
    }

    public ECLEmvCardTransactionOutcome getOutcome() {
        return this.outcome;
    }
}

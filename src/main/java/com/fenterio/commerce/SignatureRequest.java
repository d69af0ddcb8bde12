package com.fenterio.commerce;

class SignatureRequest extends ConvergeBaseRequest {

    /**
     * The transaction identifier assigned by the virtual merchant & vmpc server
     */
    public String ssl_txn_id;
    /**
     * The image type in which the signature is stored
     */
    public String ssl_image_type;
    /**
     * The compressed signature image
     */
    public String ssl_signature_image;

    /**
     * Signature details for a previous transaction.
     * @param terminalConfiguration authentication information and terminal ID
     * @param credentials other credential information for transaction
     * @param signature previously captured signature
     * @param originalOutcome TransactionOutcome for previously completed transaction
     */
    public SignatureRequest(ECLTerminalConfiguration terminalConfiguration,
        MerchantCredentials credentials, SignatureImage signature, ECLTransactionOutcome originalOutcome) {
        // Unlike the other requests here, no currency code is passed.
        super(terminalConfiguration, credentials, TransactionType.SIGNATURE);
        // originalOutcome must not be null. Its identifier ties this signature to the earlier
        // transaction.
        this.ssl_txn_id = originalOutcome.getIdentifier();
        this.ssl_image_type = signature.getFormat();
        this.ssl_signature_image = signature.getCompressedData();
        // Kept so getOriginalOutcome can return the transaction this signature belongs to.
        this.originalOutcome = originalOutcome;
    }

    private ECLTransactionOutcome originalOutcome;
    protected ECLTransactionOutcome getOriginalOutcome() { return this.originalOutcome; }
}

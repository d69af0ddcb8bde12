/*
 * Builds a request to email the receipt of an existing transaction to a customer address. It has
 * flags for also mailing the merchant and for updating the stored address.
 */
package com.fenterio.commerce;

class EmailReceiptRequest extends ConvergeBaseRequest {
    public String ssl_update_email;
    public String ssl_email = null;
    public String ssl_txn_id = null;
    public String ssl_do_customer_email = null;
    public String ssl_do_merchant_email = null;

    /**
     * customerEmail must be non-null because it is trimmed. By default only the customer gets the
     * email: "T" for the customer and "F" for the merchant.
     */
    public EmailReceiptRequest(ECLTerminalConfiguration terminalConfiguration, MerchantCredentials credentials, String customerEmail, String transactionIdentifier) {
        super(terminalConfiguration, credentials, TransactionType.EMAILRECEIPT);
        this.ssl_email = customerEmail.trim();
        this.ssl_txn_id = transactionIdentifier;
        this.ssl_do_customer_email = "T";
        this.ssl_do_merchant_email = "F";
    }

    public void alsoSendToMerchantEmailAddress() {
        this.ssl_do_merchant_email = "T";
    }

    /**
     * Until this is called, ssl_update_email stays null, which is distinct from an explicit "N".
     */
    public void updateCustomerEmailAddressStoredInTransaction(boolean update) {
        if (update) {
            this.ssl_update_email = "Y";
        } else {
            this.ssl_update_email = "N";
        }
    }
}

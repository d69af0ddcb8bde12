package com.fenterio.commerce;

import com.fenterio.commerce.datatype.logging.CommerceLogger;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Special receipt processor subclass to facilitate processing of receipt by email.
 *
 */
class EmailReceiptProcessor extends ReceiptProcessor {

    /**
     * Logger class for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(EmailReceiptProcessor.class);

    /**
     * Commerce logging facility.
     */
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);

    // Transport to use to send requests.
    private HttpTransport transport;

    /**
     * Constructs a new <code>EmailReceiptProcessor</code> object.
     *
     * @param queue Callback dispatcher to use.
     * @param account Account to use.
     * @param theTransport Transport to use to send requests.
     */
    public EmailReceiptProcessor(ECLDispatcher queue, Account account, HttpTransport theTransport) {
        super(queue, account);
        transport = theTransport;
    }

    /**
     * Obtain the supported outputs: printer, email and file.
     *
     * @return List of supported receipt outputs.
     */
    @Override
    public List<ECLReceiptOutputType> supportedOutputsForCurrentTransaction() {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove outputs.
        return Arrays.asList(ECLReceiptOutputType.PRINTER,
                ECLReceiptOutputType.EMAIL, ECLReceiptOutputType.FILE);
    }

    /**
     * Obtain the supported outputs for a historical transaction: printer, email and file.
     *
     * @return List of supported receipt outputs for the historical transaction.
     */
    @Override
    public List<ECLReceiptOutputType> supportedOutputsForHistoricalTransaction() {
        return Arrays.asList(ECLReceiptOutputType.PRINTER,
                ECLReceiptOutputType.EMAIL, ECLReceiptOutputType.FILE);
    }

    /**
     * Returns null once the account has been released. The cast requires the account to be a
     * ConvergeAccount.
     */
    private MerchantCredentials getCredentials() {
        ConvergeAccount account = (ConvergeAccount) this.account.get();
        if (account == null) {
            return null;
        }
        return account.createCredentials();
    }

    /**
     * Returns null when the account has been released or has no terminal configuration.
     */
    private ECLTerminalConfiguration findTerminalConfiguration() {
        ECLTerminalConfiguration terminalConfiguration = null;
        ConvergeAccount account = (ConvergeAccount) this.account.get();
        if (account != null) {
            terminalConfiguration = account.getTerminalConfiguration();
        }
        return terminalConfiguration;
    }

    /**
     * Sends an email receipt.
     *
     * @param receipt Receipt to process.
     * @param emailAddress Email address to send the receipt to.
     * @param willSaveEmailAddress Whether the email address should be saved to be
     *  associated with the transaction.
     * @param listener Listener to send results to.
     */
    @Override
    protected void prvEmailReceipt(AbstractReceipt receipt,
            String emailAddress,
            boolean willSaveEmailAddress,
            ECLReceiptProcessingListener listener) {

        commerceLogger.trace("send receipt via email: {}", receipt);
        // Checks run in order: receipt type, then credentials, then terminal configuration. The
        // first failure is reported with output type EMAIL, and the thread stops without sending
        // anything.
        Thread thread = new Thread(() -> {

            // Make sure we have a receipt info provider.
            if (!(receipt instanceof ReceiptInfoProvider)) {
                listener.receiptDidFail(receipt, ECLReceiptOutputType.EMAIL,
                        new ECLCommerceError(
                            ECLCommerceError.Codes.ECLTransactionReceiptValidationUnsupportedOutputType));
                return;
            }

            // Obtain the merchant credentials.
            MerchantCredentials credentials = getCredentials();
            if (credentials == null) {
                listener.receiptDidFail(receipt,
                        ECLReceiptOutputType.EMAIL,
                        new ECLCommerceError(
                            ECLCommerceError.Codes.ECLTransactionInvalidCredentials));
                return;
            }

            // Obtain the terminal configuration.
            ECLTerminalConfiguration terminalConfiguration = findTerminalConfiguration();
            if (terminalConfiguration == null) {
                listener.receiptDidFail(receipt,
                        ECLReceiptOutputType.EMAIL,
                        new ECLCommerceError(
                            ECLCommerceError.Codes.ECLTransactionInvalidTerminalConfiguration));
                return;
            }

            // Create the request for sending the email receipt.
            ReceiptInfoProvider infoProvider = (ReceiptInfoProvider) receipt;
            // The email address is passed as given. The transaction to send is taken from the
            // receipt's transaction identifier.
            EmailReceiptRequest request = new EmailReceiptRequest(
                terminalConfiguration, credentials,
                emailAddress,
                infoProvider.getTransactionIdentifier());
            // The address is stored with the transaction only when asked. Otherwise the request
            // keeps its own default.
            if (willSaveEmailAddress) {
                request.updateCustomerEmailAddressStoredInTransaction(true);
            }

            // Create the receiver to process the response for send email receipt.
            EmailReceiptReceiver receiver =
                new EmailReceiptReceiver(request, listener);

            // Send the request.
            receiver.send(transport, receipt);
        });
        // The thread is not joined, so this method returns before the email is sent.
        thread.start();
    }
}

/*
 * Makes a receipt in two steps. A create method builds an ECLReceiptInterface, either from a
 * just-processed transaction with its tender, outcome and account information, or from a search
 * result. One output method then delivers it and reports to a listener. The supportedOutputs
 * methods list the ECLReceiptOutputType values open to each kind.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLLanguageInformation;

import java.io.File;
import java.util.List;

/**
 * Creates receipts and sends them to a printer, an email address, a phone, a file or text.
 */
public interface ECLReceiptProcessorInterface {

    List<ECLReceiptOutputType> supportedOutputsForCurrentTransaction();

    List<ECLReceiptOutputType> supportedOutputsForHistoricalTransaction();

    ECLReceiptInterface createReceiptForCurrentTransaction(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLTransactionOutcome transactionOutcome, ECLAccountInformation accountInformation);

    /**
     * Same as the overload above, with a language chosen for the receipt.
     */
    ECLReceiptInterface createReceiptForCurrentTransaction(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLTransactionOutcome transactionOutcome, ECLAccountInformation accountInformation, ECLLanguageInformation language);

    ECLReceiptInterface createReceiptForHistoricalTransaction(ECLTransactionSearchResult transaction);

    void printReceipt(ECLReceiptInterface receipt, ECLPrinterInterface printer, ECLReceiptProcessingListener listener);

    void emailReceipt(ECLReceiptInterface receipt, String emailAddress, ECLReceiptProcessingListener listener);

    void emailReceipt(ECLReceiptInterface receipt, String emailAddress, boolean willSaveEmailAddress, ECLReceiptProcessingListener listener);

    void smsReceipt(ECLReceiptInterface receipt, String phoneNumber, ECLReceiptProcessingListener listener);

    void saveReceiptToFile(ECLReceiptInterface receipt, ECLReceiptProcessingListener listener, File saveDir);

    /**
     * The content listener supplies the line width and alignment bytes and receives the text
     * through notifyReceiptContents. It also gets success or failure, since it extends
     * ECLReceiptProcessingListener.
     */
    void generateReceiptText(ECLReceiptInterface receipt, ECLReceiptContentListener receiptContentListener);
}

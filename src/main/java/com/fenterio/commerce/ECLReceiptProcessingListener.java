package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Receives the result of sending a receipt to an output (printer, email, SMS, file, text).
 */
public interface ECLReceiptProcessingListener {
    void receiptDidSucceed(ECLReceiptInterface receipt, ECLReceiptOutputType outputType);

    /**
     * receipt may be null when no receipt was given.
     */
    void receiptDidFail(ECLReceiptInterface receipt, ECLReceiptOutputType outputType, ECCError error);
}

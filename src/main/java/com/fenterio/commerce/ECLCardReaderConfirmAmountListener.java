package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Receives the cardholder's answer to an amount shown for confirmation on the card reader.
 */
public interface ECLCardReaderConfirmAmountListener {
    void cardReaderProvidedAmountConfirmationResult(ECLCardReaderInterface cardReader,
            ECLCardReaderAmountConfirmationResult amountConfirmationResult);

    void cardReaderConfirmAmountError(ECLCardReaderInterface cardReader, ECCError error);

    void cardReaderProgress(ECLCardReaderInterface cardReader, ECLTransactionProgress progress);
}

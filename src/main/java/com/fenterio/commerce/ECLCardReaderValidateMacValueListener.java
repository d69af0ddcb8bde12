package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Receives the card reader's check of a MAC value.
 */
public interface ECLCardReaderValidateMacValueListener {
    void cardReaderValidatedMacValue(ECLCardReaderInterface cardReader, boolean hasValidMacValue);

    void cardReaderValidateMacValueError(ECLCardReaderInterface cardReader, ECCError error);

    void cardReaderProgress(ECLCardReaderInterface cardReader, ECLTransactionProgress progress);
}

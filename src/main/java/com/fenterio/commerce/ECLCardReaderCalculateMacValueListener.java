package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Receives a MAC value calculated by the card reader.
 */
public interface ECLCardReaderCalculateMacValueListener {
    void cardReaderCalculatedMacValue(ECLCardReaderInterface cardReader, ECLMacValueData macValue);

    void cardReaderCalculateMacValueError(ECLCardReaderInterface cardReader, ECCError error);

    void cardReaderProgress(ECLCardReaderInterface cardReader, ECLTransactionProgress progress);
}

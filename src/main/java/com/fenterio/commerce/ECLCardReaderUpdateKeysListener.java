package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Receives the result of loading keys into the card reader.
 */
public interface ECLCardReaderUpdateKeysListener {
    void cardReaderUpdatedKeys(ECLCardReaderInterface cardReader, ECLCardReaderKeysResult keysResult);

    void cardReaderUpdateKeysError(ECLCardReaderInterface cardReader, ECCError error);

    void cardReaderProgress(ECLCardReaderInterface cardReader, ECLTransactionProgress progress);
}

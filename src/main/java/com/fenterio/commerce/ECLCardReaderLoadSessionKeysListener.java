package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Receives the result of loading session keys into the card reader.
 */
public interface ECLCardReaderLoadSessionKeysListener {
    void cardReaderLoadedSessionKeys(ECLCardReaderInterface cardReader);

    void cardReaderLoadSessionKeysError(ECLCardReaderInterface cardReader, ECCError error);

    void cardReaderProgress(ECLCardReaderInterface cardReader, ECLTransactionProgress progress);
}

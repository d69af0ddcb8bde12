package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Receives the result of cancelling a card data read.
 */
public interface ECLCardReaderCancelRetrieveCardDataListener {
    void cardReaderCancelRetrieveCardDataDidSucceed(ECLCardReaderInterface cardReader);

    void cardReaderCancelRetrieveCardDataDidFail(ECLCardReaderInterface cardReader, ECCError error);
}

/*
 * Result of ECLCardReaderInterface.retrievePin: the PIN arrives as ECLCardReaderPin and a failure
 * as an ECCError, with progress reported as ECLTransactionProgress.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Receives the PIN entered on the card reader.
 */
public interface ECLCardReaderRetrievePinListener {
    void cardReaderProvidedPin(ECLCardReaderInterface cardReader, ECLCardReaderPin pin);

    void cardReaderRetrievePinError(ECLCardReaderInterface cardReader, ECCError error);

    void cardReaderProgress(ECLCardReaderInterface cardReader, ECLTransactionProgress progress);
}

/*
 * Result of ECLCardReaderInterface.retrieveSignature: the signature arrives as ECLSignatureData
 * and a failure as an ECCError, with progress reported as ECLTransactionProgress.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Receives the signature captured on the card reader.
 */
public interface ECLCardReaderRetrieveSignatureListener {
    void cardReaderProvidedSignature(ECLCardReaderInterface cardReader, ECLSignatureData signatureData);

    void cardReaderRetrieveSignatureError(ECLCardReaderInterface cardReader, ECCError error);

    void cardReaderProgress(ECLCardReaderInterface cardReader, ECLTransactionProgress progress);
}

package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Receives the result of showing a form on the card reader.
 */
public interface ECLCardReaderShowFormListener {
    void cardReaderFormShown(ECLCardReaderInterface cardReader, ECLCardReaderInterface.Form form);

    void cardReaderShowFormError(ECLCardReaderInterface cardReader, ECLCardReaderInterface.Form form, ECCError error);

    void cardReaderProgress(ECLCardReaderInterface cardReader, ECLTransactionProgress progress);
}

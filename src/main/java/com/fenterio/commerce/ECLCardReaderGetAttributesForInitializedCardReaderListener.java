/*
 * Pairs a success callback that carries ECLCardReaderAttributes with an error callback that
 * carries an ECCError, and both name the reader concerned.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Receives the attributes of an initialized card reader.
 */
public interface ECLCardReaderGetAttributesForInitializedCardReaderListener {
    void cardReaderGetAttributesForInitializedCardReaderSuccess(ECLCardReaderInterface cardReader,
            ECLCardReaderAttributes cardReaderAttributes);

    void cardReaderGetAttributesForInitializedCardReaderError(ECLCardReaderInterface cardReader, ECCError error);
}

/*
 * Result of ECLCardReaderInterface.retrieveCardData. Swipe reads arrive as ECLMagStripeOnlyData,
 * EMV reads as ECLEmvCardData and failures as an ECCError, with progress reported as
 * ECLTransactionProgress.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Receives card data read outside a transaction (ECLCardReaderInterface.retrieveCardData).
 */
public interface ECLCardReaderRetrieveCardDataListener {
    void cardReaderProvidedSwipeData(ECLCardReaderInterface cardReader, ECLMagStripeOnlyData swipeData);

    void cardReaderProvidedEmvData(ECLCardReaderInterface cardReader, ECLEmvCardData cardData);

    void cardReaderRetrieveCardDataError(ECLCardReaderInterface cardReader, ECCError error);

    void cardReaderProgress(ECLCardReaderInterface cardReader, ECLTransactionProgress progress);
}

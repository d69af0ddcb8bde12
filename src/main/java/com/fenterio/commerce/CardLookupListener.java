package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Receives the end of a card lookup sent through CardLookupReceiver.
 */
interface CardLookupListener {

    void binLookupCompleted(ECLBinLookupResult binLookupResult);

    void cardLookupFailed(ECCError error);
}

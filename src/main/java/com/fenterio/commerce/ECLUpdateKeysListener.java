package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Receives the progress and result of updating the card reader's keys from the server.
 */
public interface ECLUpdateKeysListener {
    void updateKeysProgress(ECLTransactionProgress progress);

    void updateKeysCompleted();

    void updateKeysFailed(ECCError error);
}

package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

import java.util.List;

/**
 * Receives the session keys an account retrieved from the server for the card reader.
 */
public interface ECLAccountRetrieveSessionKeysListener {
    void accountRetrieveSessionKeysDidSucceed(ECLAccountInterface account, List<ECLSessionKey> sessionKeys);

    void accountRetrieveSessionKeysDidFail(ECLAccountInterface account, ECCError error);
}

package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Receives the result of retrieving an account's information from the server.
 */
public interface ECLAccountInformationRetrievalListener {
    void accountInformationRetrievalDidSucceed(ECLAccountInterface account, ECLAccountInformation accountInformation);

    void accountInformationRetrievalDidFail(ECLAccountInterface account, ECCError error);
}

package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLCurrencyCode;

/**
 * Receives the life-cycle events of an account created through ECLCommerce.createAccount.
 */
public interface ECLAccountListener {
    /**
     * The account is ready for use.
     */
    void accountDidInitialize(ECLAccountInterface account);

    /**
     * The account could not be created or initialized. account is null when no account was made.
     */
    void accountDidFailToInitialize(ECLAccountInterface account, ECCError error);

    /**
     * The currency reported by the server for the account differs from the one known before.
     */
    void accountDefaultCurrencyDidChange(ECLAccountInterface account, ECLCurrencyCode newCurrencyCode);
}

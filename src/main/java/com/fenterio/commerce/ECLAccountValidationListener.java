package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Receives the result of validating an account, e.g. after its properties changed.
 */
public interface ECLAccountValidationListener {
    void accountDidValidate(ECLAccountInterface account);

    void accountDidFailToValidate(ECLAccountInterface account, ECCError error);
}

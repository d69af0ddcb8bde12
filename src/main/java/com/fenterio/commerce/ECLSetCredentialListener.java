package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Receives the failure of setting an account's credential.
 */
public interface ECLSetCredentialListener {
    void credentialDidFailToSet(ECLAccountInterface account, ECCError error);
}

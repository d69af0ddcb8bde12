package com.fenterio.commerce;

import java.util.EnumSet;

/**
 * Creates accounts of the host account types it supports (AccountsModule contributes them).
 * ECLCommerce asks through createAccount and getSupportedHostAccountTypes, which reach the
 * implementor's createAccountInterface and getSupportedTypes unless it overrides them.
 */
public interface AccountCreator {

    /**
     * @return the account, or null when this creator cannot serve the listener or host type
     */
    ECLAccountInterface createAccountInterface(ECLAccountListener listener, ECLDispatcher queue, ECLHostAccountType hostAccountType);

    EnumSet<ECLHostAccountType> getSupportedTypes();

    default ECLAccountInterface createAccount(ECLAccountListener listener, ECLDispatcher queue, ECLHostAccountType hostAccountType) {
        return createAccountInterface(listener, queue, hostAccountType);
    }

    default EnumSet<ECLHostAccountType> getSupportedHostAccountTypes() {
        return getSupportedTypes();
    }
}

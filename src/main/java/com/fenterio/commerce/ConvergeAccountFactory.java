/*
 * Builds the account object for the Converge host type. createAccountInterface hands off to
 * createAccount, which acts only on an ECLConvergeAccountListener: it first tries to build
 * ConvergeAccountPlus by reflection and falls back to a plain ConvergeAccount, while any other
 * listener yields null.
 */
package com.fenterio.commerce;

import java.lang.reflect.Constructor;
import java.util.EnumSet;

class ConvergeAccountFactory implements AccountCreator {

    @SuppressWarnings("RedundantThrows")
    @Override
    public ECLAccountInterface createAccountInterface(final ECLAccountListener listener,
                                                      final ECLDispatcher queue,
                                                      final ECLHostAccountType environment) {
        return createAccount(listener, queue, environment);
    }

    @SuppressWarnings("RedundantThrows")
    public Account createAccount(final ECLAccountListener accountListener,
                                 final ECLDispatcher queue,
                                 final ECLHostAccountType environment) {
        // Stays null when the listener is not an ECLConvergeAccountListener, so callers can
        // receive null.
        ConvergeAccount revivedAccount = null;
        if (accountListener instanceof ECLConvergeAccountListener) {
            final ECLConvergeAccountListener virtualMerchantInfo = (ECLConvergeAccountListener) accountListener;
            // check for ConvergeAccountPlus only if ConvergeAccount
            revivedAccount = loadConvergeAccountPlus(virtualMerchantInfo, queue);

            if (revivedAccount == null) {
                revivedAccount = new ConvergeAccount(virtualMerchantInfo, queue);
            }
        }
        return revivedAccount;
    }

    @Override
    public EnumSet<ECLHostAccountType> getSupportedTypes() {
        return EnumSet.of(ECLHostAccountType.Converge);
    }

    private ConvergeAccount loadConvergeAccountPlus(final ECLConvergeAccountListener accountListener, ECLDispatcher queue) {
        try {
            // Passing false loads the class without running its static initializers, using this
            // factory's class loader.
            Class convergeAccountPlus = Class.forName("com.fenterio.commerce.ConvergeAccountPlus", false, getClass().getClassLoader());
            if (convergeAccountPlus != null) {
                // Requires a declared constructor taking exactly (ECLConvergeAccountListener,
                // ECLDispatcher). Any failure here is caught and turned into null, so
                // createAccount falls back to ConvergeAccount: a missing class, a missing
                // constructor, an exception thrown by the constructor, or a result that is not a
                // ConvergeAccount.
                Constructor constructor = convergeAccountPlus.getDeclaredConstructor(ECLConvergeAccountListener.class, ECLDispatcher.class);
                return (ConvergeAccount) constructor.newInstance(accountListener, queue);
            }
        } catch (Exception e) {
            // Ignore - ConvergeAccountPlus is not available, fall back to ConvergeAccount
        }

        return null;
    }
}

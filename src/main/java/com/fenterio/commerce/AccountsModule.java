package com.fenterio.commerce;

import dagger.Provides;

/**
 * Contributes the account creators. Converge is the only host account type, so the set holds one
 * ConvergeAccountFactory.
 */
@dagger.Module
public class AccountsModule {

    @Provides(type = Provides.Type.SET)
    AccountCreator getConvergeAccountCreator() {
        return new ConvergeAccountFactory();
    }
}

/*
 * Dagger factory that contributes a set holding exactly one account creator, obtained from the
 * module's converge creator method.
 */
package com.fenterio.commerce;

import dagger.internal.Factory;

import java.util.Collections;
import java.util.Set;

public final class AccountsModule_ProvidesConvergeAccountCreatorFactory
    implements Factory<Set<AccountCreator>> {
  private final AccountsModule module;

  public AccountsModule_ProvidesConvergeAccountCreatorFactory(AccountsModule module) {
    // Only enforced when JVM assertions are enabled.
    assert module != null;
    this.module = module;
  }

  @Override
  public Set<AccountCreator> get() {
    // Asks the module each time get is called and wraps the single result in an immutable set.
    return Collections.<AccountCreator>singleton(module.getConvergeAccountCreator());
  }

  public static Factory<Set<AccountCreator>> create(AccountsModule module) {
    return new AccountsModule_ProvidesConvergeAccountCreatorFactory(module);
  }
}

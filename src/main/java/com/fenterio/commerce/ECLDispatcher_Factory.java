/*
 * Dagger factory that builds an ECLDispatcher from whatever Handler its provider supplies.
 */
package com.fenterio.commerce;

import dagger.internal.Factory;

import nornelin.os.Handler;

import javax.inject.Provider;

/**
 * Factory that instantiates {@link com.fenterio.commerce.ECLDispatcher} with its constructor dependencies.
 */
public final class ECLDispatcher_Factory implements Factory<ECLDispatcher> {
  private final Provider<Handler> handlerProvider;

  public ECLDispatcher_Factory(Provider<Handler> handlerProvider) {
    // Assertions run only when the JVM enables them; otherwise a null provider is stored and fails
    // only when get is called.
    assert handlerProvider != null;
    this.handlerProvider = handlerProvider;
  }

  @Override
  public ECLDispatcher get() {
    // Asks the provider for a Handler on every call and returns a new dispatcher each time,
    // because no instance is cached here.
    return new ECLDispatcher(handlerProvider.get());
  }

  public static Factory<ECLDispatcher> create(Provider<Handler> handlerProvider) {
    return new ECLDispatcher_Factory(handlerProvider);
  }
}

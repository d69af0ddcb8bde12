/*
 * Dagger factory that supplies a one-element set of check reader device providers. Each call to
 * get asks the module for a new provider built with the dispatcher resolved at that moment.
 */
package com.fenterio.commerce;

import dagger.internal.Factory;

import java.util.Collections;
import java.util.Set;

import javax.inject.Provider;

public final class SimulatedCheckReadersModule_ProvidesSimulatedCheckReaderProviderFactory implements Factory<Set<DeviceProvider<ECLCheckReaderInterface>>> {
  private static final boolean assertionsDisabled = !SimulatedCheckReadersModule_ProvidesSimulatedCheckReaderProviderFactory.class.desiredAssertionStatus();

  private final SimulatedCheckReadersModule module;

  private final Provider<ECLDispatcher> dispatcherProvider;

  public SimulatedCheckReadersModule_ProvidesSimulatedCheckReaderProviderFactory(
      SimulatedCheckReadersModule module, Provider<ECLDispatcher> dispatcherProvider) {
    // Enforced only when assertions are enabled; otherwise null is stored and the failure surfaces
    // when get is called.
    assert module != null;
    this.module = module;
    assert dispatcherProvider != null;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public Set<DeviceProvider<ECLCheckReaderInterface>> get() {
    // No caching: repeated calls yield separate providers, each wrapped in an immutable singleton
    // set.
    return Collections.<DeviceProvider<ECLCheckReaderInterface>>singleton(
        module.createProvider(dispatcherProvider.get()));
  }

  public static Factory<Set<DeviceProvider<ECLCheckReaderInterface>>> create(
      SimulatedCheckReadersModule module, Provider<ECLDispatcher> dispatcherProvider) {
    // Static creation path with the same argument requirements as the constructor.
    return new SimulatedCheckReadersModule_ProvidesSimulatedCheckReaderProviderFactory(
        module, dispatcherProvider);
  }
}

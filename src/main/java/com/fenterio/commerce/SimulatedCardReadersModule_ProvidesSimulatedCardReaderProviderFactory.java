/*
 * Dagger factory that supplies a one-element set of card reader device providers. Each call to get
 * builds a new provider through the module, passing the dispatcher that the injected provider
 * yields at that moment.
 */
package com.fenterio.commerce;

import dagger.internal.Factory;

import java.util.Collections;
import java.util.Set;

import javax.inject.Provider;

public final class SimulatedCardReadersModule_ProvidesSimulatedCardReaderProviderFactory implements Factory<Set<DeviceProvider<ECLCardReaderInterface>>> {
  private static final boolean assertionsDisabled = !SimulatedCardReadersModule_ProvidesSimulatedCardReaderProviderFactory.class.desiredAssertionStatus();

  private final SimulatedCardReadersModule module;

  private final Provider<ECLDispatcher> dispatcherProvider;

  public SimulatedCardReadersModule_ProvidesSimulatedCardReaderProviderFactory(
      SimulatedCardReadersModule module, Provider<ECLDispatcher> dispatcherProvider) {
    // These checks run only when the JVM has assertions enabled; otherwise a null argument is
    // stored unchecked and fails later in get.
    assert module != null;
    this.module = module;
    assert dispatcherProvider != null;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public Set<DeviceProvider<ECLCardReaderInterface>> get() {
    // Nothing is cached, so two calls create two distinct providers; Collections.singleton returns
    // an immutable set.
    return Collections.<DeviceProvider<ECLCardReaderInterface>>singleton(
        module.createProvider(dispatcherProvider.get()));
  }

  public static Factory<Set<DeviceProvider<ECLCardReaderInterface>>> create(
      SimulatedCardReadersModule module, Provider<ECLDispatcher> dispatcherProvider) {
    // Static entry point equivalent to the constructor, with the same argument rules.
    return new SimulatedCardReadersModule_ProvidesSimulatedCardReaderProviderFactory(
        module, dispatcherProvider);
  }
}

/*
 * Dagger factory that supplies a one-element set of printer device providers. Each get call has
 * the module create a new provider from the currently provided dispatcher.
 */
package com.fenterio.commerce;

import dagger.internal.Factory;

import java.util.Collections;
import java.util.Set;

import javax.inject.Provider;

public final class SimulatedPrintersModule_ProvidesSimulatedPrinterProviderFactory implements Factory<Set<DeviceProvider<ECLPrinterInterface>>> {
  private static final boolean assertionsDisabled = !SimulatedPrintersModule_ProvidesSimulatedPrinterProviderFactory.class.desiredAssertionStatus();

  private final SimulatedPrintersModule module;

  private final Provider<ECLDispatcher> dispatcherProvider;

  public SimulatedPrintersModule_ProvidesSimulatedPrinterProviderFactory(
      SimulatedPrintersModule module, Provider<ECLDispatcher> dispatcherProvider) {
    // These asserts are active only with JVM assertions enabled; without them, null arguments are
    // accepted here.
    assert module != null;
    this.module = module;
    assert dispatcherProvider != null;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public Set<DeviceProvider<ECLPrinterInterface>> get() {
    // The dispatcher is fetched on every call rather than at construction, and the resulting set
    // cannot be modified.
    return Collections.<DeviceProvider<ECLPrinterInterface>>singleton(
        module.createProvider(dispatcherProvider.get()));
  }

  public static Factory<Set<DeviceProvider<ECLPrinterInterface>>> create(
      SimulatedPrintersModule module, Provider<ECLDispatcher> dispatcherProvider) {
    // Same as calling the constructor directly.
    return new SimulatedPrintersModule_ProvidesSimulatedPrinterProviderFactory(
        module, dispatcherProvider);
  }
}

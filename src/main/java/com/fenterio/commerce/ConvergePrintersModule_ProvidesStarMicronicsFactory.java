/*
 * Wraps a module method as a Dagger factory: each get() fetches a dispatcher from the injected
 * provider, hands it to the module's printer-provider method and returns that device provider
 * inside a one-element set.
 */
package com.fenterio.commerce;

import dagger.internal.Factory;

import java.util.Collections;
import java.util.Set;

import javax.inject.Provider;

public final class ConvergePrintersModule_ProvidesStarMicronicsFactory
    implements Factory<Set<DeviceProvider<ECLPrinterInterface>>> {
  private final ConvergePrintersModule module;
  private final Provider<ECLDispatcher> dispatcherProvider;

  public ConvergePrintersModule_ProvidesStarMicronicsFactory(
      ConvergePrintersModule module, Provider<ECLDispatcher> dispatcherProvider) {
    assert module != null;
    this.module = module;
    assert dispatcherProvider != null;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public Set<DeviceProvider<ECLPrinterInterface>> get() {
    // The dispatcher provider is queried and the module method invoked on every call, with nothing
    // cached here, and the singleton set rejects later modification.
    return Collections.<DeviceProvider<ECLPrinterInterface>>singleton(
        module.providesStarMicronics(dispatcherProvider.get()));
  }

  public static Factory<Set<DeviceProvider<ECLPrinterInterface>>> create(
      ConvergePrintersModule module, Provider<ECLDispatcher> dispatcherProvider) {
    return new ConvergePrintersModule_ProvidesStarMicronicsFactory(module, dispatcherProvider);
  }
}

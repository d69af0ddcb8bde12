/*
 * Exposes providesNetworkManager as a Factory. Because that method builds its own context, this
 * factory needs only the module and no other Provider. Each get yields a new manager or throws if
 * the method returned null.
 */
package nornelin;

import dagger.internal.Factory;

public final class NornelinAndroidModule_ProvidesNetworkManagerFactory implements Factory<nornelin.network.NetworkManager> {
  private final NornelinAndroidModule module;

  public NornelinAndroidModule_ProvidesNetworkManagerFactory(NornelinAndroidModule module) {
    // The module is checked once here, so later get calls can use it without checking.
    if (module == null) {
      throw new AssertionError();
    }
    this.module = module;
  }

  @Override
  public nornelin.network.NetworkManager get() {    
    nornelin.network.NetworkManager provided = module.providesNetworkManager();
    // Enforces that non-@Nullable provider methods never hand out null.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<nornelin.network.NetworkManager> create(NornelinAndroidModule module) {    
    return new NornelinAndroidModule_ProvidesNetworkManagerFactory(module);
  }
}

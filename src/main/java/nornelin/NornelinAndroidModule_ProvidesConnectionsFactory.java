/*
 * Exposes the module's providesConnections through Dagger's Factory interface. Each get delegates
 * to that method, and a null result is turned into a NullPointerException. The static create
 * method is the intended way to build an instance from a module.
 */
package nornelin;

import dagger.internal.Factory;

public final class NornelinAndroidModule_ProvidesConnectionsFactory implements Factory<nornelin.hardware.Connections> {
  private final NornelinAndroidModule module;

  public NornelinAndroidModule_ProvidesConnectionsFactory(NornelinAndroidModule module) {
    // The module is required. Without it, construction fails with an AssertionError.
    if (module == null) {
      throw new AssertionError();
    }
    this.module = module;
  }

  @Override
  public nornelin.hardware.Connections get() {    
    nornelin.hardware.Connections provided = module.providesConnections();
    // Guards the non-null contract of the @Provides method on every call.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<nornelin.hardware.Connections> create(NornelinAndroidModule module) {    
    return new NornelinAndroidModule_ProvidesConnectionsFactory(module);
  }
}

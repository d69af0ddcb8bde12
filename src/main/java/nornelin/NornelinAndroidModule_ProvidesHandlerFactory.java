/*
 * Same shape for the Handler: the module is fixed at construction, a null module fails with
 * AssertionError, and each get() calls providesHandler() anew.
 */
package nornelin;

import dagger.internal.Factory;

public final class NornelinAndroidModule_ProvidesHandlerFactory implements Factory<nornelin.os.Handler> {
  private final NornelinAndroidModule module;

  public NornelinAndroidModule_ProvidesHandlerFactory(NornelinAndroidModule module) {
    if (module == null) {
      throw new AssertionError();
    }
    this.module = module;
  }

  @Override
  public nornelin.os.Handler get() {    
    nornelin.os.Handler provided = module.providesHandler();
    // The provides method is not marked nullable, so a null handler ends the lookup with
    // NullPointerException.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<nornelin.os.Handler> create(NornelinAndroidModule module) {    
    return new NornelinAndroidModule_ProvidesHandlerFactory(module);
  }
}

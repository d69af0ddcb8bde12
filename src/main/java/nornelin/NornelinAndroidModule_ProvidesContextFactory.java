/*
 * Hands the module's Context to Dagger: the constructor or create() binds one module, and each
 * get() asks that module again, with nothing cached here.
 */
package nornelin;

import dagger.internal.Factory;

public final class NornelinAndroidModule_ProvidesContextFactory implements Factory<nornelin.content.Context> {
  private final NornelinAndroidModule module;

  public NornelinAndroidModule_ProvidesContextFactory(NornelinAndroidModule module) {
    if (module == null) {
      throw new AssertionError();
    }
    this.module = module;
  }

  @Override
  public nornelin.content.Context get() {    
    nornelin.content.Context provided = module.providesContext();
    // A null context is refused at lookup time instead of reaching the objects that depend on it.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<nornelin.content.Context> create(NornelinAndroidModule module) {    
    return new NornelinAndroidModule_ProvidesContextFactory(module);
  }
}

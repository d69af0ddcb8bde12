/*
 * Adapts the module's providesBase64 method to Dagger's Factory interface. create wraps a module,
 * and each get call runs providesBase64 again and returns its result.
 */
package nornelin;

import dagger.internal.Factory;

public final class NornelinAndroidModule_ProvidesBase64Factory implements Factory<nornelin.util.Base64> {
  private final NornelinAndroidModule module;

  public NornelinAndroidModule_ProvidesBase64Factory(NornelinAndroidModule module) {
    // Rejects a missing module here, so get never has to check it.
    if (module == null) {
      throw new AssertionError();
    }
    this.module = module;
  }

  @Override
  public nornelin.util.Base64 get() {    
    nornelin.util.Base64 provided = module.providesBase64();
    // A null return counts as an error, because the provider method is not marked @Nullable.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<nornelin.util.Base64> create(NornelinAndroidModule module) {    
    return new NornelinAndroidModule_ProvidesBase64Factory(module);
  }
}

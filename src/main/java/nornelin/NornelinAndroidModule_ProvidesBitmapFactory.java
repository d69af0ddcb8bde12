/*
 * Exposes providesBitmap as a Factory for Dagger. Every get call asks the module again, so each
 * caller gets whatever new Bitmap that method builds. A null from it is reported at once.
 */
package nornelin;

import dagger.internal.Factory;

public final class NornelinAndroidModule_ProvidesBitmapFactory implements Factory<nornelin.graphics.Bitmap> {
  private final NornelinAndroidModule module;

  public NornelinAndroidModule_ProvidesBitmapFactory(NornelinAndroidModule module) {
    // A null module stops construction with an AssertionError.
    if (module == null) {
      throw new AssertionError();
    }
    this.module = module;
  }

  @Override
  public nornelin.graphics.Bitmap get() {    
    nornelin.graphics.Bitmap provided = module.providesBitmap();
    // Fails fast instead of injecting null into a consumer.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<nornelin.graphics.Bitmap> create(NornelinAndroidModule module) {    
    return new NornelinAndroidModule_ProvidesBitmapFactory(module);
  }
}

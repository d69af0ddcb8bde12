/*
 * Builds BitmapFactory instances for the graph from two inputs: the module and a Provider of
 * Bitmap. Both are checked for null once, at construction. Each get passes the same stored
 * bitmapProvider to providesBitmapFactory, so all factories share one source of Bitmaps but are
 * themselves new objects.
 */
package nornelin;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NornelinAndroidModule_ProvidesBitmapFactoryFactory implements Factory<nornelin.graphics.BitmapFactory> {
  private final NornelinAndroidModule module;
  /**
   * The same Provider is handed to every BitmapFactory this object creates.
   */
  private final Provider<nornelin.graphics.Bitmap> bitmapProvider;

  public NornelinAndroidModule_ProvidesBitmapFactoryFactory(NornelinAndroidModule module, Provider<nornelin.graphics.Bitmap> bitmapProvider) {
    if (module == null) {
      throw new AssertionError();
    }
    this.module = module;
    // Checked separately from the module, so either missing argument stops construction with an
    // AssertionError.
    if (bitmapProvider == null) {
      throw new AssertionError();
    }
    this.bitmapProvider = bitmapProvider;
  }

  @Override
  public nornelin.graphics.BitmapFactory get() {    
    nornelin.graphics.BitmapFactory provided = module.providesBitmapFactory(bitmapProvider);
    // The module method must not return null. That case ends in a NullPointerException.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<nornelin.graphics.BitmapFactory> create(NornelinAndroidModule module, Provider<nornelin.graphics.Bitmap> bitmapProvider) {    
    return new NornelinAndroidModule_ProvidesBitmapFactoryFactory(module, bitmapProvider);
  }
}

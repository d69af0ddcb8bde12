/*
 * Builds Bitmap instances either blank, by taking one from the injected provider and initializing
 * it to the requested size and mode, or by decoding encoded image bytes into an AndroidBitmap.
 */
package nornelin.graphics.android;

import nornelin.graphics.Bitmap;
import nornelin.graphics.BitmapFactory;

import javax.inject.Provider;

public class AndroidBitmapFactory implements BitmapFactory {
    private final Provider<Bitmap> bitmapProvider;

    public AndroidBitmapFactory(Provider<Bitmap> bitmapProvider) {
        this.bitmapProvider = bitmapProvider;
    }

    @Override
    public Bitmap createBitmap(int width, int height, Bitmap.Config mode) {
        Bitmap bitmap = bitmapProvider.get();
        bitmap.initialize(width, height, mode);
        return bitmap;
    }

    @Override
    public Bitmap createBitmap(byte[] bytes) {
        // Android returns null for bytes it cannot decode, and the wrapped AndroidBitmap then
        // reports a size of 0.
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return new AndroidBitmap(bitmap);
    }
}

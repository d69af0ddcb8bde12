package nornelin.graphics;

/**
 * Creates platform bitmaps, blank or decoded from image bytes.
 */
public interface BitmapFactory {
    Bitmap createBitmap(int width, int height, Bitmap.Config config);

    Bitmap createBitmap(byte[] bytes);
}

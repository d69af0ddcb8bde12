/*
 * Abstract bitmap that the SDK's image code works through, with a platform subclass doing the
 * pixel work. A bitmap is sized by initialize or made by a BitmapFactory, then converted, trimmed,
 * filled, overlaid with text or scaled, and finally compressed to a stream.
 */
package nornelin.graphics;

import java.io.OutputStream;

/**
 * Platform-neutral bitmap.
 */
public abstract class Bitmap {

    public enum Config {
        BLACK_AND_WHITE
    }

    public enum CompressFormat {
        JPEG,
        PNG
    }

    public abstract void initialize(int width, int height, Config config);

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void convertToBlackAndWhite();

    public abstract void trimWhiteSpaceAroundEdges();

    /**
     * Returns whether writing the image to the stream succeeded.
     */
    public abstract boolean compress(CompressFormat format, int quality, OutputStream stream);

    public abstract void fillWithColor(int leftX, int leftY, int width, int height, Color color);

    public abstract void overlayWithText(String text, Color color);

    public abstract int getRGB(int x, int y);

    public abstract void scaleImage(int dstWidth, int dstHeight, boolean filter);
}

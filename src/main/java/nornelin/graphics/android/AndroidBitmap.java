/*
 * Wraps an Android bitmap behind the shared Bitmap type so callers can size, recolor, crop, fill,
 * scale, read pixels from and compress it. The wrapped bitmap is null until it is passed in or
 * created by initialize, and most methods then return early or report 0. Each transform swaps in a
 * new Android bitmap rather than editing pixels in place, except fillWithColor, which draws onto
 * the current one.
 */
package nornelin.graphics.android;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import nornelin.graphics.Bitmap;
import nornelin.graphics.Color;

import java.io.OutputStream;

/**
 * Bitmap backed by an Android bitmap.
 */
public class AndroidBitmap extends Bitmap {
    private android.graphics.Bitmap androidBitmap;

    /**
     * Set only by convertToBlackAndWhite, so it records whether that conversion has already run on
     * this instance.
     */
    private Config mode;

    public AndroidBitmap() {
    }

    public AndroidBitmap(android.graphics.Bitmap bitmap) {
        this.androidBitmap = bitmap;
    }

    @Override
    public void initialize(int width, int height, Config mode) {
        // The pixel format is ARGB_8888 for every mode value passed in.
        androidBitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
    }

    @Override
    public int getWidth() {
        if (androidBitmap == null) {
            return 0;
        } else {
            return androidBitmap.getWidth();
        }
    }

    @Override
    public int getHeight() {
        if (androidBitmap == null) {
            return 0;
        } else {
            return androidBitmap.getHeight();
        }
    }

    @Override
    public void convertToBlackAndWhite() {
        if (androidBitmap == null || mode == Config.BLACK_AND_WHITE) {
            return;
        }

        // A saturation of 0 in the color matrix removes all color, so drawing through the filter
        // into a fresh bitmap yields a grayscale copy; setting the mode afterwards makes repeat
        // calls return at once.
        android.graphics.Bitmap bmpMonochrome = android.graphics.Bitmap.createBitmap(
                androidBitmap.getWidth(), androidBitmap.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpMonochrome);
        ColorMatrix ma = new ColorMatrix();
        ma.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(ma));
        canvas.drawBitmap(androidBitmap, 0, 0, paint);

        androidBitmap = bmpMonochrome;

        mode = Config.BLACK_AND_WHITE;
    }

    @Override
    public void trimWhiteSpaceAroundEdges() {
        if (androidBitmap == null) {
            return;
        }

        int width = androidBitmap.getWidth();
        int height = androidBitmap.getHeight();

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = -1;
        int maxY = -1;

        // Any pixel other than opaque white counts as content; e.g. in a 4x3 image whose only such
        // pixels are at (1,0) and (2,2), the bounds become x 1..2 and y 0..2, giving a 2x3 crop
        // starting at (1,0).
        int backgroundColor = 0xffffffff;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgbForPixel = androidBitmap.getPixel(x, y);
                if (rgbForPixel != backgroundColor) {
                    minX = Math.min(x, minX);
                    minY = Math.min(y, minY);
                    maxX = Math.max(x, maxX);
                    maxY = Math.max(y, maxY);
                }
            }
        }

        // maxX stays -1 only when every pixel is white, and the bitmap is then left unchanged.
        if (maxX < 0) {
            return;
        }

        androidBitmap = android.graphics.Bitmap.createBitmap(androidBitmap, minX, minY, maxX - minX + 1, maxY - minY + 1);
    }

    public android.graphics.Bitmap getAndroidBitmap() {
        return androidBitmap;
    }

    @Override
    public boolean compress(CompressFormat format, int quality, OutputStream stream) {
        return androidBitmap.compress(convertCompressFormat(format), quality, stream);
    }

    /**
     * Any format other than PNG is encoded as JPEG.
     */
    private android.graphics.Bitmap.CompressFormat convertCompressFormat(CompressFormat format) {
        switch(format) {
            case PNG:
                return android.graphics.Bitmap.CompressFormat.PNG;
            case JPEG:
                return android.graphics.Bitmap.CompressFormat.JPEG;
            default:
                return android.graphics.Bitmap.CompressFormat.JPEG;
        }
    }

    @Override
    public void fillWithColor(int leftX, int leftY, int width, int height, Color bitmapColor) {
        if (androidBitmap == null) {
            return;
        }

        Canvas canvas = new Canvas(androidBitmap);
        Paint paint = new Paint();
        paint.setColor(convertColor(bitmapColor));
        paint.setStyle(Paint.Style.FILL);
        // The right and bottom edges are exclusive, so leftX 10 with width 5 paints columns 10 to
        // 14.
        canvas.drawRect(
                leftX,
                leftY,
                leftX + width,
                leftY + height,
                paint
        );
    }

    @Override
    public void overlayWithText(String text, Color bitmapColor) {

    }

    /**
     * BLACK maps to opaque black and every other color to opaque white.
     */
    private int convertColor(Color color) {
        switch(color) {
            case BLACK:
                return 0xff000000;
            default:
                return 0xffffffff;
        }
    }

    @Override
    public int getRGB(int x, int y) {
        if (androidBitmap == null) {
            return 0;
        } else {
            return androidBitmap.getPixel(x, y);
        }
    }

    @Override
    public void scaleImage(int dstWidth, int dstHeight, boolean filter) {
        // The filter flag is passed to Android to choose smoothed or nearest-pixel scaling.
        androidBitmap = android.graphics.Bitmap.createScaledBitmap(
                androidBitmap, dstWidth, dstHeight, filter);
    }
}

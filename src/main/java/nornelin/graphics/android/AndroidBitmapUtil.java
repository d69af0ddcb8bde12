/*
 * Renders stroke data as an Android image: the raw bytes are converted to point data, the canvas
 * is sized from that data, and each segment is drawn as a black line on a white background before
 * being wrapped as an AndroidBitmap.
 */
package nornelin.graphics.android;

import android.graphics.Canvas;
import android.graphics.Paint;

import nornelin.graphics.Bitmap;
import nornelin.graphics.BitmapUtil;

import java.io.IOException;

/**
 * Utility methods for converting between different representations of signatures.
 */
public class AndroidBitmapUtil extends BitmapUtil {
    public static Bitmap convertToBitmap(byte[] imageBinary, int length) throws IOException {
        BitmapUtil.SigPtData sigPtData = convertToPointData(imageBinary, length, false);

        int width = getSigPtDataWidth(sigPtData);
        int height = getSigPtDataHeight(sigPtData);

        android.graphics.Bitmap androidImage = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        // A new bitmap starts fully transparent, so it is painted opaque white before the strokes
        // are drawn.
        androidImage.eraseColor(0xffffffff);
        Canvas canvas = new Canvas(androidImage);

        Paint paint = new Paint();
        paint.setColor(0xff000000);
        paint.setStyle(Paint.Style.STROKE);

        for(int[] line : convertToImage(sigPtData)) {
            // Each entry holds the start point in elements 0 and 1 and the end point in elements 2
            // and 3.
            canvas.drawLine(line[0], line[1], line[2], line[3], paint);
        }

        return new AndroidBitmap(androidImage);
    }
}

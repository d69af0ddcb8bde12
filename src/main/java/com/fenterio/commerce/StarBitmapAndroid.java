package com.fenterio.commerce;

import com.starmicronics.stario.StarIOPortException;

import nornelin.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * A bitmap turned into printer dots: scaled down (nearest pixel) to at most maxWidth dots wide,
 * then each pixel is black or white by its luminance, either by a plain threshold or, with
 * dithering, by spreading each pixel's error to its neighbours (Floyd-Steinberg). Transparent
 * pixels are white. The dots can be given as raster lines or as one raster bit image.
 */
class StarBitmapAndroid {

    private static final int THRESHOLD = 128;

    private final int maxWidth;
    private final int width;
    private final int height;
    private final boolean[][] dots;

    StarBitmapAndroid(Bitmap bitmap, boolean supportDithering, int maxWidth) {
        this.maxWidth = maxWidth;
        int sourceWidth = bitmap == null ? 0 : bitmap.getWidth();
        int sourceHeight = bitmap == null ? 0 : bitmap.getHeight();
        if (sourceWidth > maxWidth && maxWidth > 0) {
            this.width = maxWidth;
            this.height = Math.max(1, (int) ((long) sourceHeight * maxWidth / sourceWidth));
        } else {
            this.width = sourceWidth;
            this.height = sourceHeight;
        }
        int[][] luminance = new int[this.height][this.width];
        for (int y = 0; y < this.height; y++) {
            int sourceY = (int) ((long) y * sourceHeight / this.height);
            for (int x = 0; x < this.width; x++) {
                int sourceX = (int) ((long) x * sourceWidth / this.width);
                luminance[y][x] = luminance(bitmap.getRGB(sourceX, sourceY));
            }
        }
        this.dots = supportDithering ? dither(luminance) : threshold(luminance);
    }

    private static int luminance(int argb) {
        int alpha = (argb >>> 24) & 0xff;
        if (alpha < THRESHOLD) {
            return 255;
        }
        int red = (argb >> 16) & 0xff;
        int green = (argb >> 8) & 0xff;
        int blue = argb & 0xff;
        return (red * 299 + green * 587 + blue * 114) / 1000;
    }

    private boolean[][] threshold(int[][] luminance) {
        boolean[][] result = new boolean[this.height][this.width];
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                result[y][x] = luminance[y][x] < THRESHOLD;
            }
        }
        return result;
    }

    private boolean[][] dither(int[][] luminance) {
        boolean[][] result = new boolean[this.height][this.width];
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                int old = luminance[y][x];
                boolean black = old < THRESHOLD;
                result[y][x] = black;
                int error = old - (black ? 0 : 255);
                spread(luminance, x + 1, y, error * 7 / 16);
                spread(luminance, x - 1, y + 1, error * 3 / 16);
                spread(luminance, x, y + 1, error * 5 / 16);
                spread(luminance, x + 1, y + 1, error / 16);
            }
        }
        return result;
    }

    private void spread(int[][] luminance, int x, int y, int error) {
        if (x >= 0 && x < this.width && y < this.height) {
            luminance[y][x] += error;
        }
    }

    /**
     * One row of dots, eight to a byte, most significant bit leftmost.
     */
    private byte[] row(int y) {
        byte[] bytes = new byte[(this.width + 7) / 8];
        for (int x = 0; x < this.width; x++) {
            if (this.dots[y][x]) {
                bytes[x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return bytes;
    }

    /**
     * One raster line per row ('b', byte count low, high, data), for use inside a raster document.
     * With trimTrailingWhite each line leaves out its trailing white bytes; the printer fills the
     * rest of the line with white.
     */
    byte[] getImageRasterDataForPrinting_Standard(boolean trimTrailingWhite) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int y = 0; y < this.height; y++) {
            byte[] row = row(y);
            int length = row.length;
            if (trimTrailingWhite) {
                while (length > 0 && row[length - 1] == 0) {
                    length--;
                }
            }
            out.write('b');
            out.write(length & 0xff);
            out.write((length >> 8) & 0xff);
            out.write(row, 0, length);
        }
        return out.toByteArray();
    }

    /**
     * The image as one raster bit image (GS v 0, normal density: width in bytes and height in dots,
     * low byte first, then the rows). With skipWhiteRows, runs of white rows are left out of the
     * image and sent as a paper feed of that many dots (ESC J) between image parts. With
     * centerInWidth the rows are shifted right to the middle of the widest row the printer was
     * given (maxWidth), rounded to whole bytes.
     */
    byte[] getImageEscPosDataForPrinting(boolean skipWhiteRows, boolean centerInWidth) throws StarIOPortException {
        int bytesPerRow = (this.width + 7) / 8;
        if (bytesPerRow > 0xffff || this.height > 0xffff) {
            throw new StarIOPortException("Image too large: " + this.width + "x" + this.height);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int y = 0;
        while (y < this.height) {
            if (skipWhiteRows && isWhite(y)) {
                int white = 0;
                while (y < this.height && isWhite(y)) {
                    white++;
                    y++;
                }
                while (white > 0) {
                    int feed = Math.min(white, 255);
                    out.write(0x1b);
                    out.write('J');
                    out.write(feed);
                    white -= feed;
                }
                continue;
            }
            int end = y + 1;
            while (end < this.height && !(skipWhiteRows && isWhite(end))) {
                end++;
            }
            writeBitImage(out, y, end, centerInWidth ? Math.max(0, ((this.maxWidth + 7) / 8 - bytesPerRow) / 2) : 0);
            y = end;
        }
        return out.toByteArray();
    }

    private boolean isWhite(int y) {
        for (int x = 0; x < this.width; x++) {
            if (this.dots[y][x]) {
                return false;
            }
        }
        return true;
    }

    private void writeBitImage(ByteArrayOutputStream out, int startRow, int endRow, int padBytes) {
        int bytesPerRow = padBytes + (this.width + 7) / 8;
        int rows = endRow - startRow;
        out.write(0x1d);
        out.write('v');
        out.write('0');
        out.write(0);
        out.write(bytesPerRow & 0xff);
        out.write((bytesPerRow >> 8) & 0xff);
        out.write(rows & 0xff);
        out.write((rows >> 8) & 0xff);
        for (int y = startRow; y < endRow; y++) {
            for (int i = 0; i < padBytes; i++) {
                out.write(0);
            }
            byte[] row = row(y);
            out.write(row, 0, row.length);
        }
    }
}

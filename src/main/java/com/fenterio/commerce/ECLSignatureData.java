/*
 * Holds a captured signature either as text in a given Format or as a Bitmap that is encoded to
 * Base64 JPEG text on first request and cached in data. getData encodes at full quality, while
 * getCompressedSignatureData scales the image down and lowers JPEG quality to approach a byte
 * limit. Whichever of the two runs first fills data, and every later call of either returns that
 * cached text unchanged.
 */
package com.fenterio.commerce;

import nornelin.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ECLSignatureData {
  private static final int compressionStep = 8;
  private static final int minCompression = 5;
  private static final int maxWidth = 500;
  private static final int maxHeight = 200;

  public enum Format {
    RBA_LEGACY_BASE64, SIG_BIN_2, JPG
  }

  private Format format;
  private String data;
  private Bitmap bitmap;
  private boolean empty;

  public ECLSignatureData(Bitmap img) {
    this.bitmap = img;
    this.format = Format.JPG;
  }

  ECLSignatureData(Format format, String data) {
    this.format = format;
    this.data = data;
  }

  ECLSignatureData() {
  }

  /**
   * Sets only the empty flag. isEmpty is what tells this instance apart from one made with the
   * no-argument constructor.
   */
  static ECLSignatureData createEmpty() {
    ECLSignatureData data = new ECLSignatureData();
    data.empty = true;
    return data;
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  public String getData() {
    if (data == null && bitmap != null) {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
      data = toBase64(out.toByteArray());
    }

    return data;
  }

  /**
   * Does nothing when data is already set, the bitmap is null or the limit is not positive. The
   * size is checked against the raw JPEG bytes, before Base64 encoding makes them longer.
   */
  public String getCompressedSignatureData(final int maxSizeAllowed) {
    if (data == null && bitmap != null && maxSizeAllowed > 0) {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();

      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
      int bufferSize = out.size();
      int count = 0;
      int compression = 100;
      // Downscale first, then lower the JPEG quality until the output fits
      while (bufferSize > maxSizeAllowed) {
        count++;
        out.reset();
        int difference = bufferSize - maxSizeAllowed;

        // Runs only when both dimensions exceed the limits. For example, a 600 by 150 image skips
        // scaling and goes straight to the quality steps.
        if (bitmap.getWidth() > maxWidth && bitmap.getHeight() > maxHeight) {
          bitmap.scaleImage(maxWidth, maxHeight, true);
          bitmap.compress(Bitmap.CompressFormat.JPEG, compression, out);
        } else if (count == 2) {
          compression = getCompressionForDifference(difference);
          bitmap.compress(Bitmap.CompressFormat.JPEG, compression, out);
        } else if (count <= 5 && compression - compressionStep >= minCompression) {
          compression -= compressionStep;
          bitmap.compress(Bitmap.CompressFormat.JPEG, compression, out);
        } else {
          bitmap.compress(Bitmap.CompressFormat.JPEG, minCompression, out);
          break;
        }
        bufferSize = out.size();
      }

      data = toBase64(out.toByteArray());
    }

    return data;
  }

  private int getCompressionForDifference(int difference) {
    if (difference < 10000) {
      return 90;
    } else if (difference < 20000) {
      return 75;
    } else if (difference < 30000) {
      return 60;
    } else if (difference < 40000) {
      return 45;
    } else {
      return 30;
    }
  }

  private String toBase64(byte[] pngBytes) {
    return ECLCommerce.commerceFactories.getBase64().encodeToString(pngBytes, 0);
  }

  public Format getFormat() {
    return format;
  }

  boolean isEmpty() {
    return empty;
  }

}

package com.fenterio.commerce;

import nornelin.graphics.Bitmap;

import java.nio.charset.Charset;

/**
 * The output side of receipt formatting: the control bytes for alignment, emphasis, font size,
 * colour, feed and images, the line width and the charset text is encoded in.
 */
public interface FormatProvider {

    /**
     * Print colours a formatter can ask for.
     */
    enum Color {
        RED
    }

    byte[] getInitialFormattingBytes();

    byte[] getRightAlignmentBytes();

    byte[] getLeftAlignmentBytes();

    byte[] getCenterAlignmentBytes();

    byte[] getFeedBytes();

    byte[] getEmphasizedText(boolean emphasize);

    byte[] getBigFontBytes(boolean big);

    byte[] getColorBytes(Color color);

    int getWidthInCharacters();

    byte[] getPrintImageBytes(Bitmap bitmap, boolean cutAfterPrinting);

    Bitmap convertBase64ToBitmap(String base64BinaryImage);

    Bitmap convertSigBin2ToBitmap(String sigBin2Image);

    Charset getCharset();
}

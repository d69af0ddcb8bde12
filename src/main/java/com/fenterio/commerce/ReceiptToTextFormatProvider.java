/*
 * Supplies formatting for plain-text receipt output: alignment bytes and line width come from the
 * wrapped content listener, and most other control sequences are empty arrays. Image methods
 * return nothing, and text is encoded as UTF-8.
 */
package com.fenterio.commerce;

import nornelin.graphics.Bitmap;

import java.nio.charset.Charset;

public class ReceiptToTextFormatProvider implements FormatProvider {

    /**
     * Fallback line width, used when the listener is null or reports no positive width.
     */
    private final int width = 50;

    private final ECLReceiptContentListener contentListener;

    ReceiptToTextFormatProvider(ECLReceiptContentListener contentListener) {
        this.contentListener = contentListener;
    }

    @Override
    public byte[] getInitialFormattingBytes() {
        // Plain text needs no setup sequence, so an empty array adds nothing to the output.
        return new byte[0];
    }

    @Override
    public byte[] getRightAlignmentBytes() {
        return contentListener.getRightAlignmentBytes();
    }

    @Override
    public byte[] getLeftAlignmentBytes() {
        return contentListener.getLeftAlignmentBytes();
    }

    @Override
    public byte[] getCenterAlignmentBytes() {
        return contentListener.getCenterAlignmentBytes();
    }

    @Override
    public byte[] getFeedBytes() {
        return new byte[0];
    }

    @Override
    public byte[] getEmphasizedText(boolean emphasize) {
        return new byte[0];
    }

    @Override
    public byte[] getBigFontBytes(boolean big) {
        return new byte[0];
    }

    @Override
    public byte[] getColorBytes(Color color) {
        return new byte[0];
    }

    @Override
    public int getWidthInCharacters() {
        // For example, a listener reporting 0 or -3 gives 50, and one reporting 32 gives 32. The
        // listener is queried twice.
        if (contentListener != null && contentListener.getNumberOfCharactersPerLine() > 0) {
            return contentListener.getNumberOfCharactersPerLine();
        }
        return width;
    }

    @Override
    public byte[] getPrintImageBytes(Bitmap bitmap, boolean cutAfterPrinting) {
        return new byte[0];
    }

    @Override
    public Bitmap convertBase64ToBitmap(String base64BinaryImage) {
        // Images are not converted for text output; callers get null instead of a bitmap.
        return null;
    }

    @Override
    public Bitmap convertSigBin2ToBitmap(String sigBin2URL) {
        return null;
    }

    @Override
    public Charset getCharset() {
        return Charset.forName("UTF-8");
    }
}

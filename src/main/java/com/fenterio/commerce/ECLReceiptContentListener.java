package com.fenterio.commerce;

/**
 * Receipt listener that receives the receipt as text, laid out with the line width and alignment
 * bytes it supplies.
 */
public interface ECLReceiptContentListener extends ECLReceiptProcessingListener {
    int getNumberOfCharactersPerLine();

    byte[] getLeftAlignmentBytes();

    byte[] getCenterAlignmentBytes();

    byte[] getRightAlignmentBytes();

    void notifyReceiptContents(ECLReceiptInterface receipt, String receiptTextContents);
}

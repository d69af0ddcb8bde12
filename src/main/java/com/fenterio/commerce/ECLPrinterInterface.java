package com.fenterio.commerce;

import nornelin.graphics.Bitmap;

/**
 * A receipt printer.
 */
public interface ECLPrinterInterface extends ECLDeviceInterface {

    String getPrinterName();

    boolean isPrinterOnline();

    /**
     * @return null when the printer can print now, else the reason it cannot
     */
    ECLCommerceError validate();

    void printFormattedText(String formattedText, ECLPrinterListener listener);

    void printImage(Bitmap image, ECLPrinterListener listener);
}

package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Receives the result of a print job.
 */
public interface ECLPrinterListener {
    void printDidSucceed(ECLPrinterInterface printer);

    void printDidFail(ECLPrinterInterface printer, ECCError error);
}

/*
 * Adds printer fault reports to the device status callbacks. Cover-open and over-temperature pass
 * only the printer, while the other four faults also pass an ECCError with the detail.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Device status listener that also receives the printer's own fault conditions.
 */
public interface ECLPrinterStatusListener extends ECLDeviceStatusListener {
    void printerCoverOpen(ECLPrinterInterface printer);

    void printerOverTemp(ECLPrinterInterface printer);

    void printerUnrecoverableError(ECLPrinterInterface printer, ECCError error);

    void printerPaperSizeError(ECLPrinterInterface printer, ECCError error);

    void printerCutterError(ECLPrinterInterface printer, ECCError error);

    void printerMechanicalError(ECLPrinterInterface printer, ECCError error);
}

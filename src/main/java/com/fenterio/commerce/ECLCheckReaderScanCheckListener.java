package com.fenterio.commerce;

import com.fenterio.commerce.datatype.checkreader.ECLCheckData;
import com.fenterio.commerce.datatype.checkreader.ECLCheckScanResult;

import java.util.List;

/**
 * Receives the data of scanned checks, or the error and per-check results of a failed scan.
 */
public interface ECLCheckReaderScanCheckListener {
    void checkReaderProvidedScanData(List<ECLCheckData> checkData);

    void checkReaderScanDataError(ECLCommerceError error, List<ECLCheckScanResult> scanResults);
}

package com.fenterio.commerce.datatype.checkreader;

/**
 * The result for one check of a scan that failed, handed to
 * ECLCheckReaderScanCheckListener.checkReaderScanDataError. No check reader driver in this code
 * fills it yet, so it carries no fields.
 */
public class ECLCheckScanResult {
}

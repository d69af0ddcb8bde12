package com.fenterio.commerce.datatype.checkreader;

/**
 * The data of one check scanned by a check reader, handed to
 * ECLCheckReaderScanCheckListener.checkReaderProvidedScanData. No check reader driver in this
 * code fills it yet, so it carries no fields.
 */
public class ECLCheckData {
}

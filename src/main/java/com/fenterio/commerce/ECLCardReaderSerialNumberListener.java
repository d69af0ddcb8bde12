package com.fenterio.commerce;

/**
 * Receives the serial number of a card reader once it is initialized.
 */
public interface ECLCardReaderSerialNumberListener {
    void cardReaderSerialNumber(String serialNumber);
}

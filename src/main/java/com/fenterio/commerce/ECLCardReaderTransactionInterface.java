package com.fenterio.commerce;

/**
 * A transaction running on a card reader.
 */
public interface ECLCardReaderTransactionInterface {

    ECLCardReaderTransactionDetails getDetails();
}

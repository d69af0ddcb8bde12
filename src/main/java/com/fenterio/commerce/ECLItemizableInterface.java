package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLTransactionLineItem;

import java.util.List;

/**
 * A transaction that carries line items, which receipts print.
 */
public interface ECLItemizableInterface {

    boolean addItem(ECLTransactionLineItem item);

    boolean removeItem(ECLTransactionLineItem item);

    boolean clearItems();

    List<ECLTransactionLineItem> getItems();
}

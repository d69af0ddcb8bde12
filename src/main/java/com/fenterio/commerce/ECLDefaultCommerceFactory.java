/*
 * Supplies the default construction of receipt formatters and receipt objects and answers which
 * tax types are supported. Each receipt-building method checks only the arguments it treats as
 * required. When one of them is missing, the method returns null instead of throwing, so callers
 * must check the result before using it.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLExtraChargeType;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLTaxType;

public class ECLDefaultCommerceFactory implements IECLCommerceFactory {
    @Override
    public ReceiptGenerator createFormatterForReceipt(ReceiptInfoProvider receiptInfoProvider,
                                                      FormatProvider formatProvider) {
        // Both providers are required, and if either one is null no formatter is built.
        if (receiptInfoProvider == null || formatProvider == null) {
            return null;
        }

        return new SingleReceiptFormatter(receiptInfoProvider, formatProvider);
    }

    @Override
    public HistoricalReceipt createHistoricalReceipt(ECLTransactionSearchResult searchResult) {
        if (searchResult == null) {
            return null;
        }

        // Only the search result is checked before it is passed to the HistoricalReceipt
        // constructor, which receives it as given.
        return new HistoricalReceipt(searchResult);
    }

    @Override
    public TransactionReceipt createTransactionReceipt(ECLTransactionInterface transaction,
                                                       ECLTenderInterface tender,
                                                       ECLTransactionOutcome outcome) {
        // Only the transaction is required; tender and outcome are forwarded even when null, so
        // TransactionReceipt must accept them as given.
        if (transaction == null) {
            return null;
        }

        return new TransactionReceipt(transaction, tender, outcome);
    }

    @Override
    public boolean isTaxTypeSupported(ECLTaxType type) {
        // only the general sales tax type is supported
        return type == ECLTaxType.SALE_GENERAL;
    }

    @Override
    public ECLCurrencyTransactionInterface createCurrencyTransaction(ECLMoney subtotal,
                                                                     ECLTransactionType typeParam,
                                                                     ECLTerminalConfiguration currentTerminalConfiguration) {
        return null;
    }

    @Override
    public ECLStandaloneRefundTransactionInterface createStandaloneRefundTransaction(ECLMoney subtotal) {
        return null;
    }

    @Override
    public Boolean doesTransactionNeedCardReader(ECLTransactionInterface transactionInterface) {
        return null;
    }

    @Override
    public ECLExtraChargeLookupData createExtraChargeLookupData(ECLTransactionInterface transactionInterface,
                                                                ECLExtraChargeType extraChargeLookupType) {
        return null;
    }
}

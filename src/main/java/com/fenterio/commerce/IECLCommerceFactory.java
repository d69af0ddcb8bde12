package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLExtraChargeType;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLTaxType;

/**
 * Creates the transactions, receipts and receipt formatters of the commerce layer. An extension
 * can replace the default factory.
 */
public interface IECLCommerceFactory {

    ReceiptGenerator createFormatterForReceipt(ReceiptInfoProvider receiptInfoProvider, FormatProvider formatProvider);

    HistoricalReceipt createHistoricalReceipt(ECLTransactionSearchResult searchResult);

    TransactionReceipt createTransactionReceipt(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLTransactionOutcome outcome);

    boolean isTaxTypeSupported(ECLTaxType type);

    ECLCurrencyTransactionInterface createCurrencyTransaction(ECLMoney subtotal, ECLTransactionType type, ECLTerminalConfiguration currentTerminalConfiguration);

    ECLStandaloneRefundTransactionInterface createStandaloneRefundTransaction(ECLMoney subtotal);

    /**
     * @return null when the factory leaves the decision to the transaction
     */
    Boolean doesTransactionNeedCardReader(ECLTransactionInterface transaction);

    ECLExtraChargeLookupData createExtraChargeLookupData(ECLTransactionInterface transaction, ECLExtraChargeType extraChargeLookupType);
}

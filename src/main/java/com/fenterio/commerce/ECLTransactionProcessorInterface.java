/*
 * Declares the processor's operations: queries for the transaction types, tenders, card types and
 * entry types it supports, and factory methods that build a transaction or tender of each kind. It
 * also has the calls that run a transaction with a tender. A caller builds a transaction and a
 * tender here, can check them with validateTransaction, and then passes both, with a listener, to
 * processTransaction. continueProcessingTransaction and cancelTransaction take the same
 * transaction, tender and listener. Only cancelTransaction and calculateExtraCharge return an
 * error directly; process and continue return nothing and report through the listener.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLTransactionLevel3Info;

import java.util.EnumSet;

/**
 * Creates transactions and tenders, and processes, continues and cancels them.
 */
public interface ECLTransactionProcessorInterface {

    EnumSet<ECLTransactionType> getSupportedTransactions();

    EnumSet<ECLTenderType> getSupportedTenders();

    /**
     * Narrows getSupportedTenders to the tenders allowed for one transaction type.
     */
    EnumSet<ECLTenderType> getSupportedTendersForTransaction(ECLTransactionType transaction);

    /**
     * Card types and entry types are asked per card transaction type, so a type can allow fewer of
     * them than the processor supports overall.
     */
    EnumSet<ECLCardType> getSupportedCardTypesForCardTransaction(ECLTransactionType transactionType);

    EnumSet<ECLCardEntryType> getSupportedCardEntryTypesForCardTransaction(ECLTransactionType transactionType);

    ECLCashTenderInterface createCashTender();

    ECLCardTenderInterface createCardTender();

    ECLCurrencyTransactionInterface createSaleTransactionWithSubtotal(ECLMoney subtotal);

    /**
     * The level 3 variants take the same subtotal plus an ECLTransactionLevel3Info; the plain
     * variants take the subtotal alone.
     */
    ECLCurrencyTransactionInterface createLevel3SaleTransactionWithSubtotal(ECLMoney subtotal, ECLTransactionLevel3Info level3TransactionInfo);

    ECLCurrencyTransactionInterface createPreAuthTransactionWithSubtotal(ECLMoney subtotal);

    ECLCurrencyTransactionInterface createLevel3PreAuthTransactionWithSubtotal(ECLMoney subtotal, ECLTransactionLevel3Info level3TransactionInfo);

    /**
     * An increment carries the identifier of the pre-auth it raises, and the subtotal to add.
     */
    ECLCurrencyTransactionInterface createPreAuthIncrementTransactionWithSubtotal(ECLMoney subtotal, String originalPreAuthTransactionID);

    /**
     * Complete and delete act on an existing pre-auth named by transactionID, take a total rather
     * than a subtotal, and return the pre-auth transaction type.
     */
    ECLPreAuthTransactionInterface createPreAuthCompleteTransactionWithTotal(ECLMoney total, String transactionID);

    ECLPreAuthTransactionInterface createPreAuthDeleteTransactionWithTotal(ECLMoney total, String transactionID);

    ECLLinkedRefundTransactionInterface createLinkedRefundTransactionWithTotal(ECLMoney total, String transactionID);

    ECLStandaloneRefundTransactionInterface createStandaloneRefundTransactionWithTotal(ECLMoney total);

    ECLVoidTransactionInterface createVoidTransactionWithTotal(ECLMoney total, String transactionID);

    /**
     * Tip adjust and the OCT creators are the only ones declared to throw ECLCommerceException, so
     * callers must handle a failure at creation as well as during processing.
     */
    ECLTipAdjustTransactionInterface createTipAdjustTransaction(String transactionID, ECLMoney tipAmount, boolean verify) throws ECLCommerceException;

    ECLOctMoneyTransferTransactionInterface createOctMoneyTransferTransactionWithTotal(ECLMoney total, String octRefNumber) throws ECLCommerceException;

    ECLOctFundingTransactionInterface createOctFundingTransaction() throws ECLCommerceException;

    ECLBalanceInquiryTransactionInterface createBalanceInquiryTransaction();

    ECLSettleTransactionInterface createSettleTransaction();

    void processTransaction(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLTransactionProcessingListener listener);

    void continueProcessingTransaction(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLTransactionProcessingListener listener);

    /**
     * Returns an ECCError to the caller, unlike processTransaction and
     * continueProcessingTransaction, which return nothing.
     */
    ECCError cancelTransaction(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLTransactionProcessingListener listener);

    /**
     * Collects what is wrong with the pair as ECLValidationErrors without processing it.
     */
    ECLValidationErrors validateTransaction(ECLTransactionInterface transaction, ECLTenderInterface tender);

    /**
     * Takes the base amount and a notification object, and returns an ECCError as well.
     */
    ECCError calculateExtraCharge(ECLMoney baseAmount, ECLExtraChargeCalculationNotification extraChargeCalculationNotification);
}

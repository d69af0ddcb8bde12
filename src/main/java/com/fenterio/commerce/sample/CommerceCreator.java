/*
 * Creates tenders and follow-up transactions for an account by asking its transaction processor
 * for them. Every method goes through account.getTransactionProcessor() and forwards its amount
 * and transaction ID arguments. A method adds a setting of its own only where the processor's
 * factory call does not take it.
 */
package com.fenterio.commerce.sample;

import com.fenterio.commerce.ECLAccountInterface;
import com.fenterio.commerce.ECLCardTenderInterface;
import com.fenterio.commerce.ECLCardType;
import com.fenterio.commerce.ECLCashTenderInterface;
import com.fenterio.commerce.ECLCurrencyTransactionInterface;
import com.fenterio.commerce.ECLLinkedRefundTransactionInterface;
import com.fenterio.commerce.ECLPreAuthTransactionInterface;
import com.fenterio.commerce.ECLStandaloneRefundTransactionInterface;
import com.fenterio.commerce.ECLVoidTransactionInterface;
import com.fenterio.commerce.datatype.ECLMoney;

import java.util.EnumSet;

class CommerceCreator {

    /**
     * Builds the tender through the single-argument overload, then limits it to the given card
     * types.
     */
    static ECLCardTenderInterface createCardTender(ECLAccountInterface account, EnumSet<ECLCardType> cardTypes) {
        ECLCardTenderInterface cardTender = createCardTender(account);
        cardTender.setAllowedCardTypes(cardTypes);
        return cardTender;
    }

    static ECLCardTenderInterface createCardTender(ECLAccountInterface account) {
        return account.getTransactionProcessor().createCardTender();
    }

    static ECLCashTenderInterface createCashTender(ECLAccountInterface account) {
        return account.getTransactionProcessor().createCashTender();
    }

    /**
     * The linked refund is created from the total and the original transaction ID, and the masked
     * PAN passed in is then set on the created refund.
     */
    static ECLLinkedRefundTransactionInterface createLinkedRefundTransaction(ECLAccountInterface account, ECLMoney totalAmount, String originalTransactionId, String originalTransactionMaskPan) {
        ECLLinkedRefundTransactionInterface refund = account.getTransactionProcessor().createLinkedRefundTransactionWithTotal(totalAmount, originalTransactionId);
        refund.setOriginalTransactionMaskPan(originalTransactionMaskPan);
        return refund;
    }

    static ECLStandaloneRefundTransactionInterface createStandaloneRefundTransaction(ECLAccountInterface account, ECLMoney totalAmount) {
        return account.getTransactionProcessor().createStandaloneRefundTransactionWithTotal(totalAmount);
    }

    static ECLVoidTransactionInterface createVoidTransaction(ECLAccountInterface account, ECLMoney totalAmount, String originalTransactionId) {
        return account.getTransactionProcessor().createVoidTransactionWithTotal(totalAmount, originalTransactionId);
    }

    /**
     * Unlike the other follow-up transactions here, the increment is built from a subtotal rather
     * than a total, and it is returned as the general currency transaction type.
     */
    static ECLCurrencyTransactionInterface createPreAuthIncrementTransaction(ECLAccountInterface account, ECLMoney subTotalAmount, String transactionId) {
        return account.getTransactionProcessor().createPreAuthIncrementTransactionWithSubtotal(subTotalAmount, transactionId);
    }

    /**
     * Completion and deletion both take a total and a transaction ID and return the pre-auth
     * transaction type.
     */
    static ECLPreAuthTransactionInterface createPreAuthCompleteTransaction(ECLAccountInterface account, ECLMoney totalAmount, String transactionId) {
        return account.getTransactionProcessor().createPreAuthCompleteTransactionWithTotal(totalAmount, transactionId);
    }

    static ECLPreAuthTransactionInterface createPreAuthDeleteTransaction(ECLAccountInterface account, ECLMoney totalAmount, String transactionId) {
        return account.getTransactionProcessor().createPreAuthDeleteTransactionWithTotal(totalAmount, transactionId);
    }
}

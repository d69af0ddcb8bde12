package com.fenterio.commerce;

/**
 * The kinds of transaction. toString() is the constant name, so a label made from it can be read
 * back with valueOf().
 */
public enum ECLTransactionType {
    SALE,
    SALE_LEVEL3,
    FORCED_SALE,
    PRE_AUTH,
    PRE_AUTH_LEVEL3,
    PRE_AUTH_INCREMENT,
    PRE_AUTH_COMPLETE,
    PRE_AUTH_DELETE,
    REFUND,
    LINKED_REFUND,
    STANDALONE_REFUND,
    VOID,
    TIP_ADJUST,
    BALANCE_INQUIRY,
    OCT_FUNDING,
    MONEY_TRANSFER_OCT,
    SCHEDULE_SETTLE,
    UNKNOWN;

    /**
     * @return true for the sales: SALE, SALE_LEVEL3 and FORCED_SALE
     */
    public static boolean isSale(ECLTransactionType type) {
        return type == SALE || type == SALE_LEVEL3 || type == FORCED_SALE;
    }

    /**
     * @return true for the refunds: REFUND, LINKED_REFUND and STANDALONE_REFUND
     */
    public static boolean isRefund(ECLTransactionType type) {
        return type == REFUND || type == LINKED_REFUND || type == STANDALONE_REFUND;
    }

    /**
     * @return true for a pre-auth and every transaction that works on one (increment, complete,
     *         delete)
     */
    public static boolean isPreAuthBased(ECLTransactionType type) {
        return type == PRE_AUTH || type == PRE_AUTH_LEVEL3 || type == PRE_AUTH_INCREMENT
                || type == PRE_AUTH_COMPLETE || type == PRE_AUTH_DELETE;
    }

    /**
     * @return true for a sale or an original pre-auth (not the transactions that work on one)
     */
    public static boolean isSaleOrPreAuth(ECLTransactionType type) {
        return isSale(type) || type == PRE_AUTH || type == PRE_AUTH_LEVEL3;
    }

    /**
     * An approval the card itself then declines can be reversed only for a transaction that takes
     * money from the cardholder: a sale or a pre-auth. Refunds, transfers to the card and inquiries
     * are never reversed.
     */
    public static boolean isReverseAllowed(ECLTransactionType type) {
        return isSaleOrPreAuth(type);
    }

    /**
     * A surcharge or service fee is looked up only for a plain or level 3 sale or pre-auth, the same
     * types for which the card reader path asks for one. Forced sales carry an amount already
     * agreed.
     */
    public static boolean shouldPerformExtraChargeLookup(ECLTransactionType type) {
        return type == SALE || type == SALE_LEVEL3 || type == PRE_AUTH || type == PRE_AUTH_LEVEL3;
    }
}

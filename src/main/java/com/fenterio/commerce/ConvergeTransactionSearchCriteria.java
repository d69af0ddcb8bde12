package com.fenterio.commerce;

/**
 * Search criteria for the gateway's transaction query. The query sends a transaction identifier,
 * or the card number or its last four digits with a date range, plus an optional merchant
 * reference; the criteria it cannot send are marked NEVER.
 */
class ConvergeTransactionSearchCriteria extends TransactionSearchCriteriaBase {

    ConvergeTransactionSearchCriteria() {
        super();
        this.noteAvailability = ECLCriteriaAvailability.NEVER;
        this.amountAvailability = ECLCriteriaAvailability.NEVER;
        this.firstSixAvailability = ECLCriteriaAvailability.NEVER;
        this.transactionTypesAvailability = ECLCriteriaAvailability.NEVER;
        this.pageSizeAvailability = ECLCriteriaAvailability.NEVER;
        this.pageNumberAvailability = ECLCriteriaAvailability.NEVER;
    }
}

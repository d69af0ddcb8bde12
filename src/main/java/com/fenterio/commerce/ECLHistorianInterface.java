package com.fenterio.commerce;

/**
 * Searches the account's past transactions.
 */
public interface ECLHistorianInterface {

    /**
     * @return new, empty criteria for this account's kind of search
     */
    ECLTransactionSearchCriteriaInterface transactionSearchCriteria();

    void search(ECLTransactionSearchCriteriaInterface searchCriteria, ECLTransactionSearchListener listener);

    void cancelSearch();
}

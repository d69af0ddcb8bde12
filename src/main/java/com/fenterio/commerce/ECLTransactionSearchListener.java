/*
 * Callbacks for a transaction search; each gets the criteria searched with, then either the list
 * of results or an ECCError.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

import java.util.List;

/**
 * Receives the results of a transaction search.
 */
public interface ECLTransactionSearchListener {
    void transactionSearchDidSucceed(ECLTransactionSearchCriteriaInterface criteria,
            List<ECLTransactionSearchResult> results);

    void transactionSearchDidFail(ECLTransactionSearchCriteriaInterface criteria, ECCError error);
}

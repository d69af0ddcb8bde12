package com.fenterio.commerce;

/**
 * Has no state, so one instance can serve any number of searches.
 */
public class ECLTransactionResultUpdaterDefaultImpl implements ECLTransactionResultUpdater {
    @Override
    public void updateSearchResult(ECLTransactionSearchResult searchResult) {
        // default implementation leaves the search result unchanged
    }
}

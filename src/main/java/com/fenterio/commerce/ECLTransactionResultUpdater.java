package com.fenterio.commerce;

/**
 * Completes a search result built from a server response before it is handed to the application.
 */
public interface ECLTransactionResultUpdater {

    void updateSearchResult(ECLTransactionSearchResult searchResult);
}

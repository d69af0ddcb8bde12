/*
 * Declares how Converge objects are built. Outcomes are made from a ConvergeTransactionRequest
 * plus a currency code, one method for each kind of outcome. Search results are built from
 * ConvergeEmvResponse objects, singly or as a list, each with a default currency code and an
 * ECLTransactionResultUpdater that completes the result. Server types are mapped to URLs in both
 * directions.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECLServerType;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLCurrencyCode;

import java.util.List;

/**
 * Creates the server responses, requests, outcomes and search results of the Converge layer, and
 * maps server types to URLs. An extension can replace the default factory.
 */
public interface IECLConvergeFactory {

    ConvergeEmvResponse createConvergeEmvResponse();

    ConvergeResponse createConvergeResponse();

    /**
     * Card and cash outcomes take the same request and currency; the card-specific outcome below
     * adds entry type, card type, debit account type and a fallback flag.
     */
    ECLTransactionOutcome createECLTransactionOutcomeWithCard(ConvergeTransactionRequest request, ECLCurrencyCode currencyCode);

    ECLTransactionOutcome createECLTransactionOutcomeWithCash(ConvergeTransactionRequest request, ECLCurrencyCode currencyCode);

    ECLCardTransactionOutcome createECLCardTransactionOutcome(ConvergeTransactionRequest request, ECLCardEntryType cardEntryType, ECLCardType cardType, ECLAccountType debitAccountType, boolean isFallback, ECLCurrencyCode currencyCode);

    ECLEmvCardTransactionOutcome createECLEmvCardTransactionOutcome(ConvergeTransactionRequest request, ECLCurrencyCode currencyCode);

    ECLOctFundingTransactionOutcome createECLOctFundingTransactionOutcome(ConvergeTransactionRequest request, ECLCurrencyCode currencyCode);

    ECLSettleTransactionOutcome createECLSettleTransactionOutcome(ConvergeTransactionRequest request, ECLCurrencyCode currencyCode);

    /**
     * The updater is passed in with the response so that a result can be completed before it
     * reaches the application.
     */
    ECLTransactionSearchResult createSearchResult(ConvergeEmvResponse convergeEmvResponse, ECLCurrencyCode defaultTransactionCurrencyCode, ECLTransactionResultUpdater transactionResultUpdater);

    List<ECLTransactionSearchResult> createSearchResults(List<ConvergeEmvResponse> responses, ECLCurrencyCode defaultCurrencyCode, ECLTransactionResultUpdater transactionResultUpdater);

    /**
     * Inverse lookups: a URL gives a server type, and a server type gives its URL.
     */
    ECLServerType getServerTypeBasedOnUrl(String url);

    String getServerUrl(ECLServerType serverType);

    boolean isServerExternal(ECLServerType serverType);

    /**
     * Takes an existing request together with the transaction, tender and reader attributes, and
     * returns a ConvergeTransactionRequest.
     */
    ConvergeTransactionRequest createConvergeTransactionRequest(ConvergeTransactionRequest request, ECLTransactionInterface transaction, ECLTenderInterface tender, ECLCardReaderAttributes cardReaderAttributes);
}

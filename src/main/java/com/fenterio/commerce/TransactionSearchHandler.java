/*
 * Runs transaction searches against the Converge server on background threads. doSearch checks the
 * credentials and the weakly held account, and fetches account information first when no currency
 * code is known yet. performSearch then builds a request, pairs it with a receiver and a result
 * updater, and hands both to the transport. The request is a reflectively loaded subclass when
 * that can be built, otherwise the default TransactionSearchRequest. Failures found by these
 * checks go to the search listener instead of being thrown.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLServiceFeePreference;
import com.fenterio.commerce.datatype.logging.CommerceLogger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for performing a transaction search against the Converge server.
 *
 */
class TransactionSearchHandler extends AbstractTransactionHistorian {

    /**
     * Logger class for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(TransactionSearchHandler.class);

    /**
     * Commerce logging facility.
     */
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);

    // Transport to use to send the search request.
    private HttpTransport transport;

    // Account to use to perform the search.
    private WeakReference<ConvergeAccount> accountRef;

    /**
     * Constructs a new transaction search handler.
     * 
     * @param theTransport Transport to use to send the actual search to the gateway.
     * @param theAccount Account to use.
     */
    public TransactionSearchHandler(HttpTransport theTransport, ConvergeAccount theAccount) {
        // The callback queue comes from the account, but the account itself is kept only through a
        // weak reference, so this handler does not keep it reachable.
        super(theAccount.getCallbackQueue());
        transport = theTransport;
        // Because get() returns null once the account is collected, getCredentials, doSearch and
        // createResultUpdater each test the reference before using it.
        accountRef = new WeakReference<>(theAccount);
    }

    @Override
    public ECLTransactionSearchCriteriaInterface transactionSearchCriteria() {
        // Each call returns a new Converge-specific criteria object.
        return new ConvergeTransactionSearchCriteria();
    }

    @Override
    public void doCancelSearch() {
    }

    /**
     * Starts the transaction search on a background thread.
     */
    @Override
    public void doSearch(ECLTransactionSearchCriteriaInterface criteria, ECLTransactionSearchListener givenListener) {
        commerceLogger.trace("search with criteria: {}", criteria);
        // All work runs on a new thread, so doSearch returns at once and listener callbacks never
        // arrive on the caller's thread.
        Thread thread = new Thread(() -> {
            // getCredentials reads the weak reference on its own, so the credentials and the
            // account are both checked for null below.
            MerchantCredentials requestCredentials = getCredentials();
            ConvergeAccount convergeAccount = accountRef.get();
            // A missing account or missing credentials ends the search with
            // ECLTransactionRequestBad, and nothing is sent.
            if (requestCredentials == null || convergeAccount == null) {
                givenListener.transactionSearchDidFail(criteria,
                        new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionRequestBad));
            } else {
                // If we don't already have the currency code, we must retrieve account
                // information now.
                if (convergeAccount.getCurrencyCode() == null) {
                    // On success, performSearch starts on a further new thread instead of inside
                    // the retrieval callback. It then reads the currency code from the same
                    // account object.
                    ECLAccountInformationRetrievalListener myListener = new ECLAccountInformationRetrievalListener() {
                        @Override
                        public void accountInformationRetrievalDidSucceed(ECLAccountInterface account,
                                ECLAccountInformation accountInformation) {
                            new Thread(() -> performSearch(criteria, givenListener, requestCredentials, convergeAccount)).start();
                        }
                        @Override
                        public void accountInformationRetrievalDidFail(ECLAccountInterface account, ECCError error) {
                            // The retrieval error is passed to the search listener unchanged.
                            givenListener.transactionSearchDidFail(criteria, error);
                        }
                    };
                    convergeAccount.retrieveAccountInformation(myListener);
                } else {
                    // The currency code is already known, so the search runs directly on this
                    // background thread.
                    performSearch(criteria, givenListener, requestCredentials, convergeAccount);
                }
            }
        });
        // Kick off the thread.
        thread.start();
    }

    /**
     * Any exception while building or sending is reported as ECLTransactionSearchFailure. A false
     * return from sendRequest is reported as ECLTransactionRequestBad instead.
     */
    private void performSearch(ECLTransactionSearchCriteriaInterface criteria, ECLTransactionSearchListener givenListener, MerchantCredentials requestCredentials, ConvergeAccount account) {
        try {
            // Try to use the ConvergeSearchRequestPlus class.
            TransactionSearchRequest request = createSearchRequest(criteria, requestCredentials, account);
            // A null result means the reflective request could not be built, so the default
            // request is built from the same four values.
            if (request == null) {
                request = new TransactionSearchRequest(account.getTerminalConfiguration(),
                        requestCredentials, criteria, account.getCurrencyCode());
            }
            // The updater from createResultUpdater may be null when no service-fee rule applies.
            TransactionSearchReceiver receiver = new TransactionSearchReceiver(givenListener,
                    criteria, createResultUpdater());

            // Try to send the request; report a failure if it cannot be sent.
            if (!transport.sendRequest(request, receiver)) {
                givenListener.transactionSearchDidFail(criteria,
                        new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionRequestBad));
            }
        } catch (Exception e) {
            givenListener.transactionSearchDidFail(criteria,
                    new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionSearchFailure));
        }
    }

    /**
     * Returns null once the account has been collected, and otherwise asks the account for new
     * credentials on every call.
     */
    private MerchantCredentials getCredentials() {
        ConvergeAccount account = accountRef.get();
        if (account == null) {
            return null;
        }
        return account.createCredentials();
    }

    /**
     * Looks the class up by name without initializing it, finds the constructor taking exactly
     * these four types, and casts the new instance. Any exception from a missing class, a missing
     * constructor, instantiation or the cast is swallowed, and null is returned.
     */
    private TransactionSearchRequest createSearchRequest(
            ECLTransactionSearchCriteriaInterface searchCriteria,
            MerchantCredentials requestCredentials,
            ConvergeAccount convergeAccount) {
        try {
            // Load the ConvergeSearchRequestPlus class reflectively, if it is available.
            Class<?> convergeSearchRequestPlusClass = Class.forName(
                    "com.fenterio.commerce.ConvergeSearchRequestPlus", false, getClass().getClassLoader());
            if (convergeSearchRequestPlusClass != null) {
                Constructor<?> convergeSearchRequestPlusConstructor =
                    convergeSearchRequestPlusClass.getDeclaredConstructor(
                            ECLTerminalConfiguration.class,
                            MerchantCredentials.class,
                            ECLTransactionSearchCriteriaInterface.class,
                            ECLCurrencyCode.class);
                return (TransactionSearchRequest) convergeSearchRequestPlusConstructor.newInstance(
                        convergeAccount.getTerminalConfiguration(),
                        requestCredentials,
                        searchCriteria,
                        convergeAccount.getCurrencyCode());
            }
        } catch (Exception e) {
            // Fall back to the default search request.
        }
        // Reached only when the reflective steps threw.
        return null;
    }

    /**
     * Builds a custom updater only when the account, its terminal configuration and its
     * service-fee preference all exist, and service fees are allowed while refunds are not. For
     * example, allowServiceFee true with allowRefund false makes REFUND results drop their
     * service-fee transaction. Setting allowRefund to true returns null instead.
     */
    private ECLTransactionResultUpdater createResultUpdater() {
        ConvergeAccount account = accountRef.get();
        if (account != null) {
            ECLTerminalConfiguration terminalConfiguration = account.getTerminalConfiguration();
            if (terminalConfiguration != null) {
                ECLServiceFeePreference serviceFeePreference
                    = terminalConfiguration.getServiceFeePreference();
                if (serviceFeePreference != null) {
                    if (serviceFeePreference.isAllowServiceFee()
                            && !serviceFeePreference.isAllowRefund()) {
                        // Return a custom result updater.
                        return new ECLTransactionResultUpdaterDefaultImpl() {
                            @Override
                            public void updateSearchResult(ECLTransactionSearchResult searchResult) {
                                // Only REFUND results are changed. This override does not call the
                                // default implementation, so other types pass through it
                                // untouched.
                                if (searchResult.getType() == ECLTransactionType.REFUND) {
                                    searchResult.resetServiceFeeTransaction();
                                }
                            }
                        };
                    }
                }
            }
        }
        // Null is returned whenever any link in the chain is missing or the preference combination
        // does not match.
        return null;
    }
}

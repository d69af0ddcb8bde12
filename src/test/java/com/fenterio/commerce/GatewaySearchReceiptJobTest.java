/*
 * Makes a token sale and looks it up through the account historian twice: once by a date range
 * ending now and once by its identifier. It then checks the found fields and e-mails a receipt
 * built from the search result to a valid address and to an invalid one. Last, it searches for an
 * unknown identifier. Search and receipt calls are asynchronous: each takes a listener that sets a
 * volatile done flag, and GatewayJobSupport.await polls that flag before any result is read.
 */
package com.fenterio.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 6 against the gateway stand-in: transaction search by date and by id through the account's
 * historian, and an e-mail receipt of a found transaction through the account's receipt processor.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewaySearchReceiptJobTest {

    /**
     * Assigned inside the test, so stop has to check it for null.
     */
    private GatewayJobSupport gateway;

    @After
    public void stop() {
        if (gateway != null) {
            gateway.stop();
        }
    }

    /** Records one search's end. */
    static class Search implements ECLTransactionSearchListener {
        /**
         * Volatile so the polling thread sees the change; each callback writes its result or error
         * before setting the flag, so the data is in place once done reads true.
         */
        volatile boolean done;
        /**
         * Stays null when the search fails, which search() turns into a test failure.
         */
        List<ECLTransactionSearchResult> results;
        ECCError error;

        @Override
        public void transactionSearchDidSucceed(ECLTransactionSearchCriteriaInterface criteria,
                List<ECLTransactionSearchResult> results) {
            this.results = results;
            done = true;
        }

        @Override
        public void transactionSearchDidFail(ECLTransactionSearchCriteriaInterface criteria, ECCError error) {
            this.error = error;
            done = true;
        }
    }

    /** Records one receipt's end. */
    static class Receipt implements ECLReceiptProcessingListener {
        volatile boolean done;
        /**
         * Needed because error stays null on success, so done alone cannot tell the two endings
         * apart.
         */
        boolean sent;
        ECCError error;

        @Override
        public void receiptDidSucceed(ECLReceiptInterface receipt, ECLReceiptOutputType outputType) {
            sent = true;
            done = true;
        }

        @Override
        public void receiptDidFail(ECLReceiptInterface receipt, ECLReceiptOutputType outputType, ECCError error) {
            this.error = error;
            done = true;
        }
    }

    /**
     * Blocks until the listener reports, then fails with the error if no results arrived; an empty
     * list still passes and is returned.
     */
    private List<ECLTransactionSearchResult> search(ECLTransactionSearchCriteriaInterface criteria) {
        Search search = new Search();
        gateway.account().getHistorian().search(criteria, search);
        GatewayJobSupport.await(() -> search.done, "search");
        assertNotNull("search failed: " + search.error, search.results);
        return search.results;
    }

    /**
     * Returns null when the receipt went out, otherwise the error the receipt processor reported.
     */
    private ECCError email(ECLReceiptInterface receipt, String address) {
        Receipt listener = new Receipt();
        gateway.account().getReceiptProcessor().emailReceipt(receipt, address, listener);
        GatewayJobSupport.await(() -> listener.done, "e-mail receipt");
        return listener.sent ? null : listener.error;
    }

    @Test
    public void searchByDateAndByIdFindsTheSaleWhoseReceiptIsEmailed() throws Exception {
        Properties settings = GatewayJobSupport.settings();
        gateway = GatewayJobSupport.start(settings);
        ECLCardTenderInterface card = gateway.processor().createCardTender();
        card.setAllowedCardEntryTypes(EnumSet.of(ECLCardEntryType.TOKEN));
        card.setTokenizedCardNumber(settings.getProperty("card.token"));
        GatewayJobSupport.Run sale = gateway.run(gateway.processor().createSaleTransactionWithSubtotal(
                new ECLMoney(ECLCurrencyCode.USD, 1234)), card);
        assertNotNull(sale.toString(), sale.outcome);
        String saleId = sale.outcome.getIdentifier();

        ECLTransactionSearchCriteriaInterface byDate = gateway.account().getHistorian().transactionSearchCriteria();
        // The range runs from exactly one day before now up to now.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, -1);
        byDate.setFrom(from.getTime());
        byDate.setTo(new Date());
        List<ECLTransactionSearchResult> found = search(byDate);
        // Exactly one match is expected, the sale just made, so any other transaction in that
        // range would break this assertion.
        assertEquals(1, found.size());
        assertEquals(saleId, found.get(0).getIdentifier());

        ECLTransactionSearchCriteriaInterface byId = gateway.account().getHistorian().transactionSearchCriteria();
        byId.setTransactionIdentifier(saleId, null);
        // get(0) throws if the search by identifier found nothing.
        ECLTransactionSearchResult result = search(byId).get(0);
        assertEquals(saleId, result.getIdentifier());
        assertEquals(ECLTransactionType.SALE, result.getType());
        assertEquals(ECLTransactionAuthorizationResult.APPROVED, result.getAuthorizationResult());
        assertEquals(new ECLMoney(ECLCurrencyCode.USD, 1234), result.getAmount());
        // A fresh approved sale must report being both refundable and voidable.
        assertTrue(result.isRefundable() && result.isVoidable());

        // Builds the receipt from the search result rather than from the sale's outcome.
        ECLReceiptInterface receipt = gateway.account().getReceiptProcessor().createReceiptForHistoricalTransaction(result);
        assertEquals(null, email(receipt, "buyer@shop.example"));
        // An address without an @ must be refused; the cast assumes the error is an
        // ECLCommerceError.
        ECCError refused = email(receipt, "buyer-at-shop");
        assertEquals(ECLCommerceError.Codes.ECLTransactionEmailInvalid, ((ECLCommerceError) refused).getCode());

        ECLTransactionSearchCriteriaInterface unknown = gateway.account().getHistorian().transactionSearchCriteria();
        unknown.setTransactionIdentifier("NO-SUCH-ID", null);
        // Calls the historian directly because search() asserts that results exist, whereas here
        // failure is the expected path.
        Search search = new Search();
        gateway.account().getHistorian().search(unknown, search);
        GatewayJobSupport.await(() -> search.done, "search");
        assertEquals(ECLCommerceError.Codes.ECLTransactionInvalidTransactionId, ((ECLCommerceError) search.error).getCode());
    }
}

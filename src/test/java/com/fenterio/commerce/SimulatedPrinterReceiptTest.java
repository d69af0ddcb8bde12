/*
 * Checks that a historical receipt for a transaction search result is formatted for the simulated
 * printer and accepted by it. setUp installs the Android simulator factories into
 * ECLCommerce.commerceFactories, and the printer takes its dispatcher from them. A hand-filled
 * gateway response becomes a search result, which is wrapped in HistoricalReceipt and formatted by
 * the formatter the commerce factory creates for that printer.
 */
package com.fenterio.commerce;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenterio.commerce.datatype.ECLCurrencyCode;

import nornelin.NornelinAndroidModule;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimulatedPrinterReceiptTest {

    @Before
    public void setUp() {
        // This must run before the test body, because the printer's dispatcher is read from these
        // factories.
        ECLCommerce.commerceFactories = DaggerCommerceFactoriesAndroidSimulator.builder()
                .nornelinAndroidModule(new NornelinAndroidModule(RuntimeEnvironment.getApplication())).build();
    }

    @Test
    public void searchResultReceiptPrintsThroughSimulatedPrinter() throws Exception {
        // The fields are set directly, with no network call. The receipt text is later searched
        // for the transaction id and the date part of ssl_txn_time.
        ConvergeEmvResponse response = new ConvergeEmvResponse();
        response.ssl_result = "0";
        response.ssl_result_message = "APPROVAL";
        response.ssl_txn_id = "LS0001-0002";
        response.ssl_transaction_type = "SALE";
        response.ssl_card_type = "CASH";
        response.ssl_amount = "14.00";
        response.ssl_trans_status = "OPN";
        response.ssl_txn_time = "01/15/2025 03:04:10 PM";
        ECLTransactionSearchResult searchResult = new ECLDefaultConvergeFactory()
                .createSearchResult(response, ECLCurrencyCode.USD, new ECLTransactionResultUpdaterDefaultImpl());
        SimulatedPrinter printer = new SimulatedPrinter(ECLCommerce.commerceFactories.getDispatcher());

        ReceiptGenerator formatter = ECLCommerceExtension.Instance.getCommerceFactory()
                .createFormatterForReceipt(new HistoricalReceipt(searchResult), printer);
        byte[] printed = formatter.generate();

        // The bytes are read as US-ASCII. Each line is checked against the printer's width, so the
        // formatter must keep every line within it.
        String text = new String(printed, StandardCharsets.US_ASCII);
        assertTrue(text, text.contains("LS0001-0002"));
        assertTrue(text, text.contains("01/15/2025"));
        for (String line : text.split("\n")) {
            assertTrue(line, line.length() <= printer.getWidthInCharacters());
        }
        // A null result means the simulated printer reported no error.
        assertNull(printer.sendToPrinter(printed));
    }
}

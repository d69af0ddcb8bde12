/*
 * Starts the gateway stub and the SDK before the test and stops the stub after it. The test runs a
 * 1250-cent sale with a cash tender to its end and checks the outcome: approved, cash, the full
 * amount authorized and an identifier assigned.
 */
package com.fenterio.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cash sale against the gateway stand-in, through the account's transaction processor. */
@RunWith(RobolectricTestRunner.class)
public class GatewayCashSaleJobTest {

    private GatewayJobSupport gateway;

    @Before
    public void setUp() throws Exception {
        gateway = GatewayJobSupport.start();
    }

    @After
    public void tearDown() {
        // Each test starts a new stub on the same default port, so this stop runs even when the
        // test fails.
        gateway.stop();
    }

    @Test
    public void cashSaleIsApproved() {
        ECLTransactionProcessorInterface processor = gateway.processor();
        ECLMoney total = new ECLMoney(ECLCurrencyCode.USD, 1250L);
        GatewayJobSupport.Run run = gateway.run(processor.createSaleTransactionWithSubtotal(total), processor.createCashTender());

        // The run's text lists its recorded requests, errors and cancellation, and becomes the
        // failure message when no outcome arrived.
        assertNotNull(run.toString(), run.outcome);
        assertEquals(ECLTransactionAuthorizationResult.APPROVED, run.outcome.getAuthorizationResult());
        assertEquals(ECLTenderType.CASH, run.outcome.getTenderType());
        assertEquals(total, run.outcome.getAmountAuthorized());
        assertNotNull(run.outcome.getIdentifier());
    }
}

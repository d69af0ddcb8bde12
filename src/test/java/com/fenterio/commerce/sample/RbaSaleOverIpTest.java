package com.fenterio.commerce.sample;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The RBA terminal at the IP address set in Connection configuration (RBASIM_IP, TLS ticked): a card sale is approved. */
@RunWith(RobolectricTestRunner.class)
public class RbaSaleOverIpTest {

    @After
    public void stop() {
        RbaReaderTestSupport.stop();
    }

    @Test
    public void saleOnTheTerminalFoundOverIpIsApproved() throws Exception {
        String[] address = System.getenv("RBASIM_IP").split(":");
        MainActivity activity = AppTestSupport.startWithReader(R.id.cbRbaUpp, R.id.cbIp, address[0], address[1]);
        String outcome = AppTestSupport.cardSale(activity, "1000");
        assertTrue(outcome, outcome.contains("Transaction Result: APPROVED"));
    }
}

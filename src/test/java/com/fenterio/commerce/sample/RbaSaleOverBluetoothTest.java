package com.fenterio.commerce.sample;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The RBA terminal paired over Bluetooth (RBASIM_BT_NAME, a vendor id of bluetooth.properties): a card sale is approved. */
@RunWith(RobolectricTestRunner.class)
public class RbaSaleOverBluetoothTest {

    @After
    public void stop() {
        RbaReaderTestSupport.stop();
    }

    @Test
    public void saleOnTheTerminalFoundOverBluetoothIsApproved() throws Exception {
        RbaReaderTestSupport.pair("02:52:42:00:00:01", System.getenv("RBASIM_BT_NAME"));
        MainActivity activity = AppTestSupport.startWithReader(R.id.cbRbaUpp, R.id.cbBt, "", "");
        String outcome = AppTestSupport.cardSale(activity, "1000");
        assertTrue(outcome, outcome.contains("Transaction Result: APPROVED"));
    }
}

package com.fenterio.commerce.sample;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A key date on the gateway whose keys the merchant has not downloaded: the sale outcome asks for the key update, which the app runs to its completion on the RBA terminal. */
@RunWith(RobolectricTestRunner.class)
public class RbaKeyUpdateTest {

    @After
    public void stop() {
        RbaReaderTestSupport.stop();
    }

    @Test
    public void keyUpdateAfterAFlaggedOutcomeCompletes() throws Exception {
        RbaReaderTestSupport.pair("02:52:42:00:00:01", System.getenv("RBASIM_BT_NAME"));
        MainActivity activity = AppTestSupport.startWithReader(R.id.cbRbaUpp, R.id.cbBt, "", "");
        AppTestSupport.gatewaySettings.setProperty("emv.key_date", "20261201");
        try {
            assertTrue(AppTestSupport.cardSale(activity, "1000").contains("Transaction Result: APPROVED"));
            AppTestSupport.waitAdvancingClock(
                    () -> AppTestSupport.progress(activity).contains("progress: DEVICE_KEYS_UPDATE_COMPLETED"), activity);
        } finally {
            AppTestSupport.gatewaySettings.setProperty("emv.key_date", "");
        }
    }
}

/*
 * Starts the app once and checks the main screen in order. The transaction and tender spinners
 * first show SALE and CARD and the progress text reports the unset input mode. The test then waits
 * for activity.accountInfo to be filled with no "Error" in the progress text and more than one
 * tender offered.
 */
package com.fenterio.commerce.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @After
    public void stopGateway() {
        AppTestSupport.stopGateway();
    }

    @Test
    public void startsToTheMainScreenWithSpinnersFilledAndTheAccountRetrieved() throws Exception {
        MainActivity activity = AppTestSupport.startApp();

        Spinner transactions = activity.findViewById(R.id.transactions);
        Spinner tenders = activity.findViewById(R.id.tenders);
        assertEquals("SALE", transactions.getSelectedItem());
        assertEquals("CARD", tenders.getSelectedItem());
        AppTestSupport.waitForProgress(activity, "Cardholder Input Mode: UNSET", 5000);
        // The third argument builds the failure message only on timeout, adding the progress text
        // to show what the app reported.
        AppTestSupport.waitFor(() -> activity.accountInfo != null, 20000,
                () -> "account information not retrieved: " + AppTestSupport.progress(activity));
        // The progress text is also the assertion message, so a failure shows the error it
        // contains.
        assertFalse(AppTestSupport.progress(activity), AppTestSupport.progress(activity).contains("Error"));
        // Checked only after accountInfo is set, so a list holding just the default CARD fails.
        assertTrue(tenders.getAdapter().getCount() > 1);
    }
}

package com.fenterio.commerce.sample;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.landicorp.usb.manager.SimulatedReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Properties;

/**
 * The app on the simulated Landi USB reader (provider RUA and connection USB ticked in the connection
 * configuration): a stripe card is swiped and a chip card read by chip in a card sale, Get card data
 * reads a swipe after a declined sale.
 */
@RunWith(RobolectricTestRunner.class)
public class RoamReaderAppTest {

    private MainActivity activity;

    /** The reader let go as the app does, so the next test connects afresh. */
    @After
    public void disconnectReader() {
        if (activity != null && activity._cardReaderInterface != null) {
            activity._cardReaderInterface.disconnect();
            long end = System.currentTimeMillis() + 2000;
            AppTestSupport.waitAdvancingClock(() -> System.currentTimeMillis() > end, activity);  // the release is reported on the main thread
        }
        SimulatedReader.detach();
        AppTestSupport.stopGateway();
    }

    @Test
    public void stripeCardIsSwipedAndApproved() throws Exception {
        String outcome = cardSale(startOnReader("101", "5454545454545454"), "1200");
        assertTrue(outcome, outcome.contains("Transaction Result: APPROVED"));
        assertTrue(outcome, outcome.contains("Entry Type: SWIPE"));
        assertTrue(outcome, outcome.contains("Mask Pan: 54**********5454"));
        assertTrue(outcome, outcome.contains("Card Scheme: MASTERCARD"));
    }

    @Test
    public void chipCardIsReadByChipAndApprovedWithItsEmvFields() throws Exception {
        String outcome = cardSale(startOnReader("201", "4000000000000002"), "1300");
        assertTrue(outcome, outcome.contains("Transaction Result: APPROVED"));
        assertTrue(outcome, outcome.contains("Entry Type: EMV_CONTACT"));
        assertTrue(outcome, outcome.contains("Mask Pan: 40**********0002"));
        assertTrue(outcome, outcome.contains("AppName VISA"));
        assertTrue(outcome, outcome.contains("AID: A0000000031010"));
        assertTrue(outcome, outcome.contains("Atc: 0001"));
    }

    /** The harmless mistake first (the stand-in declines an amount of 05 cents), which also connects the reader. */
    @Test
    public void afterADeclinedSaleGetCardDataReadsASwipe() throws Exception {
        String outcome = cardSale(startOnReader("201", "4111111111111111"), "1005");
        assertTrue(outcome, outcome.contains("Transaction Result: DECLINED"));
        AppTestSupport.clickMenuItem(activity, R.string.get_card_data);
        Dialog dialog = AppTestSupport.latestDialog();
        ((CheckBox) dialog.findViewById(R.id.mag_stripe_swiped_checkBox)).setChecked(true);
        dialog.findViewById(R.id.get_card_data_button).performClick();
        AppTestSupport.waitAdvancingClock(() -> AppTestSupport.progress(activity).contains("TrackDataFormat: "), activity);
        assertTrue(AppTestSupport.progress(activity), AppTestSupport.progress(activity).contains("Masked Pan: 411111"));
    }

    /** The app started, a reader holding a card of this service code and number plugged in, RUA over USB ticked as a user does. */
    private MainActivity startOnReader(String serviceCode, String pan) throws Exception {
        Properties card = new Properties();
        card.setProperty("serviceCode", serviceCode);
        card.setProperty("pan", pan);
        SimulatedReader.attach(card);
        activity = AppTestSupport.startWithReader(R.id.cbRua, R.id.cbUsb, "", "");
        return activity;
    }

    /** A card sale from the Start button; the progress view once it has ended. */
    private static String cardSale(MainActivity activity, String amount) {
        Dialog dialog = AppTestSupport.openSaleDialog(activity, "CARD");
        ((EditText) dialog.findViewById(R.id.amount_editText)).setText(amount);
        dialog.findViewById(R.id.continue_button).performClick();
        AppTestSupport.waitAdvancingClock(() -> {
            if (ShadowAlertDialog.getLatestAlertDialog().isShowing()) {  // the readers found: the first is picked
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            }
            return AppTestSupport.progress(activity).contains("Transaction Result: ");
        }, activity);
        return AppTestSupport.progress(activity);
    }
}

package com.fenterio.commerce.sample;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The app on the simulated Ingenico terminal of stubs/native/rbaconnector.c, chosen as a user does in
 * Connection configuration (provider RBA, connection USB), against the gateway stand-in. The terminal
 * stand-in takes the card it presents from the system properties RBASIM_* (its environment variables' names).
 */
@RunWith(RobolectricTestRunner.class)
public class RbaReaderAppTest {

    @After
    public void tearDown() {
        AppTestSupport.stopGateway();
        for (String name : new String[] {"RBASIM_CARD_ENTRY", "RBASIM_CARD_SERVICE_CODE", "RBASIM_PIN", "RBASIM_MODEL"}) {
            System.clearProperty(name);
        }
    }

    /** A terminal as from the factory takes the configuration bundle on the first sale; the next finds it up to date. Both PINs are checked online. */
    @Test
    public void firstSaleUpdatesAFreshTerminalThenChipAndSwipeSalesWithPinAreApproved() throws Exception {
        System.setProperty("RBASIM_FACTORY_RESET", "1");  // taken by the terminal at its next message
        MainActivity activity = startOnRbaUsb();
        card("chip", "220");  // a chip card that asks for its PIN (service code's third digit 0), checked online
        String chip = AppTestSupport.cardSale(activity, "1000");
        assertTrue(chip, chip.contains("progress: FENTERIO_UPDATE_STARTED"));
        assertTrue(chip, chip.contains("progress: SMARTCARD_INSERTED"));
        assertTrue(chip, chip.contains("progress: PIN_ENTRY_STARTED"));
        assertTrue(chip, chip.contains("Entry Type: EMV_CONTACT"));
        assertTrue(chip, chip.contains("Mask Pan: 47**********0010"));  // the terminal's card, not the gateway's test card
        assertTrue(chip, chip.contains("Transaction Result: APPROVED"));

        card("swipe", "101");  // a magnetic-stripe card, paid by debit with its PIN
        String swipe = AppTestSupport.cardSale(activity, "1100");
        assertFalse(swipe, swipe.contains("UPDATE_STARTED"));
        assertTrue(swipe, swipe.contains("progress: PIN_ENTRY_STARTED"));
        assertTrue(swipe, swipe.contains("Entry Type: SWIPE"));
        assertTrue(swipe, swipe.contains("Mask Pan: 47**********0010"));
        assertTrue(swipe, swipe.contains("Transaction Result: APPROVED"));
    }

    @Test
    public void aDeclinedAmountIsDeclined() throws Exception {
        MainActivity activity = startOnRbaUsb();
        card("swipe", "101");
        String declined = AppTestSupport.cardSale(activity, "1005");  // the gateway stand-in declines amounts of 5 cents
        assertTrue(declined, declined.contains("Transaction Result: DECLINED"));
    }

    @Test
    public void aWrongPinIsDeclinedByTheGateway() throws Exception {
        MainActivity activity = startOnRbaUsb();
        card("chip", "220");
        System.setProperty("RBASIM_PIN", "4321");  // the cardholder enters another PIN than the card's (1234)
        String wrongPin = AppTestSupport.cardSale(activity, "1700");
        assertTrue(wrongPin, wrongPin.contains("Transaction Result: INCORRECT_PIN"));
    }

    @Test
    public void cancelDuringASaleEndsItAndTheNextStartRuns() throws Exception {
        MainActivity activity = startOnRbaUsb();
        card("none", "201");  // no card presented: the card read waits
        Dialog dialog = AppTestSupport.openSaleDialog(activity, "CARD");
        ((EditText) dialog.findViewById(R.id.amount_editText)).setText("1300");
        dialog.findViewById(R.id.continue_button).performClick();
        AppTestSupport.waitAdvancingClock(() -> AppTestSupport.progress(activity).contains("progress: CARD_ENTRY_PROMPTED"), activity);
        activity.findViewById(R.id.cancel_button).performClick();
        AppTestSupport.waitAdvancingClock(() -> TransactionSavedState.INSTANCE.currentTransaction == null, activity);
        String canceled = AppTestSupport.progress(activity);
        assertTrue(canceled, canceled.contains("Cancel Transaction..."));
        assertTrue(canceled, canceled.contains("ECLTransactionCanceled"));

        card("chip", "201");
        String next = AppTestSupport.cardSale(activity, "1400");
        assertTrue(next, next.contains("Transaction Result: APPROVED"));
    }

    @Test
    public void getCardDataShowsTheTerminalsCard() throws Exception {
        MainActivity activity = startOnRbaUsb();
        card("swipe", "101");
        AppTestSupport.cardSale(activity, "1500");
        useConnectedReader(activity);
        AppTestSupport.clickMenuItem(activity, R.string.get_card_data);
        Dialog dialog = AppTestSupport.latestDialog();
        ((CheckBox) dialog.findViewById(R.id.mag_stripe_swiped_checkBox)).setChecked(true);
        dialog.findViewById(R.id.get_card_data_button).performClick();
        AppTestSupport.waitAdvancingClock(() -> AppTestSupport.progress(activity).contains("Masked Pan: "), activity);
        String screen = AppTestSupport.progress(activity);
        assertTrue(screen, screen.contains("Masked Pan: 476173******0010"));
        assertTrue(screen, screen.contains("Service Code: 101"));
    }

    /** Daily reboot is a V4 unit's: the stand-in presents an iPP320V4, which takes its own bundle first. */
    @Test
    public void dailyRebootTimeSetIsTheTimeGotBack() throws Exception {
        System.setProperty("RBASIM_MODEL", "iPP320V4");
        MainActivity activity = startOnRbaUsb();
        card("chip", "201");
        AppTestSupport.cardSale(activity, "1600");
        useConnectedReader(activity);
        Dialog dialog = dailyRebootDialog(activity);
        TimePicker picker = dialog.findViewById(R.id.daily_reboot_time_picker);
        picker.setHour(3);
        picker.setMinute(30);
        dialog.findViewById(R.id.set_reboot_time_button).performClick();
        AppTestSupport.waitAdvancingClock(() -> AppTestSupport.progress(activity).contains("Successfully set card reader daily reboot time"), activity);
        AppTestSupport.waitAdvancingClock(() -> !activity._cardReaderInterface.isConnectedAndInitialized(), activity);  // the terminal reboots
        AppTestSupport.waitAdvancingClock(() -> activity._cardReaderInterface.isConnectedAndInitialized(), activity);
        dailyRebootDialog(activity).findViewById(R.id.get_reboot_time_button).performClick();
        AppTestSupport.waitAdvancingClock(() -> AppTestSupport.progress(activity).contains("Daily reboot time: 03:30"), activity);
    }

    private static Dialog dailyRebootDialog(MainActivity activity) {
        AppTestSupport.clickMenuItem(activity, R.string.v4_daily_reboot);
        return AppTestSupport.latestDialog();
    }

    /**
     * The app takes the reader for card data and daily reboot when the reader reports its serial number at its first
     * initialization; a reader that an earlier app start of this test JVM connected is taken here the same way.
     */
    private static void useConnectedReader(MainActivity activity) {
        if (activity._cardReaderInterface == null) {
            activity._cardReaderInterface = TransactionSavedState.INSTANCE.account.getCardReaders().getSelectedDevice();
        }
    }

    /** The card the terminal stand-in presents at its next card read: entry (chip, swipe, none) and service code. */
    private static void card(String entry, String serviceCode) {
        System.setProperty("RBASIM_CARD_ENTRY", entry);
        System.setProperty("RBASIM_CARD_SERVICE_CODE", serviceCode);
    }

    private static MainActivity startOnRbaUsb() throws Exception {
        return AppTestSupport.startWithReader(R.id.cbRbaUpp, R.id.cbUsb, "", "");
    }
}

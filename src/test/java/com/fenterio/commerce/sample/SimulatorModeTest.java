/*
 * Drives the app in simulator mode from start to finish. Each test first writes the automation and
 * connection preferences, either through the settings dialog or straight into shared preferences,
 * then starts the app, and only after that uses the sale, card data, reboot time or print menus.
 * cardSale fills the sale dialog and waits until TransactionSavedState.INSTANCE.currentTransaction
 * is cleared or a signature is asked for, then returns the progress text that the assertions
 * search. serviceAccount sets the gateway profile before the app starts, and the @After method
 * stops the gateway after every test.
 */
package com.fenterio.commerce.sample;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The app in simulator mode (automation setting cardReader = SimulatedCardReader; USB ticked in the
 * connection configuration, and EPSON for the printer): the simulated card reader serves card sales
 * against the gateway stand-in, card data and the daily reboot time; the simulated printer prints.
 */
@RunWith(RobolectricTestRunner.class)
public class SimulatorModeTest {

    /**
     * Paths typed into the automation settings dialog for the simulator's options and magnetic
     * card files; the first test relies on this options file for the reader's SIGNATURE and
     * GRATUITY steps.
     */
    private static final String OPTIONS = "simulator/options.json";
    private static final String MAG_CARD = "simulator/magcard.json";

    /** Frees port 8080 for the test classes that follow; the next start reads the settings file again (profile as it was). */
    @After
    public void stopGateway() {
        AppTestSupport.stopGateway();
    }

    /** The example options file enables SIGNATURE and GRATUITY: the reader adds its tip and draws the signature. */
    @Test
    public void swipedSaleWithTheFilesGivenInTheAutomationSettingsIsApproved() throws Exception {
        // Runs before the app starts, so the sale below is made against the SERVICE profile, whose
        // accounts take a tip.
        serviceAccount();
        MainActivity activity = AppTestSupport.startApp();
        AppTestSupport.clickMenuItem(activity, R.string.automation_settings);
        AlertDialog dialog = (AlertDialog) AppTestSupport.latestDialog();
        ((EditText) dialog.findViewById(R.id.cardReaderEditText)).setText("SimulatedCardReader");
        ((EditText) dialog.findViewById(R.id.readerOptionsEditText)).setText(OPTIONS);
        ((EditText) dialog.findViewById(R.id.readerMagCardEditText)).setText(MAG_CARD);
        // OK on the automation settings stores the simulator name and both file paths.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.latestDialog();
        // The connection preferences are written directly, since USB is where the simulated card
        // reader is found.
        saveUsbConnection();

        // A fresh launch after both settings are saved, so the sale below runs on the simulated
        // reader they name.
        activity = AppTestSupport.launch();
        // true leaves the tip to the reader, and no signature option is chosen, so the reader's
        // own gratuity entry and signature drawing are what the assertions below find.
        String outcome = cardSale(activity, "1200", true, null);
        assertTrue(outcome, outcome.contains("Transaction Result: APPROVED"));
        assertTrue(outcome, outcome.contains("CardHolder Name: SIMULATED CARDHOLDER"));
        assertTrue(outcome, outcome.contains("progress: GRATUITY_ENTRY_COMPLETED"));
        assertTrue(outcome, outcome.contains("Tip Amount: $4.00"));
        assertTrue(outcome, outcome.contains("progress: PIN_PAD_SIGNATURE_DRAWING_COMPLETED"));
        assertTrue(outcome, outcome.contains("Signature sent"));
    }

    /** An options file without SIGNATURE and GRATUITY: no tip from the reader, and the app's signature screen
     * is shown; Cancel there ends the sale with the signature cancelled, a signature drawn and OK'd is sent. */
    @Test
    public void optionsFileWithoutOptionsLeavesTipAndSignatureToTheApp() throws Exception {
        serviceAccount();
        // A temporary options file whose cardReaderOptions list is empty, so neither SIGNATURE nor
        // GRATUITY is given to the reader; deleteOnExit removes it when the JVM ends.
        File options = File.createTempFile("options", ".json");
        options.deleteOnExit();
        try (FileWriter out = new FileWriter(options)) {
            out.write("{ \"cardReaderOptions\": [] }");
        }
        MainActivity activity = startSimulator(options.getPath(), "");
        // ENABLED_ALL asks for a signature; since the reader does not draw one, cardSale returns
        // as soon as the progress shows Providing signature, with the sale still open.
        String outcome = cardSale(activity, "1400", true, "ENABLED_ALL");
        assertTrue(outcome, outcome.contains("Providing signature"));
        assertFalse(outcome, outcome.contains("GRATUITY_ENTRY_STARTED"));
        // Cancel on the app's signature screen; the wait after it ends once the sale is cleared
        // from TransactionSavedState, and only then is the progress checked for the signature
        // error.
        signatureScreen().findViewById(R.id.fragment_transaction_signature_capture_button_cancel).performClick();
        AppTestSupport.waitAdvancingClock(() -> TransactionSavedState.INSTANCE.currentTransaction == null, activity);
        outcome = AppTestSupport.progress(activity);
        assertTrue(outcome, outcome.contains("signature error"));

        // A second sale on the same activity, this time signed on the screen.
        cardSale(activity, "700", true, "ENABLED_ALL");
        Dialog screen = signatureScreen();
        View area = screen.findViewById(R.id.fragment_transaction_signature_capture_component_signatureview);
        // One stroke of three touch events sharing the down time now: down at (20, 40), a move to
        // (120, 90) 50 ms later, and up at (200, 60) after 100 ms, so the signature view holds a
        // drawing before Done is pressed.
        long now = SystemClock.uptimeMillis();
        area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 40, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 120, 90, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 200, 60, 0));
        screen.findViewById(R.id.fragment_transaction_signature_capture_button_done).performClick();
        AppTestSupport.waitAdvancingClock(() -> TransactionSavedState.INSTANCE.currentTransaction == null, activity);
        outcome = AppTestSupport.progress(activity);
        assertTrue(outcome, outcome.contains("Transaction Result: APPROVED"));
        assertTrue(outcome, outcome.contains("Signature sent"));
        // Passes only if the progress read here no longer holds the first sale's signature error.
        assertFalse(outcome, outcome.contains("signature error"));
    }

    private static Dialog signatureScreen() {
        Dialog dialog = AppTestSupport.latestDialog();
        // Fails with the dialog's text when the latest dialog is not a SignatureDialog that is
        // showing.
        assertTrue("no signature screen: " + dialog, dialog instanceof SignatureDialog && dialog.isShowing());
        return dialog;
    }

    @Test
    public void withoutFilesTheBuiltInCardIsSoldAndReadByGetCardData() throws Exception {
        MainActivity activity = startSimulator("", "");
        // Both file paths are empty, so the cardholder name asserted below and the masked PAN
        // awaited at the end belong to the simulator's built-in card.
        String outcome = cardSale(activity, "1500", false, null);  // without files: the built-in card
        assertTrue(outcome, outcome.contains("Transaction Result: APPROVED"));
        assertTrue(outcome, outcome.contains("CardHolder Name: TESTCARD EXAMPLETEST"));
        AppTestSupport.clickMenuItem(activity, R.string.get_card_data);
        Dialog dialog = AppTestSupport.latestDialog();
        ((CheckBox) dialog.findViewById(R.id.mag_stripe_swiped_checkBox)).setChecked(true);
        dialog.findViewById(R.id.get_card_data_button).performClick();
        // With the swipe checkbox ticked, the test finishes only once the progress shows the
        // built-in card's masked PAN.
        AppTestSupport.waitAdvancingClock(() -> AppTestSupport.progress(activity).contains("Masked Pan: 4005550000000001"), activity);
    }

    @Test
    public void dailyRebootTimeIsSetReadAndReset() throws Exception {
        MainActivity activity = startSimulator("", "");
        // A sale comes first, and its result is not checked, before the reboot menu is used.
        cardSale(activity, "1600", false, null);
        String set = "Successfully set card reader daily reboot time";

        Dialog dialog = dailyRebootDialog(activity);
        TimePicker picker = dialog.findViewById(R.id.daily_reboot_time_picker);
        picker.setHour(3);
        picker.setMinute(30);
        dialog.findViewById(R.id.set_reboot_time_button).performClick();
        AppTestSupport.waitAdvancingClock(() -> AppTestSupport.progress(activity).contains(set), activity);

        dailyRebootDialog(activity).findViewById(R.id.get_reboot_time_button).performClick();
        AppTestSupport.waitAdvancingClock(() -> AppTestSupport.progress(activity).contains("Daily reboot time: 04:00"), activity);

        dailyRebootDialog(activity).findViewById(R.id.reset_reboot_time_button).performClick();
        // Reset reports the same success text as Set, so the wait ends when that text appears
        // twice: indexOf and lastIndexOf differ only once a second copy is in the progress.
        AppTestSupport.waitAdvancingClock(() -> AppTestSupport.progress(activity).indexOf(set) != AppTestSupport.progress(activity).lastIndexOf(set), activity);
    }

    @Test
    public void receiptIsPrintedOnTheSimulatedPrinter() throws Exception {
        MainActivity activity = startSimulator("", "");
        // Find printer first; the wait ends once the progress lists SimulatedPrinter among the
        // found devices.
        AppTestSupport.clickMenuItem(activity, R.string.find_printer);
        AppTestSupport.waitAdvancingClock(() -> AppTestSupport.progress(activity).contains("devicesSearchFound (Printer)SimulatedPrinter"), activity);
        // Runs the tasks still queued on the main looper before Print receipt is clicked.
        ShadowLooper.idleMainLooper();

        // The print succeeded message is awaited on System.out, so stdout is swapped for a buffer
        // while printing; the finally block puts the console back even when the wait fails, so
        // later tests still write to it.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            AppTestSupport.clickMenuItem(activity, R.string.print_receipt);
            AppTestSupport.waitAdvancingClock(() -> printed.toString().contains("print succeeded!"), activity);
        } finally {
            System.setOut(console);
        }
        // Besides the printed message, the progress must not report that no printer was selected.
        assertFalse(AppTestSupport.progress(activity).contains("No printer selected"));
    }

    /**
     * Opens the daily reboot dialog from the menu again for each of the set, get and reset steps
     * and returns it.
     */
    private static Dialog dailyRebootDialog(MainActivity activity) {
        AppTestSupport.clickMenuItem(activity, R.string.v4_daily_reboot);
        return AppTestSupport.latestDialog();
    }

    /** Automation settings for the simulator with the given files, the connection for it, then the app started. */
    private static MainActivity startSimulator(String options, String magCard) throws IOException {
        // Written with commit, which stores the values before it returns, and before startApp, so
        // the app finds the simulator settings when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("automation.preferences", Context.MODE_PRIVATE).edit()
                .putString("cardReader", "SimulatedCardReader")
                .putString("readerOptions", options)
                .putString("readerMagCard", magCard)
                .commit();
        saveUsbConnection();
        return AppTestSupport.startApp();
    }

    /** The stand-in's merchant profile of a SERVICE market segment, whose accounts take gratuity. */
    private static void serviceAccount() throws IOException {
        // The gateway is started here, before its profile is changed.
        AppTestSupport.startGateway();
        AppTestSupport.gatewaySettings.setProperty("profile.vm_market_segment", "SERVICE");
    }

    /** The connection configuration a user ticks for the simulator: USB, and EPSON beside RBA for printers. */
    private static void saveUsbConnection() {
        // USB as the only connection type, with the RBA and EPSON providers, replacing any sets
        // that were saved earlier.
        RuntimeEnvironment.getApplication().getSharedPreferences("connection.preferences", Context.MODE_PRIVATE).edit()
                .putStringSet("enabledConnectionTypes", new HashSet<>(Arrays.asList("USB")))
                .putStringSet("enabledDeviceProviderTypes", new HashSet<>(Arrays.asList("INGENICO_RBA_UPP", "EPSON")))
                .commit();
    }

    /** A card sale from the Start button, served by the simulated reader; returns the progress view at its end
     * (or when the app is asked for a signature). */
    private static String cardSale(MainActivity activity, String amount, boolean gratuityOnReader, String signatureOption) {
        // The dialog is filled as a user would: amount, then the tip-on-reader checkbox, then a
        // signature option only when one is given, then Continue.
        Dialog dialog = AppTestSupport.openSaleDialog(activity, "CARD");
        ((EditText) dialog.findViewById(R.id.amount_editText)).setText(amount);
        ((CheckBox) dialog.findViewById(R.id.gratuityOnCardReader_checkBox)).setChecked(gratuityOnReader);
        if (signatureOption != null) {
            AppTestSupport.select(dialog.findViewById(R.id.signatureOption_spinner), signatureOption);
        }
        dialog.findViewById(R.id.continue_button).performClick();
        // Ends when the transaction is cleared or the app asks for a signature; in the second case
        // the sale is still open, and the caller finishes it on the signature screen.
        AppTestSupport.waitAdvancingClock(() -> TransactionSavedState.INSTANCE.currentTransaction == null
                || AppTestSupport.progress(activity).contains("Providing signature"), activity);
        return AppTestSupport.progress(activity);
    }
}

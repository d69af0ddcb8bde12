/*
 * Runs each options-menu item from a fresh app start with no card reader or printer, and checks
 * the message, alert or stored preference it produces. Find printer is checked twice: with the
 * default criteria, which it refuses, and with a printer-only criteria set that is written to
 * "connection.preferences" before the app starts. The gateway is stopped after every test.
 */
package com.fenterio.commerce.sample;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The options menu's items, each run from the menu in normal mode (no card reader or printer attached). */
@RunWith(RobolectricTestRunner.class)
public class MenuItemsTest {

    @After
    public void stopGateway() {
        AppTestSupport.stopGateway();
    }

    /**
     * Exact alert text that both Get card data and Daily reboot must show when no reader is
     * connected.
     */
    private static final String NO_READER = "Card reader not connected/initialized";

    @Test
    public void getCardDataAndDailyRebootTellThatNoCardReaderIsConnected() throws Exception {
        MainActivity activity = AppTestSupport.startApp();
        AppTestSupport.clickMenuItem(activity, R.string.get_card_data);
        AppTestSupport.latestDialog().findViewById(R.id.get_card_data_button).performClick();
        // Dismissed before the second menu action runs; both actions show this same text.
        AppTestSupport.waitForAlert(NO_READER, 2000).dismiss();

        AppTestSupport.clickMenuItem(activity, R.string.v4_daily_reboot);
        AppTestSupport.latestDialog().findViewById(R.id.get_reboot_time_button).performClick();
        AppTestSupport.waitForAlert(NO_READER, 2000);
    }

    @Test
    public void automationSettingsSavesTheReaderChoice() throws Exception {
        MainActivity activity = AppTestSupport.startApp();
        AppTestSupport.clickMenuItem(activity, R.string.automation_settings);
        AlertDialog dialog = (AlertDialog) AppTestSupport.latestDialog();
        ((EditText) dialog.findViewById(R.id.cardReaderEditText)).setText(" SimulatedCardReader ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The return value is ignored; the call runs only for its effect before the preference is
        // read.
        AppTestSupport.latestDialog();
        assertEquals("SimulatedCardReader", activity.getSharedPreferences("automation.preferences", Context.MODE_PRIVATE)
                .getString("cardReader", null));
    }

    /** With the default criteria (card reader provider only) the printer-only criteria are refused. */
    @Test
    public void findPrinterWithTheDefaultCriteriaTellsTheyAreInvalid() throws Exception {
        MainActivity activity = AppTestSupport.startApp();
        AppTestSupport.clickMenuItem(activity, R.string.find_printer);
        // Expected with the default criteria, which name the card reader provider only, so a
        // printer search has nothing valid to look for.
        AppTestSupport.waitForProgress(activity, "Invalid device searching criteria...", 2000);
    }

    /** With a Bluetooth printer provider configured, Find printer searches it and shows the printer found. */
    @Test
    public void findPrinterShowsTheConfiguredPrinterFound() throws Exception {
        // Written before startApp so the app reads these criteria at start; commit() writes
        // synchronously, so the values are stored before the activity is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("connection.preferences", Context.MODE_PRIVATE).edit()
                .putStringSet("enabledDeviceProviderTypes", Collections.singleton("STAR"))
                .putStringSet("enabledConnectionTypes", Collections.singleton("BT"))
                .putStringSet("enabledDeviceTypes", Collections.singleton("PRINTER"))
                .commit();
        MainActivity activity = AppTestSupport.startApp();
        AppTestSupport.clickMenuItem(activity, R.string.find_printer);
        // The wait is five times the others because it covers a device search rather than an
        // immediate message.
        AppTestSupport.waitForProgress(activity, "devicesSearchFound (Printer)", 10000);
    }

    @Test
    public void printReceiptWithoutAPrinterAsksToFindOneFirst() throws Exception {
        MainActivity activity = AppTestSupport.startApp();
        AppTestSupport.clickMenuItem(activity, R.string.print_receipt);
        // With no earlier Find printer in this app start, no printer is selected.
        AppTestSupport.waitForProgress(activity, "No printer selected, please Find Printer first", 2000);
    }

}

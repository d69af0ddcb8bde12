/*
 * Drives the Connection configuration dialog from the options menu under Robolectric and checks
 * what each button leaves behind: the values in the "connection.preferences" shared preferences
 * and, after Save, the criteria held by the ECLConnectionConfiguration singleton. Every test first
 * calls open(), which starts the app and sets the activity field that preferences() reads, so
 * open() must come first. An empty provider group must leave the dialog open and store nothing.
 */
package com.fenterio.commerce.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.fenterio.commerce.ECLConnectionConfiguration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Menu Connection configuration: Save applies and stores the criteria, Reset clears them, an empty group is rejected. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionDialogTest {

    /**
     * JUnit runs this after every test, including one that fails, so the next test's startApp does
     * not share the gateway state.
     */
    @After
    public void stopGateway() {
        AppTestSupport.stopGateway();
    }

    /**
     * Assigned only by open(), so preferences() throws a NullPointerException if it is called
     * before open().
     */
    private MainActivity activity;

    private AlertDialog open() throws Exception {
        activity = AppTestSupport.startApp();
        AppTestSupport.clickMenuItem(activity, R.string.connection_configuration);
        // Finds the dialog by its title text, so a change to R.string.ip_title affects all three
        // tests.
        return AppTestSupport.waitForAlert(activity.getString(R.string.ip_title), 2000);
    }

    private SharedPreferences preferences() {
        // The file name must match the one the dialog writes, or every stored-value assertion
        // reads the default null.
        return activity.getSharedPreferences("connection.preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void saveAppliesAndStoresTheCriteria() throws Exception {
        AlertDialog dialog = open();
        ((EditText) dialog.findViewById(R.id.ip_host)).setText("localhost");
        ((EditText) dialog.findViewById(R.id.ip_port)).setText("9001");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();  // labelled Save
        // The returned dialog is ignored; the call runs only for its effect before the assertions.
        AppTestSupport.latestDialog();

        assertFalse(dialog.isShowing());
        // The port is stored as the typed string "9001", while the live criteria below hold it as
        // the int 9001.
        assertEquals("localhost", preferences().getString("cardReaderInetHost", null));
        assertEquals("9001", preferences().getString("cardReaderInetPort", null));
        assertEquals("localhost", ECLConnectionConfiguration.getInstance().getConnectionCriteria().getInetAddress().host);
        assertEquals(9001, ECLConnectionConfiguration.getInstance().getConnectionCriteria().getInetAddress().port);
    }

    @Test
    public void resetClearsTheStoredCriteria() throws Exception {
        AlertDialog dialog = open();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppTestSupport.latestDialog();

        assertFalse(dialog.isShowing());
        // Reset writes an empty host instead of removing the key, so the read returns "" rather
        // than the default null; the provider-type set is removed outright.
        assertEquals("", preferences().getString("cardReaderInetHost", null));
        assertFalse(preferences().contains("enabledDeviceProviderTypes"));
    }

    @Test
    public void aGroupWithNothingTickedIsRejectedAndTheDialogStaysOpen() throws Exception {
        AlertDialog dialog = open();
        dialog.findViewById(R.id.cbProviderTypeDefault).performClick();  // untick "default", tick no provider
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // The error alert is matched by a literal title, not a string resource.
        AppTestSupport.waitForAlert("Connection Configuration Error", 2000);
        assertTrue(dialog.isShowing());
        // Robolectric gives each test a fresh application, so an absent host key shows the
        // rejected Save stored nothing.
        assertFalse(preferences().contains("cardReaderInetHost"));
    }
}

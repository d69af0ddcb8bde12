/*
 * Runs the Credentials dialog twice in one app start, typing a PIN into the third field and
 * pressing the positive button each time. It checks that the PIN is saved under "PIN" in
 * "credentials.properties" before it checks the validation outcome. saveWithPin waits only for
 * validation to start, and the test then waits for the outcome message of each round.
 */
package com.fenterio.commerce.sample;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Menu Credentials: the dialog saves the seven values and has the account validate them at the gateway. */
@RunWith(RobolectricTestRunner.class)
public class CredentialsDialogTest {

    @After
    public void stopGateway() {
        AppTestSupport.stopGateway();
    }

    /**
     * The fields are taken in view-tree order: the first must still show "0012345" on each round
     * and the third gets the PIN. A reordered layout breaks both indexes.
     */
    private static void saveWithPin(MainActivity activity, String pin) {
        AppTestSupport.clickMenuItem(activity, R.string.credentials);
        AlertDialog dialog = AppTestSupport.waitForAlert(activity.getString(R.string.credentials), 2000);
        List<EditText> fields = AppTestSupport.editTexts(dialog.getWindow().getDecorView());
        assertEquals("0012345", fields.get(0).getText().toString());
        fields.get(2).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The PIN is read back only after validation has started, so the assertion sees the value
        // the save wrote.
        AppTestSupport.waitForProgress(activity, "Validating new account settings...", 2000);
        assertEquals(pin, activity.getSharedPreferences("credentials.properties", Context.MODE_PRIVATE)
                .getString("PIN", null));
    }

    /** A wrong PIN is saved but reported as a validation problem; the right one then validates. */
    @Test
    public void savesTheCredentialsAndTheAccountValidatesThem() throws Exception {
        MainActivity activity = AppTestSupport.startApp();
        saveWithPin(activity, "WRONG");
        // The wait is ten times the dialog waits because this outcome comes back from the gateway.
        AppTestSupport.waitForProgress(activity, "Account validation problem", 20000);
        saveWithPin(activity, "PIN123");
        AppTestSupport.waitForProgress(activity, "Account validation successful", 20000);
    }
}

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

    private MainActivity saveWithPin(String pin) throws Exception {
        MainActivity activity = AppTestSupport.startApp();
        AppTestSupport.clickMenuItem(activity, R.string.credentials);
        AlertDialog dialog = AppTestSupport.waitForAlert(activity.getString(R.string.credentials), 2000);
        List<EditText> fields = AppTestSupport.editTexts(dialog.getWindow().getDecorView());
        assertEquals("0012345", fields.get(0).getText().toString());
        fields.get(2).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitForProgress(activity, "Validating new account settings...", 2000);
        assertEquals(pin, activity.getSharedPreferences("credentials.properties", Context.MODE_PRIVATE)
                .getString("PIN", null));
        return activity;
    }

    @Test
    public void savesTheCredentialsAndTheAccountValidatesThem() throws Exception {
        AppTestSupport.waitForProgress(saveWithPin("PIN123"), "Account validation successful", 20000);
    }

    @Test
    public void aWrongPinIsSavedButReportedAsAValidationProblem() throws Exception {
        AppTestSupport.waitForProgress(saveWithPin("WRONG"), "Account validation problem", 20000);
    }
}

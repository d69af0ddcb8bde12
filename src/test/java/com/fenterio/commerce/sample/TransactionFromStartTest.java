/*
 * Drives sales from the Start button. Each test starts the app, opens the sale dialog for CASH or
 * CARD, fills it and clicks Continue or Cancel, then waits for texts in the progress view or
 * checks the dialog's state. A null TransactionSavedState.INSTANCE.currentTransaction is how the
 * tests tell that no sale is running, and the gateway is stopped after every test.
 */
package com.fenterio.commerce.sample;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Start button opens the transaction dialog for the chosen type and tender; Continue runs it at the gateway. */
@RunWith(RobolectricTestRunner.class)
public class TransactionFromStartTest {

    @After
    public void stopGateway() {
        AppTestSupport.stopGateway();
    }

    @Test
    public void aCashSaleFromTheStartButtonIsApproved() throws Exception {
        MainActivity activity = AppTestSupport.startApp();
        // cashSale runs the whole sale, and only the progress text is checked, where 1000 minor
        // units show as $10.00.
        AppTestSupport.cashSale(activity, "1000");
        String screen = AppTestSupport.progress(activity);
        assertTrue(screen, screen.contains("Transaction Result: APPROVED"));
        assertTrue(screen, screen.contains("Amount Approved: $10.00"));
    }

    /** The SDK asks whether the card is present, which the app leaves unanswered: the sale waits, and Cancel ends it. */
    @Test
    public void aManuallyEnteredCardSaleWaitsAndTheCancelButtonCancelsIt() throws Exception {
        MainActivity activity = AppTestSupport.startApp();
        // Waits for the account information before opening the card dialog, and reports the
        // progress text if the wait times out.
        AppTestSupport.waitFor(() -> activity.accountInfo != null, 20000, () -> AppTestSupport.progress(activity));
        Dialog dialog = AppTestSupport.openSaleDialog(activity, "CARD");
        ((EditText) dialog.findViewById(R.id.amount_editText)).setText("2500");
        RadioButton manual = dialog.findViewById(R.id.manualEntry_radioButton);
        assertTrue("manual entry offered", manual.isEnabled());
        manual.performClick();
        ((EditText) dialog.findViewById(R.id.cardNumber_editText)).setText("4111111111111111");
        ((EditText) dialog.findViewById(R.id.cardExpirationDate_editText)).setText("1230");
        ((EditText) dialog.findViewById(R.id.cardCvv_editText)).setText("123");
        dialog.findViewById(R.id.continue_button).performClick();
        // Two stages, each with its own limit: the request is logged within 2 s and the SDK's
        // STARTING progress within 10 s, by which time the dialog has closed.
        AppTestSupport.waitForProgress(activity, "Start Transaction: SALE/CARD", 2000);
        AppTestSupport.waitForProgress(activity, "progress: STARTING", 10000);
        assertFalse(dialog.isShowing());

        // The screen's own Cancel button, not the dialog's: the cancel is logged within 2 s, its
        // result may take 20 s, and after that no transaction is left.
        activity.findViewById(R.id.cancel_button).performClick();
        AppTestSupport.waitForProgress(activity, "Cancel Transaction...", 2000);
        AppTestSupport.waitForProgress(activity, "Transaction Canceled", 20000);
        assertTrue(TransactionSavedState.INSTANCE.currentTransaction == null);
    }

    /** A tax that is no number, or one the SDK refuses, is shown on its field and the sale is not started without it. */
    @Test
    public void aTaxThatIsNoAmountKeepsTheDialogOpen() throws Exception {
        MainActivity activity = AppTestSupport.startApp();
        Dialog dialog = AppTestSupport.openSaleDialog(activity, "CASH");
        ((EditText) dialog.findViewById(R.id.amount_editText)).setText("1000");
        EditText tax = dialog.findViewById(R.id.taxAmount_editText);
        // A text that is not a number and a negative amount must each leave the dialog open, with
        // an error on the tax field and no transaction started.
        for (String text : new String[] {"abc", "-5"}) {
            tax.setText(text);
            dialog.findViewById(R.id.continue_button).performClick();
            assertTrue(text, dialog.isShowing());
            assertNotNull(text, tax.getError());
            assertTrue(TransactionSavedState.INSTANCE.currentTransaction == null);
        }
    }

    @Test
    public void theDialogsCancelClosesItAndTheScreensCancelFindsNoTransaction() throws Exception {
        MainActivity activity = AppTestSupport.startApp();
        Dialog dialog = AppTestSupport.openSaleDialog(activity, "CASH");
        // The dialog's Cancel closes it without starting anything, so the screen's Cancel then has
        // no transaction to cancel.
        dialog.findViewById(R.id.cancel_button).performClick();
        AppTestSupport.latestDialog();
        assertFalse(dialog.isShowing());

        activity.findViewById(R.id.cancel_button).performClick();
        AppTestSupport.waitForProgress(activity, "Cancel Transaction: no transaction in progress!", 2000);
    }
}

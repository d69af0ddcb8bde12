/*
 * Exercises Search transactions against the gateway. actionsOnFoundCashSale makes a cash sale,
 * searches with a date range, picks that sale's row from the returned list and waits for a second
 * list of six actions. The tests then use those actions by position, 1 for Refund and 4 for Send
 * Receipt. Each test starts the app itself, and the gateway is stopped after every test.
 */
package com.fenterio.commerce.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Menu Search transactions: the gateway's history is listed and the actions on a found sale run. */
@RunWith(RobolectricTestRunner.class)
public class TransactionSearchTest {

    @After
    public void stopGateway() {
        AppTestSupport.stopGateway();
    }

    @Test
    public void theReceiptOfACashSaleFoundBySearchIsEmailed() throws Exception {
        MainActivity activity = AppTestSupport.startApp();
        AlertDialog actions = actionsOnFoundCashSale(activity, "1234");
        // The label at position 4 is asserted before it is clicked, so a reordered action list
        // fails here instead of running another action.
        assertEquals("Send Receipt", String.valueOf(actions.getListView().getAdapter().getItem(4)));
        shadowOf(actions).clickOnItem(4);

        AlertDialog how = AppTestSupport.waitForAlert(activity.getString(R.string.choose__how_to_send_receipt), 2000);
        // The EMAIL entry is looked up by its label rather than a fixed position; -1 stays if it
        // is missing, and the assertion reports that.
        int email = -1;
        for (int i = 0; i < how.getListView().getAdapter().getCount(); i++) {
            if ("EMAIL".equals(String.valueOf(how.getListView().getAdapter().getItem(i)))) email = i;
        }
        assertTrue("email offered", email >= 0);
        shadowOf(how).clickOnItem(email);
        AlertDialog address = AppTestSupport.waitForAlert(activity.getString(R.string.enter_email), 2000);
        // The address goes into the first EditText in the alert's view tree, and OK sends it.
        AppTestSupport.editTexts(address.getWindow().getDecorView()).get(0).setText("buyer@shop.example");
        address.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AppTestSupport.waitForProgress(activity, "Receipt sent: EMAIL", 20000);
    }

    @Test
    public void aCashSaleFoundBySearchIsRefunded() throws Exception {
        MainActivity activity = AppTestSupport.startApp();
        AlertDialog actions = actionsOnFoundCashSale(activity, "1250");
        assertEquals("Refund", String.valueOf(actions.getListView().getAdapter().getItem(1)));
        shadowOf(actions).clickOnItem(1);

        AppTestSupport.waitForProgress(activity, "Start Transaction: STANDALONE_REFUND/CASH", 20000);
        // The refund's type line and its result line must sit next to each other, separated by a
        // newline and a tab.
        AppTestSupport.waitForProgress(activity, "Transaction Type: REFUND\n\tTransaction Result: APPROVED", 20000);
    }

    /** An amount that is no whole number of minor units is reported instead of ending the app. */
    @Test
    public void aSearchAmountThatIsNoWholeNumberIsReported() throws Exception {
        MainActivity activity = AppTestSupport.startApp();
        AppTestSupport.waitFor(() -> activity.accountInfo != null, 20000, () -> AppTestSupport.progress(activity));
        AppTestSupport.clickMenuItem(activity, R.string.search_transactions);
        Dialog search = AppTestSupport.latestDialog();
        ((EditText) search.findViewById(R.id.amount_editText)).setText("12.50");
        search.findViewById(R.id.search_button).performClick();
        AppTestSupport.waitForProgress(activity, "can't parse amount", 5000);
    }

    /** Makes a cash sale of the amount in minor units, finds it by search and opens its actions. */
    private static AlertDialog actionsOnFoundCashSale(MainActivity activity, String amount) throws Exception {
        AppTestSupport.cashSale(activity, amount);

        AppTestSupport.clickMenuItem(activity, R.string.search_transactions);
        Dialog search = AppTestSupport.latestDialog();
        ((CheckBox) search.findViewById(R.id.from_checkBox)).setChecked(true);  // the date range the gateway needs
        search.findViewById(R.id.search_button).performClick();
        AlertDialog list = AppTestSupport.waitForAlert(activity.getString(R.string.transactions_returned), 20000);
        ListView rows = list.getListView();
        int row = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            String text = String.valueOf(rows.getAdapter().getItem(i));
            // A row counts when it is a sale whose amount matches with or without a decimal point
            // after the first two digits. For 1234 the pattern is Amount: 12\.?34 followed by a
            // word boundary, so 12.34 and 1234 match but 12.345 does not. The amount needs at
            // least two digits, and the last matching row wins.
            if (text.contains("Transaction Type: SALE") && text.matches("(?s).*Amount: " + amount.substring(0, 2) + "\\.?" + amount.substring(2) + "\\b.*")) row = i;
        }
        assertTrue("the sale is listed", row >= 0);
        shadowOf(list).clickOnItem(row);

        AppTestSupport.waitFor(() -> {
            Dialog d = AppTestSupport.latestDialog();
            // The details are told apart from the list by being a different AlertDialog whose list
            // holds exactly six actions.
            return d != list && d instanceof AlertDialog && ((AlertDialog) d).getListView() != null
                    && ((AlertDialog) d).getListView().getAdapter().getCount() == 6;
        }, 20000, () -> "no details of the sale");
        return (AlertDialog) AppTestSupport.latestDialog();
    }
}

package com.fenterio.commerce.sample;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenterio.gatewaystub.GatewayStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the sample app in Robolectric as a user would: the gateway stand-in on DEV's port, the stand-in's
 * test credentials saved in the app's credentials preferences, the runtime permissions granted, then
 * MainActivity launched and waited for until its spinners are filled. Helpers drive the menu and dialogs.
 * Tests call stopGateway() in @After, so other test classes of the JVM find port 8080 free.
 */
public final class AppTestSupport {

    /** The stand-in's settings (relative to the module folder, the tests' working directory). */
    public static final String SETTINGS = "stubs/java/com/fenterio/gatewaystub/gateway-stub.properties";

    private static GatewayStub gateway;
    /** The running stand-in's settings: it reads them at each request, so a test may change one (and put it back). */
    public static java.util.Properties gatewaySettings;

    private AppTestSupport() {
    }

    /** Starts the gateway stand-in on DEV's port (8080), unless it runs already; stop it with stopGateway() in @After. */
    public static synchronized void startGateway() throws IOException {
        if (gateway == null) {
            gateway = GatewayStub.start(GatewayStub.DEFAULT_PORT, gatewaySettings = GatewayStub.loadSettings(SETTINGS));
        }
    }

    /** Frees port 8080 for the next test (other test classes of the JVM start their own stand-in there). */
    public static synchronized void stopGateway() {
        if (gateway != null) {
            gateway.stop();
            gateway = null;
        }
    }

    /** Saves the stand-in's test account (gateway-stub.properties) as the credentials dialog would. */
    public static void saveCredentials() {
        RuntimeEnvironment.getApplication().getSharedPreferences("credentials.properties", Context.MODE_PRIVATE).edit()
                .putString("merchantID", "0012345")
                .putString("userID", "apiuser")
                .putString("PIN", "PIN123")
                .putString("vendorID", "VENDOR1")
                .putString("vendorAppName", "SampleApp")
                .putString("vendorAppVersion", "1.0")
                .putString("serverType", "DEV")
                .commit();
    }

    public static void grantPermissions() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Gateway, credentials and permissions in place, then MainActivity started up to its filled spinners. */
    public static MainActivity startApp() throws IOException {
        startGateway();
        saveCredentials();
        grantPermissions();
        return launch();
    }

    /** Launches MainActivity and waits until the account is up and the transaction spinner is filled. */
    public static MainActivity launch() {
        TransactionSavedState.INSTANCE.account = null;
        TransactionSavedState.INSTANCE.currentTransaction = null;
        TransactionSavedState.INSTANCE.currentTender = null;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Spinner transactions = activity.findViewById(R.id.transactions);
        waitFor(() -> transactions.getAdapter() != null && transactions.getAdapter().getCount() > 0, 20000,
                () -> "spinners not filled; screen: " + progress(activity));
        return activity;
    }

    /** Runs the main looper (and lets the SDK's worker threads go on) until the condition holds. */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis, java.util.function.Supplier<String> why) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError(why.get());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper with the clock moving on, so the SDK's and the readers' timed steps come. Waits up to
     * 150 s: after a configuration update an RBA terminal reboots, and the SDK reconnects to it only after its
     * reconnect delay (about a minute, in real time).
     */
    public static void waitAdvancingClock(BooleanSupplier done, MainActivity activity) {
        long end = System.currentTimeMillis() + 150000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen: " + progress(activity));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            eachClockStep.run();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** What the system does for the app at each step of waitAdvancingClock (RbaReaderTestSupport: start the PCL service). */
    static Runnable eachClockStep = () -> { };

    /**
     * The app started, then in Connection configuration only this provider and this connection type ticked, the IP
     * address (host, port; TLS) set, and saved.
     */
    public static MainActivity startWithReader(int provider, int connectionType, String host, String port) throws IOException {
        MainActivity activity = startApp();
        clickMenuItem(activity, R.string.connection_configuration);
        AlertDialog dialog = waitForAlert(activity.getString(R.string.ip_title), 2000);
        for (int id : new int[] {R.id.cbProviderTypeDefault, R.id.cbRbaUpp, R.id.cbRua, R.id.cbMagtek, R.id.cbStar, R.id.cbEpson,
                R.id.cbRdm, R.id.cbConnectionTypeDefault, R.id.cbUsb, R.id.cbBt, R.id.cbIp, R.id.cbAudio}) {
            ((CheckBox) dialog.findViewById(id)).setChecked(id == provider || id == connectionType);
        }
        ((EditText) dialog.findViewById(R.id.ip_host)).setText(host);
        ((EditText) dialog.findViewById(R.id.ip_port)).setText(port);
        ((CheckBox) dialog.findViewById(R.id.cbInetSecured)).setChecked(true);  // a sale needs TLS over IP
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();  // labelled Save
        latestDialog();
        return activity;
    }

    /** A card sale of the amount from the Start button on a reader; returns the screen once the sale has ended. */
    public static String cardSale(MainActivity activity, String amount) {
        Dialog dialog = openSaleDialog(activity, "CARD");
        ((EditText) dialog.findViewById(R.id.amount_editText)).setText(amount);
        dialog.findViewById(R.id.continue_button).performClick();
        waitAdvancingClock(() -> TransactionSavedState.INSTANCE.currentTransaction == null, activity);
        return progress(activity);
    }

    /** Waits until the progress view shows the text. */
    public static void waitForProgress(MainActivity activity, String text, long timeoutMillis) {
        waitFor(() -> progress(activity).contains(text), timeoutMillis,
                () -> "progress view lacks \"" + text + "\": " + progress(activity));
    }

    public static String progress(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.progressView)).getText().toString();
    }

    /** Builds the activity's options menu and clicks the item with the given title. */
    public static void clickMenuItem(MainActivity activity, int titleId) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        String title = activity.getString(titleId);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                ((RoboMenuItem) item).click();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The dialog shown last (an AlertDialog, a dialog fragment's dialog or an app Dialog). */
    public static Dialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Waits until an AlertDialog whose title or message is the text is showing, and returns it. */
    public static AlertDialog waitForAlert(String titleOrMessage, long timeoutMillis) {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> (found[0] = showingAlert(titleOrMessage)) != null, timeoutMillis,
                () -> "no dialog showing \"" + titleOrMessage + "\"; showing: " + showingDialogs());
        return found[0];
    }

    private static String showingDialogs() {
        StringBuilder texts = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            texts.append('[').append(dialog.getClass().getSimpleName());
            if (dialog instanceof AlertDialog) {
                texts.append(' ').append(shadowOf((AlertDialog) dialog).getTitle()).append(" / ")
                        .append(shadowOf((AlertDialog) dialog).getMessage());
            }
            texts.append(']');
        }
        return texts.toString();
    }

    private static AlertDialog showingAlert(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                ShadowAlertDialog alert = shadowOf((AlertDialog) shown.get(i));
                if (text.equals(String.valueOf(alert.getTitle())) || text.equals(String.valueOf(alert.getMessage()))) {
                    return (AlertDialog) shown.get(i);
                }
            }
        }
        return null;
    }

    /** The EditTexts of a view tree, in layout order. */
    public static List<EditText> editTexts(View view) {
        List<EditText> found = new ArrayList<>();
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(editTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /** Selects the spinner row with the given text (as a user's pick, its listener runs). */
    public static void select(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (text.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no spinner row " + text);
    }

    public static Dialog openSaleDialog(MainActivity activity, String tender) {
        select(activity.findViewById(R.id.transactions), "SALE");
        select(activity.findViewById(R.id.tenders), tender);
        activity.findViewById(R.id.start_button).performClick();
        Dialog dialog = latestDialog();
        if (!(dialog instanceof TransactionDialog)) throw new AssertionError("no transaction dialog: " + dialog);
        return dialog;
    }

    /** A cash sale of the amount (minor units) from the Start button, waited for until its outcome shows. */
    public static void cashSale(MainActivity activity, String amount) {
        Dialog dialog = openSaleDialog(activity, "CASH");
        ((EditText) dialog.findViewById(R.id.amount_editText)).setText(amount);
        dialog.findViewById(R.id.continue_button).performClick();
        waitForProgress(activity, "Start Transaction: SALE/CASH", 2000);
        waitForProgress(activity, "Transaction Result: ", 20000);
        waitFor(() -> TransactionSavedState.INSTANCE.currentTransaction == null, 5000, () -> "still running");
    }
}

package com.fenterio.commerce.sample;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.alnolix.pclservice.PclService;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

/**
 * The simulated Ingenico terminal (stubs/native/rbaconnector.c) found over IP, Bluetooth and PCL, as a user
 * sets it in Connection configuration (provider RBA and one connection type), then a card sale from the Start
 * button to its outcome. The terminal's address and Bluetooth name are RBASIM_IP and RBASIM_BT_NAME (pom).
 */
@RunWith(RobolectricTestRunner.class)
public class RbaReaderConnectionsTest {

    private static ServiceController<PclService> pclService;

    @After
    public void stop() {
        AppTestSupport.stopGateway();
        if (pclService != null) {
            pclService.destroy();
            pclService = null;
        }
    }

    @Test
    public void saleOnTheTerminalFoundOverIpIsApproved() throws Exception {
        String[] address = System.getenv("RBASIM_IP").split(":");
        MainActivity activity = startWith(R.id.cbIp, address[0], address[1]);
        String outcome = cardSale(activity, "1000");
        assertTrue(outcome, outcome.contains("Transaction Result: APPROVED"));
    }

    @Test
    public void saleOnTheTerminalFoundOverBluetoothIsApproved() throws Exception {
        pair("02:52:42:00:00:01", System.getenv("RBASIM_BT_NAME"));
        MainActivity activity = startWith(R.id.cbBt, "", "");
        String outcome = cardSale(activity, "1000");
        assertTrue(outcome, outcome.contains("Transaction Result: APPROVED"));
    }

    /** A key date on the gateway whose keys the merchant has not downloaded: the outcome asks for the key update. */
    @Test
    public void keyUpdateAfterAFlaggedOutcomeCompletes() throws Exception {
        pair("02:52:42:00:00:01", System.getenv("RBASIM_BT_NAME"));
        MainActivity activity = startWith(R.id.cbBt, "", "");
        AppTestSupport.gatewaySettings.setProperty("emv.key_date", "20261201");
        try {
            assertTrue(cardSale(activity, "1000").contains("Transaction Result: APPROVED"));
            waitAdvancingClock(() -> AppTestSupport.progress(activity).contains("progress: DEVICE_KEYS_UPDATE_COMPLETED"), activity);
        } finally {
            AppTestSupport.gatewaySettings.setProperty("emv.key_date", "");
        }
    }

    /** A paired companion of the PCL service: the system starts and binds the service the app asks for. */
    @Test
    public void saleOnTheTerminalFoundOverPclIsApproved() throws Exception {
        pair("02:52:42:00:00:02", "SIM-Link/2500");
        Application application = RuntimeEnvironment.getApplication();
        pclService = Robolectric.buildService(PclService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, PclService.class), pclService.create().get().onBind(null));
        MainActivity activity = startWith(R.id.cbBt, "", "");
        String outcome = cardSale(activity, "1000");
        assertTrue(outcome, outcome.contains("Transaction Result: APPROVED"));
    }

    private static void pair(String address, String name) {
        RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
    }

    /** The app started, then RBA and the one connection type ticked (and nothing else) in Connection configuration. */
    private static MainActivity startWith(int connectionType, String host, String port) throws Exception {
        MainActivity activity = AppTestSupport.startApp();
        AppTestSupport.clickMenuItem(activity, R.string.connection_configuration);
        AlertDialog dialog = AppTestSupport.waitForAlert(activity.getString(R.string.ip_title), 2000);
        for (int id : new int[] {R.id.cbProviderTypeDefault, R.id.cbConnectionTypeDefault, R.id.cbRua, R.id.cbMagtek,
                R.id.cbStar, R.id.cbEpson, R.id.cbRdm, R.id.cbUsb, R.id.cbBt, R.id.cbIp, R.id.cbAudio}) {
            ((CheckBox) dialog.findViewById(id)).setChecked(id == connectionType);
        }
        ((CheckBox) dialog.findViewById(R.id.cbRbaUpp)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.ip_host)).setText(host);
        ((EditText) dialog.findViewById(R.id.ip_port)).setText(port);
        ((CheckBox) dialog.findViewById(R.id.cbInetSecured)).setChecked(true);  // a sale needs TLS over IP
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();  // labelled Save
        AppTestSupport.latestDialog();
        return activity;
    }

    /** A card sale of the amount from the Start button; returns the screen once the sale has ended. */
    private static String cardSale(MainActivity activity, String amount) {
        Dialog dialog = AppTestSupport.openSaleDialog(activity, "CARD");
        ((EditText) dialog.findViewById(R.id.amount_editText)).setText(amount);
        dialog.findViewById(R.id.continue_button).performClick();
        waitAdvancingClock(() -> TransactionSavedState.INSTANCE.currentTransaction == null, activity);
        return AppTestSupport.progress(activity);
    }

    private static void waitAdvancingClock(BooleanSupplier done, MainActivity activity) {
        long end = System.currentTimeMillis() + 150000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen: " + AppTestSupport.progress(activity));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null && pclService != null) {
                pclService.withIntent(started).startCommand(0, 1);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

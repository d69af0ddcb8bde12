package com.fenterio.commerce.sample;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alnolix.pclservice.PclService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

/**
 * Helpers of the tests on the simulated Ingenico terminal (stubs/native/rbaconnector.c) found over IP, Bluetooth
 * and PCL, as a user sets it in Connection configuration (provider RBA and one connection type). The terminal's
 * address and Bluetooth name are RBASIM_IP and RBASIM_BT_NAME (pom). The terminal stand-in and the SDK's static
 * state outlive a test, so each of these test classes runs in a JVM of its own (pom).
 */
final class RbaReaderTestSupport {

    static ServiceController<PclService> pclService;

    private RbaReaderTestSupport() {
    }

    static void stop() {
        AppTestSupport.stopGateway();
        if (pclService != null) {
            pclService.destroy();
            pclService = null;
        }
    }

    /** A Bluetooth device paired with this machine, as the user pairs it in the system settings. */
    static void pair(String address, String name) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
    }

    /** The app started, then RBA and the one connection type ticked (and nothing else) in Connection configuration. */
    static MainActivity startWith(int connectionType, String host, String port) throws Exception {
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
    static String cardSale(MainActivity activity, String amount) {
        Dialog dialog = AppTestSupport.openSaleDialog(activity, "CARD");
        ((EditText) dialog.findViewById(R.id.amount_editText)).setText(amount);
        dialog.findViewById(R.id.continue_button).performClick();
        waitAdvancingClock(() -> TransactionSavedState.INSTANCE.currentTransaction == null, activity);
        return AppTestSupport.progress(activity);
    }

    static void waitAdvancingClock(BooleanSupplier done, MainActivity activity) {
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

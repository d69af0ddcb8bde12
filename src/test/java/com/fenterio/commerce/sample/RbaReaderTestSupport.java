package com.fenterio.commerce.sample;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.alnolix.pclservice.PclService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.HashSet;

/**
 * Helpers of the tests on the simulated Ingenico terminal (stubs/native/rbaconnector.c) found over IP, Bluetooth
 * and PCL, as a user sets it in Connection configuration (provider RBA and one connection type). The terminal's
 * address and Bluetooth name are RBASIM_IP and RBASIM_BT_NAME (pom). The terminal stand-in and the SDK's static
 * state outlive a test, so each of these test classes runs in a JVM of its own (pom).
 */
final class RbaReaderTestSupport {

    private static ServiceController<PclService> pclService;

    private RbaReaderTestSupport() {
    }

    static void stop() {
        AppTestSupport.stopGateway();
        if (pclService != null) {
            pclService.destroy();
            pclService = null;
        }
        AppTestSupport.eachClockStep = () -> { };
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

    /** A paired PCL companion: the system starts the PCL service the app asks for, and binds it. */
    static void runPclService(ServiceController<PclService> service) {
        pclService = service;
        AppTestSupport.eachClockStep = () -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null && pclService != null) {
                pclService.withIntent(started).startCommand(0, 1);
            }
        };
    }
}

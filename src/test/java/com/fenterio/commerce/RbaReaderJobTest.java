/*
 * Initializes the Android SDK, picks the RBA provider out of the registered card reader factories
 * and checks its version info. It then runs a search limited to Bluetooth and waits for the done
 * callback. The listener adds found names to a list and marks completion in a one-element array,
 * which the anonymous class is allowed to write to. With no reader paired, the list must still be
 * empty at the end.
 */
package com.fenterio.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenterio.commerce.datatype.ECLConnectionCriteria;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLDeviceType;

import nornelin.content.Context;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Android SDK start offers the RBA reader provider (its platform part comes from
 * RBAAndroidFactory). A Bluetooth search with no paired reader tries the PCL service and plain
 * Bluetooth and then reports done with nothing found. The native RBA library is the rbaconnector
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RbaReaderJobTest {

    @Test
    public void rbaProviderSearchesBluetoothAndReportsDone() {
        // A null return means initialize reported no error.
        assertNull(ECLCommerceAndroid.initialize(RuntimeEnvironment.getApplication(), new HashMap<>()));
        RBACardReaderProvider provider = null;
        // If more than one RBA provider were registered, the loop keeps the last one.
        for (DeviceProvider<ECLCardReaderInterface> p : ECLCommerce.commerceFactories.getCardReaders()) {
            if (p instanceof RBACardReaderProvider) {
                provider = (RBACardReaderProvider) p;
            }
        }
        assertNotNull("no RBA provider", provider);
        // get(2) assumes the version info list has at least three entries.
        assertEquals("Simulator", provider.getVersionInfos().get(2).getVersion());

        final List<String> found = new ArrayList<>();
        final boolean[] done = new boolean[1];
        ECLConnectionCriteria criteria = new ECLConnectionCriteria.Builder()
                .setEnabledConnectionTypes(EnumSet.of(ECLConnectionType.BT))
                .build();
        provider.findDevice(new DeviceProviderSearchingListener<DeviceProvider<ECLCardReaderInterface>>() {
            @Override
            public Context getApplicationContext() {
                return null;
            }

            @Override
            public void uponSearchingDevices(EnumSet<ECLConnectionType> connectionTypes) {
            }

            @Override
            public void deviceProviderSearchFound(DeviceProvider<ECLCardReaderInterface> p, String name, ECLConnectionType connection, ECLDeviceType deviceType) {
                found.add(name);
            }

            @Override
            public void deviceProviderSearchDone(DeviceProvider<ECLCardReaderInterface> p) {
                done[0] = true;
            }
        }, EnumSet.of(ECLDeviceConnectionType.WIRELESS), criteria, false, 30);
        // Polls until the done callback fires; only after that is found read on this thread.
        GatewayJobSupport.await(() -> done[0], "RBA search");
        assertTrue(found.isEmpty());
    }
}

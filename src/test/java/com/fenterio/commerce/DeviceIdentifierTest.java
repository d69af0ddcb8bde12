/*
 * Checks that DeviceIdentifier.getDeviceId reads the Android ID from the Robolectric application's
 * secure settings. It returns the stored ID as is, and falls back to "Unknown" when none is set.
 */
package com.fenterio.commerce;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import nornelin.content.android.AndroidContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentifierTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceIdIsTheAndroidIdOrUnknownWithoutOne() {
        // Clearing the ID first makes the fallback case independent of whatever value the
        // Robolectric environment starts with.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("Unknown", DeviceIdentifier.getDeviceId(new AndroidContext(app)));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", DeviceIdentifier.getDeviceId(new AndroidContext(app)));
    }
}

/*
 * Checks that ECLCommerceAndroid.initialize and initializeSimulator report success on the
 * Robolectric application by returning a null error. It also checks that a map naming a tag that
 * cannot be customized makes initialize return an ECLCommerceError with code ECLUnableToInitialize
 * instead.
 */
package com.fenterio.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ECLCommerceAndroidTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void initializeStartsTheSdk() {
        // An empty map names no tags to override, so initialization is expected to succeed.
        assertNull(ECLCommerceAndroid.initialize(app, new HashMap<>()));
    }

    @Test
    public void initializeSimulatorStartsTheSdk() {
        assertNull(ECLCommerceAndroid.initializeSimulator(app));
    }

    @Test
    public void aTagThatIsNotCustomizableStopsTheStart() {
        ECLCommerceError error = (ECLCommerceError) ECLCommerceAndroid.initialize(app,
                Collections.singletonMap("9F26", "0102030405060708"));
        assertEquals(ECLCommerceError.Codes.ECLUnableToInitialize, error.getCode());
    }
}

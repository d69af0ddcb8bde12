package com.fenterio.commerce.sample;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resource apk that aapt builds is the one Robolectric loads, with ids pinned to the given R.java. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void givenRIdsResolveToTheirResourcesInTheApk() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("app_name", context.getResources().getResourceEntryName(R.string.app_name));
        assertEquals("string", context.getResources().getResourceTypeName(R.string.app_name));
        assertEquals("Commerce Sample", context.getString(R.string.app_name));
    }
}

/*
 * Wraps an Android context so the SDK's platform-neutral code can ask for device and platform
 * facts. Each getContentResolver call builds a new anonymous resolver whose answers come from
 * Android's secure settings and build info.
 */
package nornelin.content.android;

import android.os.Build;
import android.provider.Settings;

import nornelin.content.ContentResolver;
import nornelin.content.Context;
import nornelin.content.Platform;

/**
 * Context backed by an Android context.
 */
public class AndroidContext implements Context {
    private final android.content.Context context;

    public AndroidContext(android.content.Context context) {
        this.context = context;
    }

    public android.content.Context getContext() {
        return context;
    }

    @Override
    public ContentResolver getContentResolver() {
        // The Android resolver is fetched once per call and captured by the anonymous class, so
        // all three queries share it.
        final android.content.ContentResolver resolver = context.getContentResolver();
        return new ContentResolver() {
            @Override
            public String getDeviceID() {
                return Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
            }

            @Override
            public Platform getPlatform() {
                return Platform.ANDROID;
            }

            @Override
            public String getPlatformVersion() {
                // This is the release string, such as "14", not the numeric API level.
                return Build.VERSION.RELEASE;
            }
        };
    }
}

package nornelin.content;

/**
 * Answers the device and platform queries behind {@link nornelin.provider.Settings.Secure}.
 */
public interface ContentResolver {
    String getDeviceID();

    Platform getPlatform();

    String getPlatformVersion();
}

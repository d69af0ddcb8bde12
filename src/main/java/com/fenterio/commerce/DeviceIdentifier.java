/*
 * Reads the device identifier from the platform's secure settings and returns the literal
 * "Unknown" when that setting is null.
 */
package com.fenterio.commerce;

import nornelin.content.Context;
import nornelin.provider.Settings;

class DeviceIdentifier {

    public static String getDeviceId(Context context) {
        String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.SecureSetting.DEVICEID);

        if (deviceID == null) {
            deviceID = "Unknown";
        }

        return deviceID;
    }
}

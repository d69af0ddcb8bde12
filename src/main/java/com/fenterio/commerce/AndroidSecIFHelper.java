/*
 * Backs the ISecIFHelper operations on Android: string and integer properties persist in a
 * properties file inside the app's private files directory, log calls go to the shared commerce
 * logger, and the device identifier comes from the system's secure settings. Each property set is
 * written to disk at once by the underlying store.
 */
package com.fenterio.commerce;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.io.File;

import com.fenterio.commerce.datatype.logging.CommerceLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidSecIFHelper implements ISecIFHelper {

    /**
     * A relative name, resolved against the application's private files directory.
     */
    private static final String propertiesFileName = "AndSecIF.properties";

    private static final Logger logger = LoggerFactory.getLogger(AndroidSecIFHelper.class);
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);

    private final AndroidProps props;
    private Context context;

    public AndroidSecIFHelper(Context context) {
        // The context must be usable at construction, since the file path is resolved from its
        // files directory then.
        props = new AndroidProps(new File(context.getFilesDir(), propertiesFileName).getPath());
        this.context = context;
    }

    public void save() {
        props.save();
    }

    @Override
    public void logError(String err) {
        commerceLogger.error(err);
    }

    @Override
    public void logInfo(String info) {
        commerceLogger.info(info);
    }

    @Override
    public void logDebug(String debug) {
        commerceLogger.debug(debug);
    }

    @Override
    public String getStringProp(String key) {
        return props.getString(key);
    }

    @Override
    public void setStringProp(String key, String val) {
        props.setString(key,val);
    }

    @Override
    public int getIntProp(String key) {
        return props.getInt(key);
    }

    @Override
    public void setIntProp(String key, int value) {
        props.setInt(key,value);
    }

    @Override
    public String getUniqueDeviceID() {
        // Returned when the lookup throws, including when the setting is null and trim fails.
        String result = "Unknown";
        try {
            ContentResolver contentResolver = context.getContentResolver();
            String uniqueId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
            result = uniqueId.trim();
        } catch (Exception e) {
            // Nothing to do.  Return default value
        }
        return result;
    }

}

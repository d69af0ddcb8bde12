package com.fenterio.commerce;

/**
 * Platform services the security layer needs: logging, persisted properties and the device id
 * that goes into every encryption key.
 */
public interface ISecIFHelper {

    void logError(String err);

    void logInfo(String info);

    void logDebug(String debug);

    String getStringProp(String key);

    void setStringProp(String key, String val);

    int getIntProp(String key);

    void setIntProp(String key, int value);

    String getUniqueDeviceID();
}

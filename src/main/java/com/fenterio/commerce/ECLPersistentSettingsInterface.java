package com.fenterio.commerce;

/**
 * Storage the application gives the SDK for settings that must outlive the process.
 */
public interface ECLPersistentSettingsInterface {

    void saveSetting(String key, String value);

    String retrieveSettingForKey(String key);

    void clearSettingForKey(String key);
}

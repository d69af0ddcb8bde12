package com.fenterio.terminal.roam;

/**
 * Where the wrapper keeps its settings between runs.
 */
public interface RuaPersistentSettingsInterface {
    void saveSetting(String key, String value);

    String retrieveSettingForKey(String key);

    void clearSettingForKey(String key);
}

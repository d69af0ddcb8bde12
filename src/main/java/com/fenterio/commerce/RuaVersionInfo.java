package com.fenterio.commerce;

import java.util.Properties;

/**
 * Versions of the RUA reader jars, read from the jars_version properties file on the class path
 * ("Unknown" when the file or the entry is missing).
 */
class RuaVersionInfo {

    private static final String VERSION_PROPERTIES_FILE = "jars_version.properties";
    private static final String ROAM_RUA_JAR = "roam-rua";
    private static final String ROAM_RUA_WRAPPER_JAR = "roam-rua-wrapper";

    private RuaVersionInfo() {
    }

    static String getRuaVersion() {
        return versionOf(ROAM_RUA_JAR);
    }

    static String getRuaWrapperVersion() {
        return versionOf(ROAM_RUA_WRAPPER_JAR);
    }

    private static String versionOf(String jarName) {
        Properties properties = new Properties();
        VersionInfo.loadProperties(properties, VERSION_PROPERTIES_FILE);
        return VersionInfo.getVersion(properties, jarName);
    }
}

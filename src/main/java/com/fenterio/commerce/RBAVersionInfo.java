package com.fenterio.commerce;

import java.util.Properties;

/**
 * Versions of the RBA reader jars, read from the jars_version properties file on the class path
 * ("Unknown" when the file or the entry is missing).
 */
class RBAVersionInfo {

    private static final String VERSION_PROPERTIES_FILE = "jars_version.properties";
    private static final String INGENICO_RBA_JAR = "ingenico-rba";
    private static final String INGENICO_RBA_WRAPPER_JAR = "ingenico-rba-wrapper";

    private RBAVersionInfo() {
    }

    static String getIngenicoRbaVersion() {
        return versionOf(INGENICO_RBA_JAR);
    }

    static String getIngenicoRbaWrapperVersion() {
        return versionOf(INGENICO_RBA_WRAPPER_JAR);
    }

    private static String versionOf(String jarName) {
        Properties properties = new Properties();
        VersionInfo.loadProperties(properties, VERSION_PROPERTIES_FILE);
        return VersionInfo.getVersion(properties, jarName);
    }
}

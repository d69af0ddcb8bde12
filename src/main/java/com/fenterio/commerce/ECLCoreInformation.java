package com.fenterio.commerce;

import java.util.Properties;

/**
 * Version of the commerce core, read from the jars_version properties file on the class path
 * ("Unknown" when the file or the entry is missing).
 */
public class ECLCoreInformation {

    private static final String VERSION_PROPERTIES_FILE = "jars_version.properties";
    private static final String CORE_JAR = "commerce-core";

    private ECLCoreInformation() {
    }

    public static String getVersion() {
        Properties properties = new Properties();
        VersionInfo.loadProperties(properties, VERSION_PROPERTIES_FILE);
        return VersionInfo.getVersion(properties, CORE_JAR);
    }
}

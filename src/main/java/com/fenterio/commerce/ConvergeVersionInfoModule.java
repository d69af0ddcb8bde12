package com.fenterio.commerce;

import dagger.Provides;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Contributes the version lists of the Converge commerce jars, read from the jars_version
 * properties file on the class path ("Unknown" when the file or the entry is missing).
 */
@dagger.Module
public class ConvergeVersionInfoModule {

    private static final String VERSION_PROPERTIES_FILE = "jars_version.properties";
    private static final String CONVERGE_COMMERCE_JAR = "commerce-converge";
    private static final String ANDROID_CONVERGE_COMMERCE_JAR = "commerce-converge-android";

    @Provides(type = Provides.Type.SET)
    List<ECLVersionInfo> providesConvergeCommerceVersionInfo() {
        return versionInfoFor(CONVERGE_COMMERCE_JAR);
    }

    @Provides(type = Provides.Type.SET)
    List<ECLVersionInfo> providesAndroidConvergeCommerceVersionInfo() {
        return versionInfoFor(ANDROID_CONVERGE_COMMERCE_JAR);
    }

    private static List<ECLVersionInfo> versionInfoFor(String jarName) {
        Properties properties = new Properties();
        VersionInfo.loadProperties(properties, VERSION_PROPERTIES_FILE);
        return Collections.singletonList(new ECLVersionInfo(jarName, VersionInfo.getVersion(properties, jarName)));
    }
}

package com.fenterio.commerce;

import com.fenterio.commerce.datatype.logging.CommerceLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code VersionInfo} loads a properties file from the classpath.
 * <p>
 * This file contains properties related to version info of the jars.
 */
@SuppressWarnings("WeakerAccess")
class VersionInfo {

    private static final Logger LOGGER = LoggerFactory.getLogger(VersionInfo.class);
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(LOGGER);

    /**
     * Load properties file to the properties object
     *
     * @param properties    Properties object to be updated
     * @param filename      Filename of the properties file
     */
    protected static void loadProperties(Properties properties, String filename) {
        // A resource that is not found yields a null stream, and the properties are left unchanged
        // with nothing logged. Try-with-resources closes the stream on every path.
        try (InputStream inputStream = VersionInfo.class.getClassLoader().getResourceAsStream(filename)) {
            if (inputStream != null) {
                properties.load(inputStream);
            }
        } catch (IOException ex) {
            // A read failure is only logged, so callers may get empty or partly filled properties,
            // and getVersion then reports "Unknown".
            commerceLogger.info("failed to load jars_version properties", ex);
        }
    }

    /**
     * @param properties Properties from loaded properties file
     * @param jarName    Name of the jar file
     * @return Version number of the jar or "Unknown"
     */
    protected static String getVersion(Properties properties, String jarName) {
        // Null properties are tolerated and treated the same as a missing key.
        if (properties != null) {
            final String version = properties.getProperty(jarName);
            if (version != null) {
                return version;
            }
        }
        return "Unknown"; // no file or no key
    }

}

package com.fenterio.commerce;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Simple class to hold information about a library we are using and its
 * version.
 */
public class ECLVersionInfo {

    String name;
    String version;

    public ECLVersionInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * Read the version from a .properties file somewhere on the classpath.
     * @param classLoader The ClassLoader to use to provide access to the file.
     * @param relativePath The relative path to the file within the class loader.
     * @param attributeName The attribute name within the file to look up. This is
     *                      typically something like a "build version" attribute.
     * @return the attribute value, or null if the file is missing or cannot be read
     */
    public String getVersionFromPropertiesFile(ClassLoader classLoader, String relativePath, String attributeName) {
        Properties properties = new Properties();

        // try-with-resources closes the stream on every path.
        try(InputStream inputStream = classLoader.getResourceAsStream(relativePath)) {
            // getResourceAsStream yields null for a missing resource. That is checked before load,
            // which cannot take a null stream.
            if (inputStream == null) {
                return null;
            }
            properties.load(inputStream);
            // Returns null when the file lacks the attribute.
            return properties.getProperty(attributeName);
        } catch(IOException e) {
            return null;
        }
    }

    /**
     * Return the short name of the library.
     * @return the library name
     */
    public String getName() { return name; }

    /**
     * Return the version of the library (e.g. "1.2.3").
     * @return the library version
     */
    public String getVersion() { return version; }

    /**
     * Return the library name and version, in a useful format for displaying to humans.
     * @return "name: version"
     */
    @Override
    public String toString() {
        // Example: name "core" and version "1.2.3" give "core: 1.2.3". A null field prints as
        // "null".
        return name + ": " + version;
    }
}

package com.fenterio.commerce;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class is used to encapsulate localization concerns.
 * The <code>Locale</code> signifies the current locale of the application.
 * The <code>ResourceBundle</code> contains the local resources.
 *
 *
 */
class LocalizedResources {
    private final Locale locale;
    private final ResourceBundle resourceBundle;

    /**
     * Construct a LocalizedResources for a given <code>Locale</code> and <code>ResourceBundle</code>
     *
     * @param locale
     * @param resourceBundle
     */
    public LocalizedResources(Locale locale, ResourceBundle resourceBundle) {
        this.locale = locale;
        this.resourceBundle = resourceBundle;
    }

    /**
     * Provide the <code>Locale</code> of this <code>LocalizedResources</code>,
     * which represents by default the current <code>Locale</code>.
     *
     * @return the <Code>Locale</Code>
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Get the string associated with the given key from the resourceBundle.
     *
     * @param key
     * @return the string associated with the key
     */
    public String getString(String key) {
        return resourceBundle.getString(key);
    }
}

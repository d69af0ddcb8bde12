/*
 * Keeps key and value strings in a properties file: values are loaded once at construction, and
 * every set call rewrites the whole file immediately. A missing or unreadable file leaves the
 * store empty and only prints a message; write failures are reported through the boolean from
 * save.
 */
package com.fenterio.commerce;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class AndroidProps {

    private Properties properties;
    private String filePath;
    /**
     * True when in-memory values differ from what was last written.
     */
    private boolean modified;

    public AndroidProps(String propertyFilePath) {
        filePath = propertyFilePath;
        properties = new Properties();
        modified = false;
        try (FileInputStream in = new FileInputStream(filePath)) {
            properties.load(in);
        } catch (FileNotFoundException e) {
            System.out.println(String.format("WinProperties open failed %s", filePath));
        } catch (IOException e) {
            System.out.println(String.format("WinProperties IOException %s", filePath));
        }
    }

    /**
     * Returns true when nothing was pending; the modified flag is cleared even when the write
     * fails, so a failed write is not retried until another set call.
     */
    public boolean save() {
        boolean result = true;
        if (modified) {
            result = storeProperties();
            modified = false;
        }
        return result;
    }

    protected boolean storeProperties() {
        boolean result = true;
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            properties.store(out, null);
        } catch (FileNotFoundException e) {
            System.out.println(String.format("WinProperties.save open failed %s", filePath));
            result = false;
        } catch (IOException e) {
            System.out.println(String.format("WinProperties.save IOException %s", filePath));
            result = false;
        }
        return result;
    }

    public String getString(String key) {
        return properties.getProperty(key);
    }

    public void setString(String key, String value) {
        properties.setProperty(key, value);
        modified = true;
        save();
    }

    /**
     * Missing or non-numeric values give 0, so "12a" and an absent key both read as 0.
     */
    public int getInt(String key) {
        int result = 0;
        String sValue = properties.getProperty(key);
        if (sValue != null) {
            try {
                result = Integer.parseInt(sValue);
            } catch (NumberFormatException e) {
                // do nothing.  Return default value (0)
            }
        }
        return result;
    }

    public void setInt(String key, int value) {
        modified = true;
        // Stored in decimal text so getInt can parse it back.
        properties.setProperty(key, String.format("%d", value));
        save();
    }
}

package com.valnetia.roamreaderunifiedapi.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The version of one certificate file, read from its fixed-width field in the reader's reply.
 * toString gives JSON object text (CertificateFilesVersionInfo nests it).
 */
public class FileVersionInfo {

    private final String version;

    private FileVersionInfo(String version) {
        this.version = version;
    }

    /**
     * @return the version in the field (padding removed), or null for an empty field
     */
    public static FileVersionInfo newInstance(String versionString) {
        if (versionString == null) {
            return null;
        }
        String version = versionString.replace('\0', ' ').trim();
        return version.isEmpty() ? null : new FileVersionInfo(version);
    }

    public boolean equals(FileVersionInfo other) {
        return other != null && version.equals(other.version);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileVersionInfo && equals((FileVersionInfo) o);
    }

    @Override
    public int hashCode() {
        return version.hashCode();
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("version", version);
        } catch (JSONException e) {
            return "{}";
        }
        return json.toString();
    }
}

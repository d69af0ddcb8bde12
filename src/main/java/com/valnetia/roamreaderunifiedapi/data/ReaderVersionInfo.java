/*
 * A builder fills a single instance field by field, turning NUL characters into spaces and
 * trimming each value. build hands back that same instance. Only the hardware type is fixed at
 * construction. A field never set stays null, while both file-version lists start empty.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's version block (ReadVersion), built field by field by the parser.
 */
public class ReaderVersionInfo {

    private final String hardwareType;
    private String bootFileVersion;
    private String controlFileVersion;
    private String emvKernelVersion;
    private String keyVersion;
    private String pedVersion;
    private String fontFileVersion;
    private String productSerialNumber;
    private String bluetoothMacAddress;
    /**
     * Starts empty rather than null, and the builder replaces it whole. getUserFileVersions
     * returns the list itself, not a copy.
     */
    private List<String> userFileVersions = new ArrayList<String>();
    private List<String> parameterFileVersions = new ArrayList<String>();

    private ReaderVersionInfo(String hardwareType) {
        this.hardwareType = hardwareType;
    }

    public String getHardwareType() {
        return hardwareType;
    }

    public String getBootFileVersion() {
        return bootFileVersion;
    }

    public String getControlFileVersion() {
        return controlFileVersion;
    }

    public String getPedVersion() {
        return pedVersion;
    }

    public String getProductSerialNumber() {
        return productSerialNumber;
    }

    public String getBluetoothMacAddress() {
        return bluetoothMacAddress;
    }

    public List<String> getUserFileVersions() {
        return userFileVersions;
    }

    public static class Builder {
        /**
         * The one instance every setter writes into. build returns it without copying, so setters
         * called after build still change the object already handed out.
         */
        private final ReaderVersionInfo info;

        public Builder(String hardwareType) {
            info = new ReaderVersionInfo(hardwareType);
        }

        public Builder bootFileVersion(String value) {
            info.bootFileVersion = clean(value);
            return this;
        }

        public Builder controlFileVersion(String value) {
            info.controlFileVersion = clean(value);
            return this;
        }

        public Builder emvKernelVersion(String value) {
            info.emvKernelVersion = clean(value);
            return this;
        }

        public Builder keyVersion(String value) {
            info.keyVersion = clean(value);
            return this;
        }

        public Builder pedVersion(String value) {
            info.pedVersion = clean(value);
            return this;
        }

        public Builder fontFileVersion(String value) {
            info.fontFileVersion = clean(value);
            return this;
        }

        public Builder productSerialNumber(String value) {
            info.productSerialNumber = clean(value);
            return this;
        }

        public Builder bluetoothMacAddress(String value) {
            info.bluetoothMacAddress = clean(value);
            return this;
        }

        public Builder userFileVersions(List<String> values) {
            info.userFileVersions = cleanAll(values);
            return this;
        }

        public Builder parameterFileVersions(List<String> values) {
            info.parameterFileVersions = cleanAll(values);
            return this;
        }

        public ReaderVersionInfo build() {
            return info;
        }

        private static String clean(String value) {
            // trim alone already drops leading and trailing NULs, since it removes every character
            // up to U+0020. The replace matters for NULs between text, which become spaces: "A\0B"
            // gives "A B". A field of only NULs gives an empty string, not null.
            return value == null ? null : value.replace('\0', ' ').trim();
        }

        private static List<String> cleanAll(List<String> values) {
            List<String> cleaned = new ArrayList<String>();
            // A null list yields an empty list. Null entries stay null, so the output has as many
            // entries as the input.
            if (values != null) {
                for (String value : values) {
                    cleaned.add(clean(value));
                }
            }
            return cleaned;
        }
    }
}

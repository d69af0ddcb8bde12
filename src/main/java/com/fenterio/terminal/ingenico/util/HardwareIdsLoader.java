/*
 * Reads a properties resource from the class path and turns it into either a list of vendor id
 * strings or a list of device groups with hex-parsed ids. Both public methods go through
 * loadPropertiesList, which loads the file and then runs a parser callback over the properties and
 * a fresh device group list. A missing resource yields empty properties and so an empty result,
 * and key order follows the Properties enumeration rather than the file.
 */
package com.fenterio.terminal.ingenico.util;

import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;

import nornelin.hardware.DeviceGroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public final class HardwareIdsLoader {

    /**
     * Loads Bluetooth device vendor ids for library initialization.
     *
     * @param filename          resource filename
     * @param vendorIdKey       vendor id key
     * @return list of Bluetooth vendor ids
     */
    public static List<String> getBluetoothVendorIds(String filename, String vendorIdKey) throws IOException {

        List<String> bluetoothVendorIds = new ArrayList<>();

        // The callback ignores the supplied device group list and fills the captured vendor id
        // list instead, so loadPropertiesList's return value goes unused here.
        loadPropertiesList(filename, (properties, deviceGroupList) -> {

            Enumeration<?> keys = properties.propertyNames();

            while (keys.hasMoreElements()) {

                String key = (String) keys.nextElement();

                // Matching ignores case, so keys differing only in case all contribute ids.
                if (key.equalsIgnoreCase(vendorIdKey)) {

                    String vendorIds = properties.getProperty(key);
                    // Tokens are not trimmed and empty ones are skipped: "a,,b" gives "a" and "b".
                    StringTokenizer tok = new StringTokenizer(vendorIds, ",");

                    while (tok.hasMoreTokens()) {

                        String vendorId = tok.nextToken();
                        bluetoothVendorIds.add(vendorId);

                    }

                }

            }

        });

        return bluetoothVendorIds;

    }

    /**
     * Loads device groups. Each property key is a hex vendor id and its value
     * a comma-separated list of hex product ids.
     *
     * @param filename          resource filename
     * @return list of device groups
     */
    public static List<DeviceGroup> getDeviceGroups(String filename) throws IOException, NumberFormatException {

        return loadPropertiesList(filename, (properties, deviceGroupList) -> {

            Enumeration<?> keys = properties.propertyNames();

            while (keys.hasMoreElements()) {

                String key = (String) keys.nextElement();

                // Keys and ids are read as hex, "0B00" becoming 2816; a non-hex one throws
                // NumberFormatException and aborts the whole load.
                DeviceGroup deviceGroup = new DeviceGroup(Integer.parseInt(key, 16));
                String productIDs = properties.getProperty(key);
                StringTokenizer tok = new StringTokenizer(productIDs, ",");

                while (tok.hasMoreTokens()) {

                    String productId = tok.nextToken();
                    deviceGroup.addProductId(Integer.parseInt(productId, 16));

                }

                // A key with an empty value yields no product ids and is left out.
                if (!deviceGroup.getProductIds().isEmpty()) {
                    deviceGroupList.add(deviceGroup);
                }

            }

        });

    }

    private static List<DeviceGroup> loadPropertiesList(String filename, PropertiesParser propertiesParser) throws IOException {

        Properties hardwareProperties = new Properties();
        List<DeviceGroup> deviceGroupList = new ArrayList<>();

        // Resolved through IngenicoRbaWrapper's class loader; try-with-resources closes the stream
        // and skips the close when it is null.
        try (InputStream fileInputStream = IngenicoRbaWrapper.class.getClassLoader().getResourceAsStream(filename)) {

            if (fileInputStream != null) {
                hardwareProperties.load(fileInputStream);
            }

        }

        propertiesParser.parsePropertiesToList(hardwareProperties, deviceGroupList);

        return deviceGroupList;

    }

    private interface PropertiesParser {
        void parsePropertiesToList(Properties properties, List<DeviceGroup> deviceGroupList);
    }
}

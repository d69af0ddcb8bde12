package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;

/**
 * The reader's key-slot mapping, kept as the reader returned it.
 */
public class KeyMappingInfo {

    private final byte[] rawData;

    public KeyMappingInfo(byte[] rawData) {
        this.rawData = rawData == null ? new byte[0] : rawData.clone();
    }

    @Override
    public String toString() {
        return ByteUtils.byteArray2HexString(rawData);
    }
}

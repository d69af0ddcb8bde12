package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;

/**
 * The reader's extended version block (ReadVersionExt), kept as the reader returned it.
 */
public class ReaderVersionInfoExt {

    private final byte[] rawData;

    private ReaderVersionInfoExt(byte[] rawData) {
        this.rawData = rawData;
    }

    public static ReaderVersionInfoExt newInstance(byte[] data) {
        return new ReaderVersionInfoExt(data == null ? new byte[0] : data.clone());
    }

    @Override
    public String toString() {
        return ByteUtils.byteArray2HexString(rawData);
    }
}

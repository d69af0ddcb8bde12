package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Magnetic track 1 (ISO 7813 format B): %B PAN ^ NAME ^ YYMM service-code discretionary ?
 */
public class Track1Data extends BaseTrackData {

    private static final Pattern TRACK1 =
            Pattern.compile("%?([A-Z])([0-9]{1,19})\\^([^\\^]{0,26})\\^([0-9]{4}|\\^)([0-9]{3}|\\^)?([^\\?]*)\\??.*");

    private Track1Data(String rawTrackData) {
        super(rawTrackData);
    }

    /**
     * @param hexTrackData the track as hex of its ASCII characters; null or empty gives null
     * @return the parsed track, or null when it isn't a track 1
     */
    public static Track1Data parse(String hexTrackData) {
        String cleaned = cleanInputString(hexTrackData, "20");
        if (cleaned == null) {
            return null;
        }
        String track = HexUtils.convertHexToString(cleaned).trim();
        Matcher m = TRACK1.matcher(track);
        if (!m.matches()) {
            return null;
        }
        Track1Data data = new Track1Data(track);
        data.formatCode = getGroup(m, 1);
        data.cardNumber = getGroup(m, 2);
        String name = getGroup(m, 3);
        data.cardHolderName = name == null ? null : name.trim();
        String expiry = getGroup(m, 4);
        data.expirationDate = "^".equals(expiry) ? null : expiry;
        String serviceCode = getGroup(m, 5);
        data.serviceCode = "^".equals(serviceCode) ? null : serviceCode;
        return data;
    }
}

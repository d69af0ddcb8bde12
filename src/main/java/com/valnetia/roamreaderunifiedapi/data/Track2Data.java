package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Magnetic track 2 (ISO 7813): ; PAN = YYMM service-code discretionary ?
 */
public class Track2Data extends BaseTrackData {

    private static final Pattern TRACK2 = Pattern.compile(";?([0-9]{1,19})=([0-9]{4}|=)([0-9]{3}|=)?([^\\?]*)\\??.*");

    private Track2Data(String rawTrackData) {
        super(rawTrackData);
    }

    /**
     * @param hexTrackData the track as hex of its ASCII characters; null or empty gives null
     * @return the parsed track, or null when it isn't a track 2
     */
    public static Track2Data parse(String hexTrackData) {
        String cleaned = cleanInputString(hexTrackData, "");
        if (cleaned == null) {
            return null;
        }
        String track = HexUtils.convertHexToString(cleaned).trim();
        Matcher m = TRACK2.matcher(track);
        if (!m.matches()) {
            return null;
        }
        Track2Data data = new Track2Data(track);
        data.cardNumber = getGroup(m, 1);
        String expiry = getGroup(m, 2);
        data.expirationDate = "=".equals(expiry) ? null : expiry;
        String serviceCode = getGroup(m, 3);
        data.serviceCode = "=".equals(serviceCode) ? null : serviceCode;
        return data;
    }
}

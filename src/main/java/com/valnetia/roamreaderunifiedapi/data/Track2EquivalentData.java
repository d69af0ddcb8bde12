package com.valnetia.roamreaderunifiedapi.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * EMV Track 2 Equivalent Data (tag 57), packed BCD: PAN 'D' YYMM service-code discretionary,
 * padded with 'F'. Its hex string is read digit by digit.
 */
public class Track2EquivalentData extends BaseTrackData {

    private static final Pattern TRACK2_EQUIVALENT = Pattern.compile("([0-9]{1,19})D([0-9]{4})([0-9]{3})?([0-9]*)F*");

    private Track2EquivalentData(String rawTrackData) {
        super(rawTrackData);
    }

    /**
     * @param hexTrackData the tag 57 value as hex; null or empty gives null
     * @return the parsed data, or null when it doesn't have that layout
     */
    public static Track2EquivalentData parse(String hexTrackData) {
        if (hexTrackData == null || hexTrackData.isEmpty()) {
            return null;
        }
        String track = hexTrackData.toUpperCase();
        Matcher m = TRACK2_EQUIVALENT.matcher(track);
        if (!m.matches()) {
            return null;
        }
        Track2EquivalentData data = new Track2EquivalentData(track);
        data.cardNumber = getGroup(m, 1);
        data.expirationDate = getGroup(m, 2);
        data.serviceCode = getGroup(m, 3);
        return data;
    }
}

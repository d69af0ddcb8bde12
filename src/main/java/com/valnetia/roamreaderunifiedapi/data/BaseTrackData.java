package com.valnetia.roamreaderunifiedapi.data;

import android.text.TextUtils;
import android.util.Base64;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.regex.Matcher;

/**
 * BaseTrackData holds data from a card track
 */
public abstract class BaseTrackData implements Serializable {

    /**The raw track data*/
    private final String rawTrackData;

    /**Card Holder Name */
    protected String cardHolderName;
    /**Card Number */
    protected String cardNumber;
    /**Expiration Date */
    protected String expirationDate;
    /**Format Code */
    protected String formatCode;
    /**Service Code */
    protected String serviceCode;

    /**
     * Protected constructor
     *
     * @param rawTrackData The raw track data
     */
    protected BaseTrackData(String rawTrackData) {
        this.rawTrackData = rawTrackData;
    }

    /**
     * Adds PackedEncryptedTrack in the form "$<FormatID>$<Base64 of the decoded hex>".
     * EncryptedTrack takes precedence over RoamEncryptedEMVdata when both are present. With
     * neither key present, the map is left unchanged.
     */
    public static void addPackEncryptedTrackData(EnumMap<Parameter, Object> outputData) {
        byte[] encryptedTrack = null;
        if (outputData.containsKey(Parameter.EncryptedTrack)) {
            encryptedTrack = HexUtils.convertHexToByteArray(outputData.get(Parameter.EncryptedTrack).toString());
        } else if (outputData.containsKey(Parameter.RoamEncryptedEMVdata)) {
            encryptedTrack = HexUtils.convertHexToByteArray(outputData.get(Parameter.RoamEncryptedEMVdata).toString());
        }

        if (encryptedTrack != null) {
            // NO_WRAP keeps the Base64 text on one line. A missing FormatID prints as "null"
            // through String.format. Example: FormatID 1 with hex "0A0B" gives "$1$Cgs=".
            String packedEncryptedTrack = String.format("$%s$%s", outputData.get(Parameter.FormatID), Base64.encodeToString(encryptedTrack, Base64.NO_WRAP));
            outputData.put(Parameter.PackedEncryptedTrack, packedEncryptedTrack);
        }
    }

    /**
     * Replaces each "00" byte of a hex string with the given replacement
     *
     * @param input     Input hex string
     * @param toReplace Replacement for each "00" byte
     * @return The string with the "00" bytes replaced, or null if the input is empty
     */
    protected static String cleanInputString(String input, String toReplace) {
        String output;

        if (TextUtils.isEmpty(input)) {
            output = null;
        } else {
            StringBuilder b = new StringBuilder();
            int count = 0;
            // Only whole two-character pairs starting at even offsets are read. An odd trailing
            // character is dropped, and a "00" that straddles a pair boundary is kept. Example:
            // "3100A0" with "20" gives "3120A0".
            int limit = input.length() - 1;
            while (count < limit) {
                String val = input.substring(count, count + 2);
                if (val.equals("00")) {
                    b.append(toReplace);
                } else {
                    b.append(val);
                }
                count = count + 2;
            }
            output = b.toString();
        }
        return output;
    }

    /**
     * Return a group from the tracks regular expression at a particular index
     *
     * @param m           Regular expression
     * @param groupNumber Group order
     * @return Group at index groupNumber
     */
    protected static String getGroup(Matcher m, int groupNumber) {
        String group;
        // Accepts groupNumber from 0, the whole match, up to groupCount(). A larger number yields
        // null instead of the exception Matcher.group would throw.
        if (m.groupCount() > (groupNumber - 1)) {
            group = m.group(groupNumber);
        } else {
            group = null;
        }
        return group;
    }

    /**
     * @return The cardholder name
     */
    public String getCardHolderName() {
        return cardHolderName;
    }

    /**
     * @return Last 4 digits of the credit card
     */
    public String getCardLast4Digits() {
        String cardNumberLast4Digits;
        // A number of four digits or fewer gives "", not the number itself.
        if (cardNumber == null || cardNumber.length() <= 4) {
            cardNumberLast4Digits = "";
        } else {
            cardNumberLast4Digits = cardNumber.substring(cardNumber.length() - 4);
        }
        return cardNumberLast4Digits;
    }

    /**
     * @return The fully visible card number. To be masked use getRedactedCardNumber().
     */
    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * @return The card expiration date
     */
    public String getExpirationDate() {
        return expirationDate;
    }

    /**
     * @return The card format code
     */
    public String getFormatCode() {
        return formatCode;
    }

    /**
     * @return The raw track data
     */
    public String getRawTrackData() {
        return rawTrackData;
    }

    /**
     * @return The masked credit card number. To get the full card number use getCardNumber()
     */
    public String getRedactedCardNumber() {
        String redactedCardNumber;
        // Keeps the first 6 and last 4 digits and replaces the rest with stars. More than 10
        // digits are needed, so at least one star always appears. Example: 16 digits give 6
        // digits, 6 stars and 4 digits.
        if (cardNumber == null || cardNumber.length() <= 10) {
            redactedCardNumber = "";
        } else {
            StringBuilder redactedStringBuilder = new StringBuilder();
            redactedStringBuilder.append(cardNumber.substring(0, 6));
            for (int i = 0; i < cardNumber.length() - 10; i++) {
                redactedStringBuilder.append("*");
            }
            redactedStringBuilder.append(cardNumber.substring(cardNumber.length() - 4));
            redactedCardNumber = redactedStringBuilder.toString();
        }
        return redactedCardNumber;
    }

    /**
     * @return The service code
     */
    public String getServiceCode() {
        return serviceCode;
    }

    @Override
    public String toString() {
        // Every subclass gets the same "Track1Data" prefix. Null fields print as "null", and the
        // service code is left out.
        return "Track1Data:" +
                this.getRawTrackData() + ":" +
                this.getFormatCode() + ":" +
                this.getCardHolderName() + ":" +
                this.getCardNumber() + ":" +
                this.getExpirationDate();
    }
}

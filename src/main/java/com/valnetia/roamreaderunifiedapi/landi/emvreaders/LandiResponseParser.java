/*
 * Turns raw byte responses from a card reader into maps keyed by Parameter (or into a small map or
 * an int) for the caller to read, with one static entry point per command. EMV command responses
 * go through parseEMVCommandResponse, which switches on the first byte and hands the buffer to the
 * generic field walker parseParameters, to the magnetic track walker parseMagneticCardData with
 * parseTrackData, or to the application list parser. Once track entries are in a map,
 * populateCardFieldsFromTracks derives PAN, expiry, name and partial PAN digits from them. Many
 * parsers catch exceptions, log them and mark ResponseCode.Error instead of throwing, so callers
 * must check the map for that entry. The only state is a log tag constant; nothing is kept between
 * calls.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.constants.CardInsertionStatus;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.constants.ValueFormat;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.BaseTrackData;
import com.valnetia.roamreaderunifiedapi.data.CertificateFilesVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.KeyMappingInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.Track1Data;
import com.valnetia.roamreaderunifiedapi.data.Track2Data;
import com.valnetia.roamreaderunifiedapi.data.Track2EquivalentData;
import com.valnetia.roamreaderunifiedapi.data.VasData;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;
import com.valnetia.roamreaderunifiedapi.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static parse methods; nothing is instantiated and every method works only on
 * its arguments.
 */
public class LandiResponseParser {
    /**
     * Tag passed to LogUtils.write by most catch blocks here; a few log calls use their own
     * literal tags instead.
     */
    private static final String logTag = "LandiResponseParser";

    /**
     * Passes false, so only parameters that are proprietary or variable-length binary read a
     * two-byte length prefix, and every other parameter takes its fixed maximum length with no
     * prefix; used for contact and quick chip responses.
     */
    private static EnumMap<Parameter, Object> parseVariableLengthParameters(List<Parameter> expectedParameterList, byte response[]){
        return parseParameters(expectedParameterList, response, false);
    }

    /**
     * Passes true, so every expected parameter is read with a two-byte length prefix whatever its
     * own flags say; used for contactless responses.
     */
    private static EnumMap<Parameter, Object> parseParameters(List<Parameter> expectedParameterList, byte response[]){
        return parseParameters(expectedParameterList, response, true);
    }

    /**
     * Only the first byte matters: 0x00 gives FullyRemoved and 0xFF gives FullyInserted, while any
     * other value, an empty array or null leaves Unknown.
     */
    static CardInsertionStatus parseCardInsertionStatus(byte[] response) {
        CardInsertionStatus status = CardInsertionStatus.Unknown;
        if (response != null && response.length > 0) {
            if (response[0] == 0x00) {
                status = CardInsertionStatus.FullyRemoved;
            } else if (response[0] == (byte) 0xFF) {
                status = CardInsertionStatus.FullyInserted;
            }
        }

        return status;
    }

    /**
     * Unlike parseCardInsertionStatus there is no unknown state here: null, empty, 0x00 and every
     * first byte other than 0xFF all give false.
     */
    static boolean isCardInserted(byte[] response){
        boolean cardInserted = false;

        if (response != null && response.length > 0){
            if (response[0] == (byte) 0xFF){
                cardInserted = true;
            }
        }

        return cardInserted;
    }

    /**
     * Needs at least 8 bytes; null or shorter input returns an empty map with no ResponseCode. The
     * status sits at index 5, and values 0x01 to 0x05 each map to an error code; any other status,
     * including 0x00, adds no ResponseCode, so the caller sees only RawResponse. Example: byte 5 =
     * 0x03 gives Error with RsaOaepValidationFailed.
     */
    static EnumMap<Parameter, Object> parseRsaOaepLoadResponse(byte[] response) {
        EnumMap<Parameter, Object> parsedResponse = new EnumMap<>(Parameter.class);

        if (response != null && response.length >= 8) {
            if (response[5] == 0x01) {
                parsedResponse.put(Parameter.ResponseCode, ResponseCode.Error);
                parsedResponse.put(Parameter.ErrorCode, ErrorCode.RsaOaepInvalidRequest);
            } else if (response[5] == 0x02) {
                parsedResponse.put(Parameter.ResponseCode, ResponseCode.Error);
                parsedResponse.put(Parameter.ErrorCode, ErrorCode.RsaOaepParentCertificateNotFound);
            } else if (response[5] == 0x03) {
                parsedResponse.put(Parameter.ResponseCode, ResponseCode.Error);
                parsedResponse.put(Parameter.ErrorCode, ErrorCode.RsaOaepValidationFailed);
            } else if (response[5] == 0x04) {
                parsedResponse.put(Parameter.ResponseCode, ResponseCode.Error);
                parsedResponse.put(Parameter.ErrorCode, ErrorCode.RsaOaepPrimaryKeyNotFound);
            } else if (response[5] == 0x05) {
                parsedResponse.put(Parameter.ResponseCode, ResponseCode.Error);
                parsedResponse.put(Parameter.ErrorCode, ErrorCode.RsaOaepEncyryptionKeyIdNotFound);
            }

            // Added for every response that passed the length check, whether or not an error was
            // found, as the hex string of the whole buffer.
            parsedResponse.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(response));
        }

        return parsedResponse;
    }

    /**
     * Parses the track records that follow the leading response-type byte, then an encrypted block
     * that follows a marker if one is found, then tags the card as MagneticStripe and derives card
     * fields. An exception from any step, such as an index past the end of the buffer, is logged
     * and ResponseCode.Error is added; entries already placed stay in the map.
     */
    private static EnumMap<Parameter, Object> parseMagneticCardData(byte[] response) {

        EnumMap<Parameter, Object> parsedResponse = new EnumMap<>(Parameter.class);

        try {
            int dataLength = response.length;
            // Index 0 holds the response-type byte (0x02 for this path) that
            // parseEMVCommandResponse already switched on, so records start at index 1.
            int currentIndex = 1;

            // Each call returns where the next record starts, or response.length when parsing must
            // stop, so the loop ends once a record runs to the end of the buffer, an exception
            // occurs or an unknown record type appears.
            while (currentIndex < dataLength) {
                currentIndex = parseTrackData(response, currentIndex, parsedResponse);
            }

            //Locate the marker in the response buffer
            int destPos = indexOfSequence(response, new byte[]{});

            // Reads the block after the marker: three bytes are skipped, a one-byte KSN length and
            // the KSN bytes follow, then three more skipped bytes, then a length that may use the
            // long form, then the encrypted data.
            if (-1 != destPos) {
                int sredTlvIndex = destPos;

                // skip three bytes before the KSN length
                sredTlvIndex += 3;
                // get KSN
                byte ksnLengthInBytes = response[sredTlvIndex++];
                // The KSN length is a signed byte, so a length byte of 0x80 or more becomes
                // negative, the allocation throws and the outer catch marks Error.
                byte[] ksnBytes = new byte[ksnLengthInBytes];
                System.arraycopy(response, sredTlvIndex, ksnBytes, 0, ksnLengthInBytes);
                String ksnString = new String(ksnBytes, "UTF-8");
                // Only the first 20 characters are kept; a KSN string shorter than 20 makes
                // substring throw, which the outer catch turns into Error.
                parsedResponse.put(Parameter.KSN, ksnString.substring(0, 20));
                sredTlvIndex += ksnLengthInBytes;
                // skip three bytes before the encrypted data length
                sredTlvIndex += 3;

                //get the encrypted track block
                int encrypedDataLenInBytes = response[sredTlvIndex++];
                // Long-form length: when bit 7 is set, the low seven bits say how many following
                // bytes hold the real length. A byte such as 0x81 widens to the int -127, which
                // still has bit 7 set, so the test works, and masking with 0x7F then gives 1
                // length byte.
                if ((encrypedDataLenInBytes & 0x80) > 0) {
                    // if msb of first byte is 1, then read 7 bits to compute the data byte length
                    byte[] lenBuffer = new byte[encrypedDataLenInBytes &= 0x7F];
                    System.arraycopy(response, sredTlvIndex, lenBuffer, 0, lenBuffer.length);
                    // The length bytes are combined into one int by HexUtils.byteArrayToInt, and
                    // the index moves past them so it points at the first data byte.
                    encrypedDataLenInBytes = HexUtils.byteArrayToInt(lenBuffer);
                    sredTlvIndex += lenBuffer.length;
                }

                // In the short form the byte read above is itself the length, 0 to 127; the block
                // is copied and stored as a hex string.
                byte[] encryptedDataBlock = new byte[encrypedDataLenInBytes];
                System.arraycopy(response, sredTlvIndex, encryptedDataBlock, 0, encryptedDataBlock.length);
                parsedResponse.put(Parameter.EncryptedTrack, ByteUtils.byteArray2HexString(encryptedDataBlock));
            }

            // Reached only when nothing above threw, so a failed parse has Error but no CardType
            // from here; parseEMVCommandResponse writes CardType afterwards in either case.
            parsedResponse.put(Parameter.CardType, CardType.MagneticStripe);
            // Fills PAN, expiry and similar fields from the Track1Data and Track2Data entries that
            // parseTrackData stored.
            populateCardFieldsFromTracks(parsedResponse);
        } catch (Exception e) {
            LogUtils.write(logTag, e);
            parsedResponse.put(Parameter.ResponseCode, ResponseCode.Error);
        }

        return parsedResponse;
    }

    /**
     * Same layout as parseRsaOaepLoadResponse (at least 8 bytes, status at index 5, RawResponse
     * always added), but status values 0x02 to 0x04 here mean key not found, key in use and file
     * system failure.
     */
    static EnumMap<Parameter, Object> parseRsaOaepDeleteResponse(byte[] response) {
        EnumMap<Parameter, Object> parsedResponse = new EnumMap<>(Parameter.class);

        if (response != null && response.length >= 8) {
            if (response[5] == 0x01) {
                parsedResponse.put(Parameter.ResponseCode, ResponseCode.Error);
                parsedResponse.put(Parameter.ErrorCode, ErrorCode.RsaOaepInvalidRequest);
            } else if (response[5] == 0x02) {
                parsedResponse.put(Parameter.ResponseCode, ResponseCode.Error);
                parsedResponse.put(Parameter.ErrorCode, ErrorCode.RsaOaepKeyNotFound);
            } else if (response[5] == 0x03) {
                parsedResponse.put(Parameter.ResponseCode, ResponseCode.Error);
                parsedResponse.put(Parameter.ErrorCode, ErrorCode.RsaOaepKeyCurrentlyInUse);
            } else if (response[5] == 0x04) {
                parsedResponse.put(Parameter.ResponseCode, ResponseCode.Error);
                parsedResponse.put(Parameter.ErrorCode, ErrorCode.RsaOaepFileSystemFailure);
            }

            parsedResponse.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(response));
        }

        return parsedResponse;
    }

    /**
     * Reads one encrypted block that follows the marker and stores it as SwipedDataWKPAN hex; no
     * CardType or FormatID is set here, since parseEMVCommandResponse adds them. Nothing catches
     * exceptions here, so index errors reach the caller's catch.
     */
    private static EnumMap<Parameter, Object> parseSwipedCardData(byte[] inputResponse) {
        EnumMap<Parameter, Object> parsedResponse = new EnumMap<>(Parameter.class);

        //Locate the marker in the response buffer
        int destPos = findFirstMarker(inputResponse);

        if (1 != destPos) {
            // The block starts at the marker position; three bytes are skipped before the length
            // byte, the same spacing used in parseMagneticCardData.
            int bdkTlvIndex = destPos;
            // skip three bytes before the encrypted data length
            bdkTlvIndex += 3;
            // get the encrypted track block
            int encrypedDataLenInBytes = inputResponse[bdkTlvIndex++];
            // Same long-form length rule as in parseMagneticCardData: with bit 7 set, the low
            // seven bits count the length bytes that follow, and the index moves past them.
            if ((encrypedDataLenInBytes & 0x80) > 0) {
                // if msb of first byte is 1, then read 7 bits to compute the data byte length
                byte[] lenBuffer = new byte[encrypedDataLenInBytes &= 0x7F];
                System.arraycopy(inputResponse, bdkTlvIndex, lenBuffer, 0, lenBuffer.length);
                encrypedDataLenInBytes = HexUtils.byteArrayToInt(lenBuffer);
                bdkTlvIndex += lenBuffer.length;
            }

            // The length comes from the short or long form above; the block is copied from the
            // current index and stored as one hex string.
            byte[] encryptedDataBlock = new byte[encrypedDataLenInBytes];
            System.arraycopy(inputResponse, bdkTlvIndex, encryptedDataBlock, 0, encryptedDataBlock.length);
            parsedResponse.put(Parameter.SwipedDataWKPAN, ByteUtils.byteArray2HexString(encryptedDataBlock));
        }

        return parsedResponse;
    }

    /**
     * Same layout as the other RSA-OAEP parsers (at least 8 bytes, status at index 5); here 0x02
     * means a key with the same name exists and 0x03 means the signature check failed.
     */
    static EnumMap<Parameter, Object> parseRsaOaepVerifyResponse(byte[] response) {
        EnumMap<Parameter, Object> parsedResponse = new EnumMap<>(Parameter.class);

        if (response != null && response.length >= 8) {
            if (response[5] == 0x01) {
                parsedResponse.put(Parameter.ResponseCode, ResponseCode.Error);
                parsedResponse.put(Parameter.ErrorCode, ErrorCode.RsaOaepInvalidRequest);
            } else if (response[5] == 0x02) {
                parsedResponse.put(Parameter.ResponseCode, ResponseCode.Error);
                parsedResponse.put(Parameter.ErrorCode, ErrorCode.RsaOaepKeyWithSameNameExists);
            } else if (response[5] == 0x03) {
                parsedResponse.put(Parameter.ResponseCode, ResponseCode.Error);
                parsedResponse.put(Parameter.ErrorCode, ErrorCode.RsaOaepSignatureCheckFailed);
            } else if (response[5] == 0x04) {
                parsedResponse.put(Parameter.ResponseCode, ResponseCode.Error);
                parsedResponse.put(Parameter.ErrorCode, ErrorCode.RsaOaepFileSystemFailure);
            }

            parsedResponse.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(response));
        }

        return parsedResponse;
    }

    /**
     * The response is a run of fixed 64-byte text fields. Under 448 bytes marks Error with
     * CertificateFilesVersionInfoNotAvailable and builds no info object; 448 to 703 bytes fill
     * seven fields; 704 or more fill four more. An exception is only logged, so the returned map
     * may be empty with no ResponseCode, as happens for a null response.
     */
    public static EnumMap<Parameter, Object> parseCertificateFilesVersion(byte[] response) {
        EnumMap<Parameter, Object> data = new EnumMap<Parameter, Object>(Parameter.class);
        CertificateFilesVersionInfo.Builder builder = new CertificateFilesVersionInfo.Builder();

        try {
            // The thresholds are field counts times 64: 448 = 7 * 64 for the base fields and 704 =
            // 11 * 64 once the four extra fields fit.
            boolean isShortResponse = response.length < 448;
            boolean isLongResponse = response.length >= 704;

            if (isShortResponse) {
                data.put(Parameter.ResponseCode, ResponseCode.Error);
                data.put(Parameter.ErrorCode, ErrorCode.CertificateFilesVersionInfoNotAvailable);
            } else {
                // Offsets step by 64 from 0 to 384, one per field, so a 500-byte response fills
                // fields up to 447 and leaves the remaining bytes unread.
                builder = builder.flrcVersion(ByteUtils.byteArray2StringFromIndexWithLength(response, 0, 64))
                        .fsrcVersion(ByteUtils.byteArray2StringFromIndexWithLength(response, 64, 64))
                        .alrcVersion(ByteUtils.byteArray2StringFromIndexWithLength(response, 128, 64))
                        .asrcVersion(ByteUtils.byteArray2StringFromIndexWithLength(response, 192, 64))
                        .brcVersion(ByteUtils.byteArray2StringFromIndexWithLength(response, 256, 64))
                        .ercVersion(ByteUtils.byteArray2StringFromIndexWithLength(response, 320, 64))
                        .tarcVersion(ByteUtils.byteArray2StringFromIndexWithLength(response, 384, 64));

                if (isLongResponse) {
                    // Only these four extra fields go through replaceNonASCIICharacters; the first
                    // seven are stored as ByteUtils returns them.
                    builder = builder.imsRootCa(StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(response, 448, 64)))
                            .rkmsSigningCertificate(StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(response, 512, 64)))
                            .rkmsEncryptionCertificate(StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(response, 576, 64)))
                            .customerCertificate(StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(response, 640, 64)));
                }

                // Builds the info object only on the path where the response was long enough, so
                // callers find either it or the error code.
                data.put(Parameter.CertificateFilesVersionInfo, builder.build());
            }
        } catch (Exception e) {
            LogUtils.write(logTag, e);
        }

        return data;
    }

    /**
     * Returns -1 for an empty response and otherwise the whole array combined by
     * HexUtils.byteArrayToInt; there is no try block, so a null response throws to the caller.
     */
    public static int parseCustomMenuSelectionResponse(byte[] response) {
        int result = -1;

        if (response.length != 0) {
            result = HexUtils.byteArrayToInt(response);
        }

        return result;
    }

    /**
     * Byte 0 is a flag, where any nonzero value means more log data remains; the rest is decoded
     * with the platform default charset. Keys are plain strings rather than Parameter values, and
     * an empty array throws ArrayIndexOutOfBoundsException to the caller.
     */
    public static Map<String, Object> parseDeviceLogsResponse(byte[] response) {
        Map<String, Object> data = new HashMap<String, Object>();
        byte logRemainingIndicator = response[0];
        data.put("logRemainingIndicatorKey", logRemainingIndicator != 0);
        byte[] logByte = Arrays.copyOfRange(response, 1, response.length);
        data.put("logKey", new String(logByte));
        return data;
    }

    /**
     * Reads eighteen 4-byte counters at offsets 0, 4, ... 68, so a full response is 72 bytes. If
     * the buffer is shorter, arraycopy throws partway through; the counters read so far stay in
     * the map and Error with InvalidCommandResponse is added.
     */
    public static EnumMap<Parameter, Object> parseDeviceStatistics(byte[] response) {
        EnumMap<Parameter, Object> parametersMap = new EnumMap<Parameter, Object>(Parameter.class);

        try {
            // One scratch buffer is reused for every counter; this works because each value is
            // converted and stored before the next copy overwrites the four bytes.
            byte[] temp = new byte[4];
            System.arraycopy(response, 0, temp, 0, 4);
            Integer SystemCountPowerON = HexUtils.byteArrayToInt(temp);
            parametersMap.put(Parameter.SystemCountPowerON, SystemCountPowerON);

            System.arraycopy(response, 4, temp, 0, 4);
            Integer SystemCountKeyHit = HexUtils.byteArrayToInt(temp);
            parametersMap.put(Parameter.SystemCountKeyHit, SystemCountKeyHit);

            System.arraycopy(response, 8, temp, 0, 4);
            Integer SystemCountTotalSwipes = HexUtils.byteArrayToInt(temp);
            parametersMap.put(Parameter.SystemCountTotalSwipes, SystemCountTotalSwipes);

            System.arraycopy(response, 12, temp, 0, 4);
            Integer SystemCountAudioJackInsertions = HexUtils.byteArrayToInt(temp);
            parametersMap.put(Parameter.SystemCountAudioJackInsertions, SystemCountAudioJackInsertions);

            System.arraycopy(response, 16, temp, 0, 4);
            Integer SystemCountUSBEvent = HexUtils.byteArrayToInt(temp);
            parametersMap.put(Parameter.SystemCountUSBEvent, SystemCountUSBEvent);

            System.arraycopy(response, 20, temp, 0, 4);
            Integer SystemCountBadSwipes = HexUtils.byteArrayToInt(temp);
            parametersMap.put(Parameter.SystemCountBadSwipes, SystemCountBadSwipes);

            System.arraycopy(response, 24, temp, 0, 4);
            Integer SystemCountFallbackSwipes = HexUtils.byteArrayToInt(temp);
            parametersMap.put(Parameter.SystemCountFallbackSwipes, SystemCountFallbackSwipes);

            System.arraycopy(response, 28, temp, 0, 4);
            Integer SystemCountChipInsertions = HexUtils.byteArrayToInt(temp);
            parametersMap.put(Parameter.SystemCountChipInsertions, SystemCountChipInsertions);

            System.arraycopy(response, 32, temp, 0, 4);
            Integer SystemCountPowerOnFailForChipCards = HexUtils.byteArrayToInt(temp);
            parametersMap.put(Parameter.SystemCountPowerOnFailForChipCards, SystemCountPowerOnFailForChipCards);

            System.arraycopy(response, 36, temp, 0, 4);
            Integer SystemCountAPDUFailForChipCards = HexUtils.byteArrayToInt(temp);
            parametersMap.put(Parameter.SystemCountAPDUFailForChipCards, SystemCountAPDUFailForChipCards);

            System.arraycopy(response, 40, temp, 0, 4);
            Integer SystemCountRFWupa = HexUtils.byteArrayToInt(temp);
            parametersMap.put(Parameter.SystemCountRFWupa, SystemCountRFWupa);

            System.arraycopy(response, 44, temp, 0, 4);
            Integer SystemCountClessActivateFail = HexUtils.byteArrayToInt(temp);
            parametersMap.put(Parameter.SystemCountClessActivateFail, SystemCountClessActivateFail);

            System.arraycopy(response, 48, temp, 0, 4);
            Integer SystemCountClessAPDUFail = HexUtils.byteArrayToInt(temp);
            parametersMap.put(Parameter.SystemCountClessAPDUFail, SystemCountClessAPDUFail);

            System.arraycopy(response, 52, temp, 0, 4);
            Integer SystemCountCharges = HexUtils.byteArrayToInt(temp);
            parametersMap.put(Parameter.SystemCountCharges, SystemCountCharges);

            System.arraycopy(response, 56, temp, 0, 4);
            Integer SystemCountBluetoothConnectionsLost = HexUtils.byteArrayToInt(temp);
            parametersMap.put(Parameter.SystemCountBluetoothConnectionsLost, SystemCountBluetoothConnectionsLost);

            System.arraycopy(response, 60, temp, 0, 4);
            Integer SystemCountOutOfBattery = HexUtils.byteArrayToInt(temp);
            parametersMap.put(Parameter.SystemCountOutOfBattery, SystemCountOutOfBattery);

            System.arraycopy(response, 64, temp, 0, 4);
            Integer SystemCountCompleteCharge = HexUtils.byteArrayToInt(temp);
            parametersMap.put(Parameter.SystemCountCompleteCharge, SystemCountCompleteCharge);

            System.arraycopy(response, 68, temp, 0, 4);
            Integer SystemCountCommands = HexUtils.byteArrayToInt(temp);
            parametersMap.put(Parameter.SystemCountCommands, SystemCountCommands);

        } catch (Exception e) {
            LogUtils.write("parseDeviceStatistics", e);
            parametersMap.put(Parameter.ResponseCode, ResponseCode.Error);
            parametersMap.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        }

        return parametersMap;
    }

    /**
     * The first byte is a response-type code whose meaning depends on the command. responseType
     * starts as UNKNOWN and cardType as ContactEMV, so an unrecognised code still reports those
     * two values. Null or empty input marks Error, and a command that is not in the switch returns
     * an empty map. Every branch that parses data writes FormatID "77".
     */
    public static EnumMap<Parameter, Object> parseEMVCommandResponse(Command command, List<Parameter> expectedContactParameterList,
            List<Parameter> expectedContactQuickChipParameterList, List<Parameter> expectedContactOnlineParameterList,
            List<Parameter> expectedContactlessParameterList, List<Parameter> expectedContactlessOnlineParameterList,
            byte[] response) {
        EnumMap<Parameter, Object> data = new EnumMap<Parameter, Object>(Parameter.class);

        try {
            ResponseType responseType = ResponseType.UNKNOWN;
            CardType cardType = CardType.ContactEMV;
            if (response != null && response.length > 0) {
                switch (command) {
                    // Start transaction codes: 0x00 contact amount DOL, 0x01 application list,
                    // 0x02 magnetic tracks, 0x03 contactless response, 0x04 contactless online,
                    // 0x06 quick chip; any other value, 0x05 included, falls through to the marker
                    // search.
                    case EMVStartTransaction:
                        if (response[0] == 0x00) {
                            responseType = ResponseType.CONTACT_AMOUNT_DOL;
                            data.put(Parameter.FormatID, "77");
                            // putAll merges the sub-parser's result, so an Error or ErrorCode it
                            // set carries over into this map alongside FormatID.
                            data.putAll(LandiResponseParser.parseVariableLengthParameters(expectedContactParameterList, response));
                        } else if (response[0] == 0x01) {
                            responseType = ResponseType.LIST_OF_AIDS;
                            data.put(Parameter.ListOfApplicationIdentifiers, LandiResponseParser.parseApplicationIdentifiers(response));
                        } else if (response[0] == 0x02) {
                            responseType = ResponseType.MAGNETIC_CARD_DATA;
                            cardType = CardType.MagneticStripe;
                            data.put(Parameter.FormatID, "77");
                            data.putAll(parseMagneticCardData(response));
                        } else if (response[0] == 0x03) {
                            responseType = ResponseType.CONTACTLESS_RESPONSE_DOL;
                            cardType = CardType.ContactlessEMV;
                            data.put(Parameter.FormatID, "77");
                            // Contactless responses use the strict two-byte-prefix mode, so every
                            // expected contactless parameter must be preceded by its length.
                            data.putAll(LandiResponseParser.parseParameters(expectedContactlessParameterList, response));
                        } else if (response[0] == 0x04) {
                            responseType = ResponseType.CONTACTLESS_ONLINE_DOL;
                            cardType = CardType.ContactlessEMV;
                            data.put(Parameter.FormatID, "77");
                            data.putAll(LandiResponseParser.parseParameters(expectedContactlessOnlineParameterList, response));
                        } else if (response[0] == 0x06) {
                            responseType = ResponseType.CONTACT_QUICK_CHIP_RESPONSE_DOL;
                            cardType = CardType.ContactEMV;
                            data.put(Parameter.FormatID, "77");
                            data.putAll(LandiResponseParser.parseVariableLengthParameters(expectedContactQuickChipParameterList, response));
                        } else {
                            // Otherwise look for swiped card data after the marker
                            int result = findFirstMarker(response);
                            // When the marker is found the card type becomes MagneticStripe but
                            // responseType stays UNKNOWN, since no code matched.
                            if (-1 != result) {
                                cardType = CardType.MagneticStripe;
                                data.put(Parameter.FormatID, "77");
                                data.putAll(parseSwipedCardData(response));
                            }
                        }

                        // Written after every branch, even when none matched, and overriding any
                        // CardType the sub-parser put (parseMagneticCardData writes the same
                        // MagneticStripe value).
                        data.put(Parameter.ResponseType, responseType);
                        data.put(Parameter.CardType, cardType);
                        break;
                    // Final application selection accepts only 0x00, 0x01, 0x02 and 0x06, with the
                    // same meanings as for start transaction; it has no contactless branches and
                    // no marker fallback.
                    case EMVFinalApplicationSelection:
                        if (response[0] == 0x00) {
                            responseType = ResponseType.CONTACT_AMOUNT_DOL;
                            data.put(Parameter.FormatID, "77");
                            data.putAll(LandiResponseParser.parseVariableLengthParameters(expectedContactParameterList, response));
                        } else if (response[0] == 0x01) {
                            responseType = ResponseType.LIST_OF_AIDS;
                            data.put(Parameter.ListOfApplicationIdentifiers, LandiResponseParser.parseApplicationIdentifiers(response));
                        } else if (response[0] == 0x02) {
                            responseType = ResponseType.MAGNETIC_CARD_DATA;
                            cardType = CardType.MagneticStripe;
                            data.put(Parameter.FormatID, "77");
                            data.putAll(parseMagneticCardData(response));
                        } else if (response[0] == 0x06) {
                            responseType = ResponseType.CONTACT_QUICK_CHIP_RESPONSE_DOL;
                            cardType = CardType.ContactEMV;
                            data.put(Parameter.FormatID, "77");
                            data.putAll(LandiResponseParser.parseVariableLengthParameters(expectedContactQuickChipParameterList, response));
                        }

                        data.put(Parameter.ResponseType, responseType);
                        data.put(Parameter.CardType, cardType);
                        break;
                    // Resume and transaction data share handling: 0x00 and 0x02 both parse with
                    // the quick chip list as CONTACT_RESPONSE_DOL, 0x01 uses the online list, and
                    // the card type stays ContactEMV.
                    case EMVResumeTransaction:
                    case EMVTransactionData:
                        if (response[0] == 0x00) {
                            responseType = ResponseType.CONTACT_RESPONSE_DOL;
                            data.put(Parameter.FormatID, "77");
                            data.putAll(LandiResponseParser.parseVariableLengthParameters(expectedContactQuickChipParameterList, response));
                        } else if (response[0] == 0x01) {
                            responseType = ResponseType.CONTACT_ONLINE_DOL;
                            data.put(Parameter.FormatID, "77");
                            data.putAll(LandiResponseParser.parseVariableLengthParameters(expectedContactOnlineParameterList, response));
                        } else if (response[0] == 0x02) {
                            responseType = ResponseType.CONTACT_RESPONSE_DOL;
                            data.put(Parameter.FormatID, "77");
                            data.putAll(LandiResponseParser.parseVariableLengthParameters(expectedContactQuickChipParameterList, response));
                        }

                        data.put(Parameter.ResponseType, responseType);
                        data.put(Parameter.CardType, cardType);
                        break;
                    // Completion: 0x00 parses a contact response with the quick chip list, and
                    // 0x01 switches to ContactlessEMV and parses with the strict two-byte-prefix
                    // mode.
                    case EMVCompleteTransaction:
                        if (response[0] == 0x00) {
                            responseType = ResponseType.CONTACT_RESPONSE_DOL;
                            data.put(Parameter.FormatID, "77");
                            data.putAll(LandiResponseParser.parseVariableLengthParameters(expectedContactQuickChipParameterList, response));
                        } else if (response[0] == 0x01) {
                            cardType = CardType.ContactlessEMV;
                            responseType = ResponseType.CONTACTLESS_RESPONSE_DOL;
                            data.put(Parameter.FormatID, "77");
                            data.putAll(LandiResponseParser.parseParameters(expectedContactlessParameterList, response));
                        }

                        data.put(Parameter.ResponseType, responseType);
                        data.put(Parameter.CardType, cardType);
                        break;
                }
            } else {
                // A null or empty buffer cannot be switched on, so it is reported as Error with no
                // ResponseType or CardType.
                LogUtils.write(logTag, "empty response");
                data.put(Parameter.ResponseCode, ResponseCode.Error);
            }
        } catch (Exception e) {
            // Catches failures from the switch itself and from the sub-parsers that do not catch
            // their own (parseSwipedCardData).
            LogUtils.write(logTag, e);
            data.put(Parameter.ResponseCode, ResponseCode.Error);
        }

        return data;
    }

    /**
     * Byte 0 is a status and a 41-byte KSN area starts at index 2; it is copied before the status
     * is checked, so a response under 43 bytes throws, is logged, and returns an empty map with no
     * ResponseCode. Status 0x02 also reads encrypted data, 0x01 returns only the full KSN text,
     * and any other status returns an empty map.
     */
    public static EnumMap<Parameter, Object> parseEncryptedDataStatusCommandResponse(byte[] response) {
        EnumMap<Parameter, Object> data = new EnumMap<Parameter, Object>(Parameter.class);

        try {
            byte ksn[] = new byte[41];
            System.arraycopy(response, 2, ksn, 0, 41);

            if (response[0] == 0x02) {
                // With status 0x02 only the first 20 characters of the KSN area are kept.
                data.put(Parameter.KSN, new String(ksn, "UTF-8").substring(0, 20));
                // Get the encrypted data
                int destPos;
                // The labelled block only scopes the length variables; nothing breaks to the
                // label.
                AnalyzeLen:
                {
                    destPos = 47;
                    // The length byte is at index 46 and the data begins at 47. Example: a length
                    // byte of 0x82 means bytes 47 and 48 hold the length, so the data starts at
                    // 49.
                    int len1 = (int) response[(destPos - 1)];
                    byte[] lenBuffer;

                    // Long-form length: the low seven bits give the number of length bytes, which
                    // HexUtils.byteArrayToInt combines; destPos then moves past them.
                    if ((len1 & 0x80) > 0) {
                        //Note: if msb of first byte is 1, then read 7 bits to compute the data length
                        len1 &= 0x7F;
                        lenBuffer = new byte[len1];
                        System.arraycopy(response, destPos, lenBuffer, 0, lenBuffer.length);
                        len1 = HexUtils.byteArrayToInt(lenBuffer);
                        destPos += lenBuffer.length;
                    }

                    // The buffer is reused for the data itself, sized by the final length and
                    // stored as hex under EncryptedTrack.
                    lenBuffer = new byte[len1];
                    System.arraycopy(response, destPos, lenBuffer, 0, lenBuffer.length);
                    data.put(Parameter.EncryptedTrack, ByteUtils.byteArray2HexString(lenBuffer));
                }
            } else if (response[0] == 0x01) {
                // Status 0x01 keeps all 41 decoded bytes, with non-ASCII characters replaced,
                // rather than the 20-character cut used above.
                data.put(Parameter.KSN, StringUtils.replaceNonASCIICharacters(new String(ksn, "UTF-8")));
            }
        } catch (Exception e) {
            LogUtils.write(logTag, e);
        }

        return data;
    }

    /**
     * The response is read as ASCII JSON; only the first key the iterator yields is used, its
     * value must be an object, and its "name" field holds a hex string that is converted to text.
     * A JSON error marks Error, but FirmwareVersion (empty) and Command are still added; any other
     * exception skips them.
     */
    public static EnumMap<Parameter, Object> parseFirmwareVersion(byte[] response) {
        String firmwareVersion = "";

        EnumMap<Parameter, Object> data = new EnumMap<Parameter, Object>(Parameter.class);

        try {
            try {
                JSONObject jsonObject = new JSONObject(ByteUtils.byteArray2ASCIIString(response));

                Iterator<String> iterator = jsonObject.keys();
                if (iterator.hasNext()) {
                    String jsonKey = iterator.next();
                    JSONObject value = jsonObject.getJSONObject(jsonKey);
                    firmwareVersion = value.optString("name", "");

                    if (!firmwareVersion.isEmpty()) {
                        // The name is stored as hex text, so it is converted to characters before
                        // the padding is trimmed.
                        firmwareVersion = HexUtils.convertHexToString(firmwareVersion);

                        // trim down
                        firmwareVersion = firmwareVersion.replaceAll(" +$", "");
                    }
                }
            } catch (JSONException e) {
                LogUtils.write(logTag, e);
                data.put(Parameter.ResponseCode, ResponseCode.Error);
            }

            // Written even after a JSON error, in which case it holds the empty default.
            data.put(Parameter.FirmwareVersion, StringUtils.replaceNonASCIICharacters(firmwareVersion));

            data.put(Parameter.Command, Command.GetFirmwareVersion);
        } catch (Exception e) {
            LogUtils.write(logTag, e);
            data.put(Parameter.ResponseCode, ResponseCode.Error);
        }

        return data;
    }

    /**
     * All decoding is left to the KeyMappingInfo constructor; there is no error handling here, so
     * whatever that constructor throws reaches the caller.
     */
    public static EnumMap<Parameter, Object> parseKeyMappingInfo(byte[] response) {
        EnumMap<Parameter, Object> data = new EnumMap<Parameter, Object>(Parameter.class);

        KeyMappingInfo keyMappingInfo = new KeyMappingInfo(response);
        data.put(Parameter.KeyMappingInfo, keyMappingInfo);

        return data;
    }

    /**
     * Maps the first byte to a key name: 0x0D (ASCII CR) Enter, 0x1B (ESC) Cancel, 0x7F (DEL)
     * Clear, and anything else "Unknown Key". An empty array throws to the caller because nothing
     * is caught.
     */
    public static EnumMap<Parameter, Object> parseKeyPressedCaptured(byte[] response) {
        EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);

        String keyPressedCaptured = "Unknown Key";
        if (response[0] == 0x0D) {
            keyPressedCaptured = "Enter Key";
        } else if (response[0] == 0x1B) {
            keyPressedCaptured = "Cancel Key";
        } else if (response[0] == 0x7F) {
            keyPressedCaptured = "Clear Key";
        }

        data.put(Parameter.CaptureKeyPress, keyPressedCaptured);

        return data;
    }

    /**
     * Walks records made of a 3-byte tag, a 1-byte length and the value, keeping four known tags
     * and skipping the rest. FormatID is written first, so it is present even on error. A response
     * under 4 bytes marks Error, and a record that runs past the end throws and is marked Error by
     * the catch.
     */
    public static EnumMap<Parameter, Object> parseKeyedCardDataReturned(byte[] response) {
        EnumMap<Parameter, Object> data = new EnumMap<Parameter, Object>(Parameter.class);

        try {
            data.put(Parameter.FormatID, "77");

            int lenOffset = 3;
            // The last index where a full 4-byte header can still start. Example: a 10-byte buffer
            // with one record of a 6-byte value gives 6; after that record the index is 10, so the
            // loop stops.
            int dataLength = response.length - lenOffset - 1;

            if (dataLength >= 0) {
                // Four-byte buffers whose leading bytes stay zero make BigInteger read the value
                // as positive. Only positions 1 to 3 of the tag buffer and position 3 of the
                // length buffer are written, so those zeros last across iterations.
                byte[] tagByte = new byte[4];
                byte[] lenByte = new byte[4];

                int currentIndex = 0;
                while (currentIndex <= dataLength) {
                    // Add zero byte to make the left most byte as zero and everything below as same as original
                    System.arraycopy(response, currentIndex, tagByte, 1, 3);
                    currentIndex += 3;
                    // Example: tag bytes DF 82 01 become 00 DF 82 01, read as 0xDF8201 instead of
                    // a negative number.
                    int tag = new BigInteger(tagByte).intValue();

                    System.arraycopy(response, currentIndex, lenByte, 3, 1);
                    currentIndex += 1;
                    // With three zero bytes in front, a length byte of 0xC8 reads as 200 rather
                    // than -56, so lengths range from 0 to 255.
                    int len = new BigInteger(lenByte).intValue();

                    byte[] valueBytes = new byte[len];
                    System.arraycopy(response, currentIndex, valueBytes, 0, len);
                    currentIndex += len;

                    if (Parameter.RoamEncryptedEMVdata.getTag() == tag) {
                        data.put(Parameter.RoamEncryptedEMVdata, ByteUtils.byteArray2HexString(valueBytes));
                    } else if (Parameter.KSN.getTag() == tag) {
                        String ksn = new String(valueBytes, "UTF-8");
                        data.put(Parameter.KSN, ksn);
                    } else if (Parameter.ManuallyEnteredPAN.getTag() == tag) {
                        String pan = new String(valueBytes, "UTF-8");
                        data.put(Parameter.ManuallyEnteredPAN, pan);
                    } else if (Parameter.ManuallyEnteredExpiryDate.getTag() == tag) {
                        String expiryDate = new String(valueBytes, "UTF-8");
                        data.put(Parameter.ManuallyEnteredExpiryDate, expiryDate);
                    }
                }

                // The encrypted data entry is passed to BaseTrackData.addPackEncryptedTrackData
                // only when that tag was present.
                if (data.containsKey(Parameter.RoamEncryptedEMVdata)) {
                    BaseTrackData.addPackEncryptedTrackData(data);
                }
            } else {
                LogUtils.write(logTag, "empty response");
                data.put(Parameter.ResponseCode, ResponseCode.Error);
            }
        } catch (Exception e) {
            LogUtils.write(logTag, e);
            data.put(Parameter.ResponseCode, ResponseCode.Error);
        }

        return data;
    }

    /**
     * The input is a hex string; under 16 characters gives Error with InvalidCommandResponse, and
     * anything longer is stored whole as the PIN block. A null string throws to the caller.
     */
    public static EnumMap<Parameter, Object> parseMasterSessionPINKeypadControlResponse(String response) {
        EnumMap<Parameter, Object> data = new EnumMap<Parameter, Object>(Parameter.class);

        if (response.length() < 16) {
            data.put(Parameter.ResponseCode, ResponseCode.Error);
            data.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        } else {
            data.put(Parameter.EncryptedIsoPinBlock, response);
        }

        return data;
    }

    /**
     * Unlike parseTrackData, each block here is a one-byte flag, a two-byte length and the data.
     * Blocks are tracks 1, 2 and 3 and then a virtual card block, and each is read only if the
     * block before it had a zero flag and bytes remain. A nonzero track 1 flag gives
     * TRACK_READ_ERROR, but FormatID "97", CardType and the derived fields are still added.
     */
    public static EnumMap<Parameter, Object> parseReadMagneticCardDataCommandResponse(byte[] response) {
        EnumMap<Parameter, Object> data = new EnumMap<Parameter, Object>(Parameter.class);

        byte[] trackFlag = new byte[1];

        try {
            int responseLen = response.length;
            //Get the contents of track1
            int len1 = 0, len2 = 0, curIdx = 0;

            // The flag is copied into a one-byte array because putTrackStatus takes an array, so
            // Track1Status becomes that byte's hex, for example "00".
            System.arraycopy(response, curIdx, trackFlag, 0, 1);
            putTrackStatus(data, trackFlag, 1);

            if (trackFlag[0] == 0) {               // if track 1 has no error sign
                curIdx = 1;

                //Get the track1 length
                len1 += (response[curIdx] * 256);
                curIdx++;
                // Big-endian length: bytes 0x01 0x2C give 256 + 44 = 300. The low byte is masked
                // with 0xFF so 0xC8 adds 200 rather than -56.
                len1 += response[curIdx] & 0xFF;
                curIdx++;

                byte[] track1Data = new byte[len1];
                for (int i = 0; i < len1; i++) {
                    // Each track 1 byte has 0x20 added before hex encoding, so a stored 0x21
                    // becomes 0x41.
                    track1Data[i] = (byte) (response[curIdx + i] + 0x20);
                }

                //Get the contents of track 1
                data.put(Parameter.Track1Data, ByteUtils.byteArray2HexString(track1Data));
                curIdx += len1;

                // Track 2 is tried only when bytes remain after track 1; its flag is stored as
                // Track2Status whether or not it is zero.
                if (curIdx < responseLen) {              // if there is track2 return
                    //get the flag of track2
                    System.arraycopy(response, curIdx, trackFlag, 0, 1);
                    putTrackStatus(data, trackFlag, 2);

                    if (trackFlag[0] == 0) {           // if track 2 has no error sign
                        curIdx++;
                        //Get the track2 length
                        len2 += (response[curIdx] * 256);
                        curIdx++;
                        len2 += response[curIdx] & 0xFF;
                        curIdx++;

                        //Get the contents of track2
                        byte[] track2Data = new byte[len2];
                        for (int k = 0; k < len2; k++) {
                            // Track 2 and track 3 bytes get 0x30 added instead, so a stored 0x05
                            // becomes 0x35.
                            track2Data[k] = (byte) ((response[curIdx + k]) + 0x30);
                        }

                        data.put(Parameter.Track2Data, ByteUtils.byteArray2HexString(track2Data));
                        curIdx += len2;

                        // Get the contents of track3
                        if (curIdx < responseLen) {
                            //get the flag of track3
                            System.arraycopy(response, curIdx, trackFlag, 0, 1);
                            // No status is stored for track 3; a nonzero flag simply ends parsing
                            // here.
                            if (trackFlag[0] == 0) {
                                curIdx++;

                                int len3 = 0;
                                len3 += (response[curIdx] * 256);
                                curIdx++;
                                len3 += response[curIdx] & 0xFF;
                                curIdx++;
                                byte[] track3Data = new byte[len3];
                                for (int k = 0; k < len3; k++) {
                                    track3Data[k] = (byte) ((response[curIdx + k]) + 0x30);
                                }

                                data.put(Parameter.Track3Data, ByteUtils.byteArray2HexString(track3Data));
                                curIdx += len3;
                                // Get the Virtual Card Block
                                if (curIdx < responseLen) {
                                    //get the flag of Virtual Card Block
                                    System.arraycopy(response, curIdx, trackFlag, 0, 1);
                                    if (trackFlag[0] == 0) {
                                        curIdx++;

                                        int len4 = 0;
                                        len4 += (response[curIdx] * 256);
                                        curIdx++;
                                        len4 += response[curIdx] & 0xFF;
                                        curIdx++;
                                        byte[] virtualCardBlockData = new byte[len4];

                                        // The virtual card block is copied without any offset
                                        // being added, unlike the three tracks.
                                        System.arraycopy(response, curIdx, virtualCardBlockData, 0, virtualCardBlockData.length);
                                        data.put(Parameter.VirtualTrackData, ByteUtils.byteArray2HexString(virtualCardBlockData));
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Only a track 1 flag failure marks the whole response as an error; flag failures
                // on later blocks just stop reading.
                data.put(Parameter.ResponseCode, ResponseCode.Error);
                data.put(Parameter.ErrorCode, ErrorCode.TRACK_READ_ERROR);
            }

            // Marked "97" here, while the EMV paths above use "77".
            data.put(Parameter.FormatID, "97");
            data.put(Parameter.CardType, CardType.MagneticStripe);
            populateCardFieldsFromTracks(data);
        } catch (Exception e) {
            LogUtils.write(logTag, e);
            data.put(Parameter.ResponseCode, ResponseCode.Error);
        }

        return data;
    }

    /**
     * The whole response is stored as TerminalCapabilities hex, and the bytes after a fixed header
     * (13 bytes, or 15 for RP750x) are trimmed and stored as InterfaceDeviceSerialNumber. Example:
     * a 25-byte response from a device other than RP750x leaves 12 trailing bytes. When nothing
     * follows the header, only the hex and a "corrupt data" log remain, with no Command entry.
     */
    public static EnumMap<Parameter, Object> parseReaderCapabilities(DeviceType deviceType, byte[] responseData) {
        EnumMap<Parameter, Object> data = new EnumMap<Parameter, Object>(Parameter.class);

        try {
            int headerOffset = 13;
            if (deviceType == DeviceType.RP750x) {
                headerOffset = 15;
            }

            int deviceFirmwareVersionLength = responseData.length - headerOffset;

            data.put(Parameter.TerminalCapabilities, ByteUtils.byteArray2HexString(responseData));

            if (deviceFirmwareVersionLength > 0) {
                byte[] firmwareVersionByteArray = new byte[deviceFirmwareVersionLength];
                System.arraycopy(responseData, headerOffset, firmwareVersionByteArray, 0, firmwareVersionByteArray.length);

                byte[] reqdFirmwareArray = ByteUtils.trim(firmwareVersionByteArray);

                data.put(Parameter.Command, Command.ReadCapabilities);
                data.put(Parameter.InterfaceDeviceSerialNumber, StringUtils.replaceNonASCIICharacters(new String(reqdFirmwareArray, "UTF-8")));
            } else {
                LogUtils.writeError("parseReaderCapabilities", "corrupt data");
            }
        } catch (Exception e) {
            LogUtils.write(logTag, e);
        }

        return data;
    }

    /**
     * Reads fixed-width version fields in one of two layouts. A response of exactly 190 bytes fits
     * the short layout: 16 bytes of name, boot, control and user fields of 48 each (16..160), then
     * kernel, key and PED versions of 10 each (160..190). Anything longer is read with 64-byte
     * fields plus the extra fields below, which reach offset 609. On an exception,
     * ReaderVersionInfo is missing and no ResponseCode is set.
     */
    public static EnumMap<Parameter, Object> parseReaderVersion(byte[] response) {
        EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);

        List<String> userFileVersions = new ArrayList<>();
        List<String> parameterFileVersions = new ArrayList<>();

        try {
            boolean isVersionHasPramFiles = response.length > 190;

            // The raw response is stored as one UTF-8 string first, so it survives even when the
            // fixed-offset reads below throw.
            data.put(Parameter.ReaderVersion, new String(response, "UTF-8"));

            ReaderVersionInfo.Builder builder = new ReaderVersionInfo.Builder(ByteUtils.byteArray2StringFromIndexWithLength(response, 0, 16).trim());

            int indexOffset = 16;
            builder = builder.bootFileVersion(ByteUtils.byteArray2StringFromIndexWithLength(response, indexOffset, isVersionHasPramFiles ? 64 : 48));
            // indexOffset advances by exactly the width just read, so every later offset depends
            // on each earlier field width being right.
            indexOffset += isVersionHasPramFiles ? 64 : 48;
            builder = builder.controlFileVersion(ByteUtils.byteArray2StringFromIndexWithLength(response, indexOffset, isVersionHasPramFiles ? 64 : 48));
            indexOffset += isVersionHasPramFiles ? 64 : 48;
            userFileVersions.add(ByteUtils.byteArray2StringFromIndexWithLength(response, indexOffset, isVersionHasPramFiles ? 64 : 48));
            indexOffset += isVersionHasPramFiles ? 64 : 48;
            // Only the name and the kernel version are trimmed; the other fields are stored as
            // ByteUtils returns them.
            builder = builder.emvKernelVersion(ByteUtils.byteArray2StringFromIndexWithLength(response, indexOffset, 10).trim());
            indexOffset += 10;
            builder = builder.keyVersion(ByteUtils.byteArray2StringFromIndexWithLength(response, indexOffset, 10));
            indexOffset += 10;
            builder = builder.pedVersion(ByteUtils.byteArray2StringFromIndexWithLength(response, indexOffset, 10));
            indexOffset += 10;

            if (isVersionHasPramFiles) {
                builder = builder.fontFileVersion(ByteUtils.byteArray2StringFromIndexWithLength(response, indexOffset, 64));
                indexOffset += 64;

                //NOTE: For PIN Pad Capable Devices, 22nd character is 'P' or 'p'
                String parameterFile0 = ByteUtils.byteArray2StringFromIndexWithLength(response, indexOffset, 64);
                // A file whose character at index 21 is 'P' or 'p' goes to the parameter file
                // list; otherwise it joins the user file list after the one read earlier. A string
                // shorter than 22 characters makes charAt throw and drops the whole version info.
                if (isPinCapable(parameterFile0)) {
                    parameterFileVersions.add(parameterFile0);
                } else {
                    userFileVersions.add(parameterFile0);
                }
                indexOffset += 64;

                String parameterFile1 = ByteUtils.byteArray2StringFromIndexWithLength(response, indexOffset, 64);
                if (isPinCapable(parameterFile1)) {
                    parameterFileVersions.add(parameterFile1);
                } else {
                    userFileVersions.add(parameterFile1);
                }
                indexOffset += 64;

                String parameterFile2 = ByteUtils.byteArray2StringFromIndexWithLength(response, indexOffset, 64);
                if (isPinCapable(parameterFile2)) {
                    parameterFileVersions.add(parameterFile2);
                } else {
                    userFileVersions.add(parameterFile2);
                }
                indexOffset += 64;

                String parameterFile3 = ByteUtils.byteArray2StringFromIndexWithLength(response, indexOffset, 64);
                if (isPinCapable(parameterFile3)) {
                    parameterFileVersions.add(parameterFile3);
                } else {
                    userFileVersions.add(parameterFile3);
                }
                indexOffset += 64;

                // In the long layout the serial number spans offsets 558 to 589 and the Bluetooth
                // address 590 to 608.
                builder = builder.productSerialNumber(StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(response, indexOffset, 32)));
                indexOffset += 32;
                builder = builder.bluetoothMacAddress(StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(response, indexOffset, 19)));
            }

            // Both lists are always set, even if empty, as in the short layout where no parameter
            // files are read.
            builder = builder.userFileVersions(userFileVersions);
            builder = builder.parameterFileVersions(parameterFileVersions);

            data.put(Parameter.ReaderVersionInfo, builder.build());
        } catch (Exception e) {
            LogUtils.write(logTag, e);
        }

        return data;
    }

    /**
     * The input is a hex string: characters 0 to 15 are the PIN block and 16 to 35 the
     * 20-character KSN, and anything after 36 is MACData. Example: a 52-character string gives 16
     * MAC characters. Under 36 characters gives Error with InvalidCommandResponse.
     */
    public static EnumMap<Parameter, Object> parseTDESBlockPINKeypadControlResponse(String response) {
        EnumMap<Parameter, Object> parsedResponse = new EnumMap<>(Parameter.class);
        int responseLength = response.length();

        if (responseLength < 36) {
            parsedResponse.put(Parameter.ResponseCode, ResponseCode.Error);
            parsedResponse.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        } else {
            parsedResponse.put(Parameter.EncryptedIsoPinBlock, response.substring(0, 16));
            parsedResponse.put(Parameter.KSN, response.substring(16, 36));

            if (responseLength > 36) {
                parsedResponse.put(Parameter.MACData, response.substring(36));
            }
        }

        return parsedResponse;
    }

    /**
     * Reads three fields, each led by a one-byte unsigned length. Example: 03 'A' 'B' 'C' 02 'x'
     * 'y' 01 'z' gives "ABC", "xy" and "z". Each field is decoded as UTF-8 with non-ASCII
     * characters replaced, and a length past the end throws and is marked Error.
     */
    public static EnumMap<Parameter, Object> parseVasData(byte[] responseData) {
        EnumMap<Parameter, Object> data = new EnumMap<Parameter, Object>(Parameter.class);

        try {
            byte[] appID = new byte[responseData[0] & 0xFF];
            System.arraycopy(responseData, 1, appID, 0, appID.length);
            int appIDLength = appID.length;

            // The second field's length byte sits right after the first field, at index
            // appIDLength + 1 (4 in the example), and its data starts one byte later.
            byte[] appDataLen = new byte[responseData[appIDLength + 1] & 0xFF];
            System.arraycopy(responseData, appIDLength + 2, appDataLen, 0, appDataLen.length);
            // This is the index of the second field's last byte (3 + 1 + 2 = 6 in the example), so
            // adding 1 reaches the third length byte at index 7.
            int appDataLenLength = appIDLength + 1 + appDataLen.length;

            byte[] vasData = new byte[responseData[appDataLenLength + 1] & 0xFF];
            System.arraycopy(responseData, appDataLenLength + 2, vasData, 0, vasData.length);

            VasData vasBlock = new VasData(StringUtils.replaceNonASCIICharacters(new String(appID, "UTF-8")),
                    StringUtils.replaceNonASCIICharacters(new String(appDataLen, "UTF-8")),
                    StringUtils.replaceNonASCIICharacters(new String(vasData, "UTF-8")));
            data.put(Parameter.VasData, vasBlock);
        } catch (Exception e) {
            LogUtils.write(logTag, e);
            data.put(Parameter.ResponseCode, ResponseCode.Error);
        }

        return data;
    }

    /**
     * Parses the expected parameters from the response buffer.
     *
     * @param expectedParameterList    list of expected parameters
     * @param response                 output buffer returned by the command
     * @param isParseProprietaryParams when true, every parameter is read with a two-byte length prefix
     * @return parsed parameters
     */
    private static EnumMap<Parameter, Object> parseParameters(List<Parameter> expectedParameterList, byte response[], boolean isParseProprietaryParams) {
        EnumMap<Parameter, Object> parsedResponse = new EnumMap<Parameter, Object>(Parameter.class);
        byte tempBuffer[];
        int currIndex;
        int variableLength;
        StringBuilder emvTlvData = new StringBuilder();
        try {

            // An empty list marks Error, and the loop below then does nothing, so only EMVTLVData
            // and the track-derived fields are added.
            if (expectedParameterList == null || expectedParameterList.size() == 0) {
                parsedResponse.put(Parameter.ResponseCode, ResponseCode.Error);
            }

            // Index 0 is the response-type byte the caller already switched on.
            currIndex = 1; //skip the first byte
            //parse EMV TLV values
            for (Parameter param : expectedParameterList) {
                variableLength = 0;
                LogUtils.write("LandiReader", "parsing param " + param.toString());
                // A two-byte length prefix is read when the caller forces it, or the parameter is
                // proprietary, or it is variable-length binary; otherwise the maximum length is
                // used with no prefix. The expected list must therefore match the byte layout in
                // order, or one wrong width shifts every later field.
                if (isParseProprietaryParams || param.isProprietary() ||
                        (param.isVariableLength() && param.getTagValueFormat() == ValueFormat.BINARY)) {
                    // Shifts bind tighter than | and & binds tighter than |, so this is (hi << 8)
                    // | (lo & 0xFF); bytes 0x00 0x08 give 8.
                    variableLength = response[currIndex] << 8 | response[currIndex + 1] & 0xFF;
                    currIndex += 2;
                    // A length outside the parameter's min and max is only logged; the value is
                    // still read with the length the response gave.
                    if (variableLength != 0 && (variableLength < param.getMinLength() || variableLength > param.getMaxLength())) {
                        LogUtils.write("LandiReader", "param length is inconsistent");
                    } else {
                        LogUtils.write("LandiReader", "param variableLength:: " + variableLength);
                    }
                } else {
                    // Fixed length parameters
                    variableLength = param.getMaxLength();
                    LogUtils.write("LandiReader", "param isFixedLength:: " + variableLength);
                }

                // A zero length stores "" for the parameter and adds no TLV entry; the index has
                // already moved past the prefix.
                if (variableLength > 0) {
                    tempBuffer = new byte[variableLength];
                    System.arraycopy(response, currIndex, tempBuffer, 0, tempBuffer.length);
                    String value = "";
                    String hexValue = "";

                    // Text formats are trimmed by ByteUtils.trim and decoded as UTF-8 with
                    // non-ASCII characters replaced; if trim returns null, value stays "" while
                    // hexValue holds the untrimmed bytes. Every other format stores the hex string
                    // as the value, so bytes 0x12 0x34 become "1234".
                    if (param.getTagValueFormat() == ValueFormat.ALPHABETIC || param.getTagValueFormat() == ValueFormat.ALPHANUMERIC
                            || param.getTagValueFormat() == ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS) {
                        byte[] trimmedBuffer = ByteUtils.trim(tempBuffer);
                        if (trimmedBuffer != null) {
                            value = new String(trimmedBuffer, "UTF-8");
                            value = StringUtils.replaceNonASCIICharacters(value);
                            hexValue = ByteUtils.byteArray2HexString(trimmedBuffer);
                        } else {
                            hexValue = ByteUtils.byteArray2HexString(tempBuffer);
                        }
                    } else {
                        //Format Hex to hex String
                        hexValue = ByteUtils.byteArray2HexString(tempBuffer);
                        value = hexValue;
                    }

                    LogUtils.write("LandiReader", "tag-" + param.toString() + "::length-" + variableLength);
                    // A value that fails validation is left out of the map, but currIndex still
                    // advances below, so later fields stay aligned.
                    if (isValidParameterValue(param, hexValue)) {
                        parsedResponse.put(param, value);
                    }
                    currIndex = currIndex + variableLength;

                    //Dynamic tlv format
                    if (!param.isProprietary()) {
                        if (isValidParameterValue(param, hexValue)) {
                            if (variableLength > 255) {
                                emvTlvData.append(String.format("", param.getTagString(), hexValue.length() / 2, hexValue));
                            } else {
                                emvTlvData.append(String.format("", param.getTagString(), hexValue.length() / 2, hexValue));
                            }
                        }
                    }
                } else {
                    parsedResponse.put(param, "");
                }
            }
            LogUtils.write("LandiReader", "input length" + response.length + " currIndex " + currIndex);
        } catch (Exception e) {
            // After a failure, most often an index past the end of the buffer, Error is set only
            // when hasRequiredParameters says the data is incomplete. That helper accepts a
            // response cut short inside KSN or EncryptedTrack, as long as every other expected
            // parameter was already parsed.
            if (!hasRequiredParameters(expectedParameterList, parsedResponse)) {
                LogUtils.write(logTag, e);
                parsedResponse.put(Parameter.ResponseCode, ResponseCode.Error);
                parsedResponse.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
            }
        }

        // Added after both success and failure, along with the derived card fields, so callers
        // always find an EMVTLVData entry.
        parsedResponse.put(Parameter.EMVTLVData, emvTlvData.toString());
        // Derives card fields from any Track1Data, Track2Data or Track2EquivalentData values found
        // among the parsed parameters.
        populateCardFieldsFromTracks(parsedResponse);

        return parsedResponse;
    }

    /**
     * Parses the list of application identifiers from the response.
     */
    private static List<ApplicationIdentifier> parseApplicationIdentifiers(byte[] inputResponse) {
        // Layout: index 0 is the format byte, index 1 the application count, then for each
        // application an AID length and AID, a label length and label, and one priority byte. On
        // an exception the entries built so far are returned and nothing is marked as an error.
        List<ApplicationIdentifier> applicationIdentifierList = new ArrayList<>();

        try {
            int currIndex = 1; // skip Format ID
            // The count is a single byte, read as a signed Java byte.
            int numOfApps = inputResponse[currIndex];
            currIndex++;
            for (int i = 0; i < numOfApps; i++) {
                // AID
                byte[] aidBytes = new byte[inputResponse[currIndex]];
                currIndex++;
                System.arraycopy(inputResponse, currIndex, aidBytes, 0, aidBytes.length);
                currIndex += aidBytes.length;
                // The AID is kept as hex, while the label is decoded as UTF-8 text.
                String aid = ByteUtils.byteArray2HexString(aidBytes);

                // Application Label
                byte[] applicationLabelBytes = new byte[inputResponse[currIndex]];
                currIndex++;
                System.arraycopy(inputResponse, currIndex, applicationLabelBytes, 0, applicationLabelBytes.length);
                String applicationLabel = new String(applicationLabelBytes, "UTF-8");
                currIndex += applicationLabelBytes.length;

                // Priority
                String priority = String.format("", (int) inputResponse[currIndex] & 0xFF);
                currIndex++;

                // The constructor takes AID, priority and label in that order, which differs from
                // the order they appear in the bytes.
                applicationIdentifierList.add(new ApplicationIdentifier(aid, priority, applicationLabel));
            }
        } catch (Exception e) {
            LogUtils.write(logTag, e);
        }

        return applicationIdentifierList;
    }

    /**
     * Record layout: type byte, two status bytes, a two-byte big-endian length, then the data;
     * returns where the next record starts. Example: at position 1 with type 2, status 00 00 and
     * length 00 13, the data spans 6 to 24 and 25 is returned. Both status bytes are written to
     * the map, though only for types 1 and 2.
     */
    static int parseTrackData(byte[] response, int currentPosition, EnumMap<Parameter, Object> parsedResponse) {
        int dataLength = 0;
        // The default of response.length is returned when an exception occurs, which stops the
        // caller's loop.
        int nextPosition = response.length; //to stop the while loop
        int trackStatusStartIndex = currentPosition + 1;
        byte[] trackStatus = new byte[2];

        try {
            byte trackType = response[currentPosition];
            System.arraycopy(response, trackStatusStartIndex, trackStatus, 0, 2);
            boolean isValidResponse = (trackStatus[0] == 0 && trackStatus[1] == 0);
            int lengthStartIndex = trackStatusStartIndex + 2;
            // The high length byte is not masked and the low one is, so 0x01 0x2C gives 300 as in
            // parseReadMagneticCardDataCommandResponse.
            dataLength += (response[lengthStartIndex] * 256);
            dataLength += response[lengthStartIndex+1] & 0xFF;
            int dataStartIndex = lengthStartIndex + 2;

            //Add track status
            putTrackStatus(parsedResponse, trackStatus, trackType);

            //Get the track data
            if (isValidResponse && dataLength > 0 && (dataLength+dataStartIndex)<=response.length) {
                byte[] trackData = new byte[dataLength];
                System.arraycopy(response, dataStartIndex, trackData, 0, trackData.length);

                switch (trackType) {
                    case 1: {
                        parsedResponse.put(Parameter.Track1Data, ByteUtils.byteArray2HexString(trackData));
                        break;
                    }
                    case 2: {
                        parsedResponse.put(Parameter.Track2Data, ByteUtils.byteArray2HexString(trackData));
                        break;
                    }
                    case 3: {
                        parsedResponse.put(Parameter.Track3Data, ByteUtils.byteArray2HexString(trackData));
                        break;
                    }
                    case 4: {
                        parsedResponse.put(Parameter.VirtualTrackData, ByteUtils.byteArray2HexString(trackData));
                        break;
                    }
                    case 5: {
                        parsedResponse.put(Parameter.VirtualTrack5Data, ByteUtils.byteArray2HexString(trackData));
                        break;
                    }
                    case 6: {
                        parsedResponse.put(Parameter.VirtualTrack6Data, ByteUtils.byteArray2HexString(trackData));
                        break;
                    }
                    default: {
                        // unknown track type ends the parsing
                        dataStartIndex = response.length;
                        break;
                    }
                }
            } else {
                // A failed or empty record of a type outside 1 to 4 ends parsing, so bad types 5
                // and 6 stop the walk while bad types 1 to 4 are stepped over.
                if (trackType < 1 || trackType > 4) {
                    return response.length;
                }
            }

            // Next record = header end + data length, so a valid zero-length record still advances
            // by its 5 header bytes.
            nextPosition = dataStartIndex + dataLength;
        } catch (Exception e) {
            LogUtils.write("Parse track data", e);
        }

        return nextPosition;
    }

    /**
     * Identifies a pin-pad capable device by checking whether the 22nd character is 'P' or 'p'.
     */
    private static boolean isPinCapable(String parameterFileVersion) {
        boolean isPinCapable = false;

        // Index 21 is the 22nd character; a shorter string throws, and parseReaderVersion catches
        // that.
        char pinCapableIndicator = parameterFileVersion.charAt(21);

        if (pinCapableIndicator == 'P' || pinCapableIndicator == 'p') {
            isPinCapable = true;
        }

        return isPinCapable;
    }

    /**
     * Only PANSequenceNumber is checked; every other parameter is always valid.
     */
    private static boolean isValidParameterValue(Parameter param, String hexValue) {
        boolean isValidParameterValue = true;

        switch (param) {
            // The value is rejected when its hex string matches the comparator pattern in full, as
            // String.matches requires.
            case PANSequenceNumber:
                String comparator = "";
                isValidParameterValue = !hexValue.matches(comparator);
                break;
            default:
                isValidParameterValue = true;
                break;
        }

        return isValidParameterValue;
    }

    /**
     * Stores the hex of the whole status array, so {0x00, 0x00} becomes "0000"; any track number
     * other than 1 and 2 records nothing.
     */
    private static void putTrackStatus(EnumMap<Parameter, Object> data, byte[] trackStatus, int trackNum) {
        String trackValue = ByteUtils.byteArray2HexString(trackStatus);

        switch (trackNum) {
            case 1:
                data.put(Parameter.Track1Status, trackValue);
                break;

            case 2:
                data.put(Parameter.Track2Status, trackValue);
                break;
        }
    }

    /**
     * Track 2 is used first, then track 1, then the track 2 equivalent; populateFromTrackData
     * never overwrites a key, so the earliest source wins, for example track 2's PAN over track
     * 1's. Virtual track 5 then fills fields only when PAN is absent or empty, and virtual track 6
     * overwrites its fields in any case. null is passed to each parse call when its key is absent.
     */
    private static void populateCardFieldsFromTracks(EnumMap<Parameter, Object> data) {
        Track1Data track1 = Track1Data.parse(data.get(Parameter.Track1Data) != null ? data.get(Parameter.Track1Data).toString() : null);
        Track2Data track2 = Track2Data.parse(data.get(Parameter.Track2Data) != null ? data.get(Parameter.Track2Data).toString() : null);
        Track2EquivalentData track2EquivalentData = Track2EquivalentData.parse(data.get(Parameter.Track2EquivalentData) != null ? data.get(Parameter.Track2EquivalentData).toString() : null);
        String virtualTrack5 = null;
        String virtualTrack6 = null;

        if (data.containsKey(Parameter.VirtualTrack5Data)) {
            virtualTrack5 = data.get(Parameter.VirtualTrack5Data).toString();
        }

        if (data.containsKey(Parameter.VirtualTrack6Data)) {
            virtualTrack6 = data.get(Parameter.VirtualTrack6Data).toString();
        }

        if (track2 != null) {
            populateFromTrackData(track2, data);
        }

        if (track1 != null) {
            populateFromTrackData(track1, data);
        }

        if (track2EquivalentData != null) {
            populateFromTrackData(track2EquivalentData, data);
        }

        // Virtual track 5 holds hex: characters 0 to 11 (6 bytes) become PAN, 12 to 17 (3 bytes)
        // the service code, and the rest the cardholder name, each converted by
        // HexUtils.convertHexToString.
        if (virtualTrack5 != null && (!data.containsKey(Parameter.PAN) || TextUtils.isEmpty((String) data.get(Parameter.PAN)))) {
            if (virtualTrack5.length() >= 12) {
                data.put(Parameter.PAN, HexUtils.convertHexToString(virtualTrack5.substring(0, 12)));
            }

            if (virtualTrack5.length() >= 18) {
                data.put(Parameter.ServiceCode, HexUtils.convertHexToString(virtualTrack5.substring(12, 18)));
            }

            if (virtualTrack5.length() > 18) {
                data.put(Parameter.CardHolderName, HexUtils.convertHexToString(virtualTrack5.substring(18)));
            }
        }

        // Virtual track 6 slices: 0 to 11 the first six PAN digits, 12 to 19 the last four, 20 to
        // 27 the expiry date, 28 to 33 the service code, then the name. These puts replace values
        // from the tracks and from virtual track 5.
        if (virtualTrack6 != null) {
            if (virtualTrack6.length() >= 12) {
                data.put(Parameter.First6PANDigits, HexUtils.convertHexToString(virtualTrack6.substring(0, 12)));
            }

            if (virtualTrack6.length() >= 20) {
                data.put(Parameter.Last4PANDigits, HexUtils.convertHexToString(virtualTrack6.substring(12, 20)));
            }

            if (virtualTrack6.length() >= 28) {
                data.put(Parameter.CardExpDate, HexUtils.convertHexToString(virtualTrack6.substring(20, 28)));
            }

            if (virtualTrack6.length() >= 34) {
                data.put(Parameter.ServiceCode, HexUtils.convertHexToString(virtualTrack6.substring(28, 34)));
            }

            if (virtualTrack6.length() > 34) {
                data.put(Parameter.CardHolderName, HexUtils.convertHexToString(virtualTrack6.substring(34)));
            }
        }
    }

    /**
     * Each field is added only when its key is absent and the track supplies a non-empty value. A
     * key that is already present blocks the field even if its value is empty.
     */
    private static void populateFromTrackData(BaseTrackData trackData, EnumMap<Parameter, Object> data) {
        if (!data.containsKey(Parameter.Last4PANDigits) && !TextUtils.isEmpty(trackData.getCardLast4Digits())) {
            data.put(Parameter.Last4PANDigits, trackData.getCardLast4Digits());
        }

        if (!data.containsKey(Parameter.PAN) && !TextUtils.isEmpty(trackData.getCardNumber())) {
            data.put(Parameter.PAN, trackData.getCardNumber());
        }

        if (!data.containsKey(Parameter.RedactedCardNumber) && !TextUtils.isEmpty(trackData.getRedactedCardNumber())) {
            data.put(Parameter.RedactedCardNumber, trackData.getRedactedCardNumber());
        }

        if (!data.containsKey(Parameter.CardHolderName) && !TextUtils.isEmpty(trackData.getCardHolderName())) {
            data.put(Parameter.CardHolderName, trackData.getCardHolderName());
        }

        if (!data.containsKey(Parameter.CardExpDate) && !TextUtils.isEmpty(trackData.getExpirationDate())) {
            data.put(Parameter.CardExpDate, trackData.getExpirationDate());
        }
    }

    /**
     * Naive search returning the first index where seq occurs in data, or -1. The bound
     * data.length - seq.length + 1 keeps data[i + j] in range; a 10-byte array and a 3-byte
     * sequence try starts 0 to 7.
     */
    private static int indexOfSequence(byte[] data, byte[] seq) {

        search_loop:
        for (int i = 0, len = seq.length == 0 ? 0 : data.length - seq.length + 1; i < len; i++) {

            for (int j = 0, l = seq.length; j < l; j++) {
                if (data[i + j] != seq[j]) {
                    // On the first mismatching byte, moves on to the next start position instead
                    // of finishing the inner loop.
                    continue search_loop;
                }
            }

            return i;
        }

        return -1;
    }

    /**
     * Returns true only when the list expects both KSN and EncryptedTrack and every other expected
     * parameter is already parsed; parseParameters uses it to keep a response that failed inside
     * one of those two fields.
     */
    private static boolean hasRequiredParameters(List<Parameter> expectedParameterList, EnumMap<Parameter, Object> parsedResponse) {
        boolean hasRequiredParameters = true;

        if (expectedParameterList.contains(Parameter.KSN) && expectedParameterList.contains(Parameter.EncryptedTrack)) {
            for (Parameter param : expectedParameterList) {
                if ((Parameter.KSN != param && Parameter.EncryptedTrack != param)) {
                    if (!parsedResponse.containsKey(param)) {
                        hasRequiredParameters = false;
                        break;
                    }
                }
            }
        } else {
            hasRequiredParameters = false;
        }

        return hasRequiredParameters;
    }

    /**
     * Returns the index of the marker sequence in the buffer, or -1 when it is not there, using
     * indexOfSequence.
     */
    private static int findFirstMarker(byte[] srcBuffer) {
        byte[] cols = new byte[] {};
        int destPos = indexOfSequence(srcBuffer, cols);

        return destPos;
    }

    /**
     * Byte 0 is an unsigned length and the string starts at index 1, so 05 'H' 'e' 'l' 'l' 'o'
     * gives "Hello". Nothing is caught here, so a length past the end throws to the caller.
     */
    static EnumMap<Parameter, Object> parseSingleParameter(byte[] response, Parameter parameterToPopulate){
        EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);
        int lengthIndex = 0;
        int dataIndex = 1;

        map.put(parameterToPopulate, readUtf8String(response, dataIndex, response[lengthIndex] & 0xFF));

        return map;
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the empty default is not expected in
     * practice; index errors from arraycopy are not caught and reach the caller.
     */
    private static String readUtf8String(byte[] data, int startIndex, int count) {
        byte[] field = new byte[count];
        String value = "";

        System.arraycopy(data, startIndex, field, 0, count);

        try {
            value = new String(field, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //return default value
        }

        return value;
    }
}

/*
 * Builds command frames for a card reader as uppercase hex strings, usually a command prefix, a
 * length field, the payload and a closing 00 pair. All methods are static and share no state
 * except the log tag, so callers may use them in any order and from any thread. Most data arrives
 * already as hex, and lengths are found by halving the hex string length, so each such input needs
 * an even number of hex digits. Text such as VAS merchant data, keypad prompts, key names and
 * certificates is turned into hex here with HexUtils.convertASCII2HexaDecimal. Some certificate
 * and RSA key commands wrap that text in an inner frame closed by a checksum from
 * HexUtils.calculateLrc.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareChecksumType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.EMVTag;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;
import com.valnetia.roamreaderunifiedapi.utils.ValidParameters;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class LandiCommandHelper {

    /**
     * Log tag passed to LogUtils.write by the DOL, transaction and stop-transaction builders, so
     * their finished frames appear in the log under this class name.
     */
    private static final String TAG = LandiCommandHelper.class.getSimpleName();

    /**
     * Start VAS command
     * @param timeout - 2 bytes, VAS timeout
     * @param canMagneticSwipeEventThatInteruptVASInDualMode - if true, magnetic swipe event will interrupt VAS in dual mode.
     * @param canChipCardInsertedEventThatInteruptVASInDualMode - if true, Chip card inserted event will interrupt VAS in dual mode.
     * @param canKeyPressEventThatInteruptVASInDualMode - if true, key press event will interrupt VAS in dual mode.
     * @return command string
     */
    public static String getStartVasCommand(Integer timeout, Boolean canMagneticSwipeEventThatInteruptVASInDualMode, Boolean canChipCardInsertedEventThatInteruptVASInDualMode, Boolean canKeyPressEventThatInteruptVASInDualMode) {
        // The frame is built in three steps: a fixed header, the two-byte timeout, and one flag
        // byte made from the three booleans. Each Boolean is unboxed, so each must be non-null.
        StringBuilder sbLandiCommandData = new StringBuilder();
        sbLandiCommandData.append("FF9206000003");

        // Timeout
        // 1 - 2 bytes - Transaction timeout
        sbLandiCommandData.append(String.format("%04X", timeout));

        // Dual Mode
        // 2 - 1 byte - Dual Mode
        // Bit 0, if 1 (true), magnetic swipe event will interrupt VAS in dual mode.
        // Bit 1, if 1, (true), Chip card inserted event will interrupt VAS in dual mode.

        // Bit 2 - if 1 (true), key press event will interrupt VAS in dual mode.
        // Bit 3-7 - sent as 0.
        int iColValue = 0;

        // Each flag sets its own bit, so the options combine freely. For example, chip insert plus
        // key press gives 2 | 4 = 6, sent as "06", and all three give "07".
        if (canMagneticSwipeEventThatInteruptVASInDualMode) {
            iColValue |= 1;
        }

        if (canChipCardInsertedEventThatInteruptVASInDualMode) {
            iColValue |= 2;
        }

        if (canKeyPressEventThatInteruptVASInDualMode) {
            iColValue |= 4;
        }

        // The flag byte is always two hex digits because its value can only range from 0 to 7.
        sbLandiCommandData.append(String.format("%02X", iColValue));

        // Trailer
        sbLandiCommandData.append("00");

        // Sample command - FF920600000300010000
        return sbLandiCommandData.toString();
    }

    /**
     * vasSetTimeout command
     * @param timeout one byte timeout
     * @return command string
     */
    static String getVasSetTimeoutCommand(int timeout) {
        // The timeout is one byte, so a value of 30 is sent as "1E". "%02X" only pads to two
        // digits and does not trim, so values above 255 need callers to keep them in range.
        StringBuilder sbLandiCommandData = new StringBuilder();
        sbLandiCommandData.append("FF9208000001");
        sbLandiCommandData.append(String.format("%02X", timeout));
        sbLandiCommandData.append("00");

        return sbLandiCommandData.toString();
    }

    /**
     * vasSetEnable command
     * @param enable - true for enable value, false for disable.
     * @return command string
     */
    static String getVasEnableCommand(Boolean enable) {
        StringBuilder sbLandiCommandData = new StringBuilder();
        sbLandiCommandData.append("FF920A000001");
        // The enable flag becomes the single byte 01 or 00.
        sbLandiCommandData.append(String.format("%02X", enable ? 1 : 0));
        sbLandiCommandData.append("00");
        return sbLandiCommandData.toString();
    }

    /**
     * vasSetMode command
     * @param vasMode VAS mode (VASOnly / DualMode / PayOnly / SignUp / Single)
     * @return command string
     */
    static String getVasModeCommand(VasMode vasMode) {
        // Each mode value maps to a fixed byte from 00 to 04. A VasMode constant not listed in the
        // switch adds no mode byte, and a null mode throws when the switch reads it.
        StringBuilder sbLandiCommandData = new StringBuilder();
        sbLandiCommandData.append("FF9201000001");
        switch (vasMode) {
            case VASOnly:
                sbLandiCommandData.append("00");
                break;
            case DualMode:
                sbLandiCommandData.append("01");
                break;
            case PayOnly:
                sbLandiCommandData.append("02");
                break;
            case SignUp:
                sbLandiCommandData.append("03");
                break;
            case Single:
                sbLandiCommandData.append("04");
                break;
        }
        sbLandiCommandData.append("00");
        return sbLandiCommandData.toString();
    }

    /**
     * vasSetMode command with data
     * @param vasMode VAS mode (VASOnly / DualMode / PayOnly / SignUp / Single)
     * @param data merchant data as request string
     * @return command string
     */
    static String getVasModeWithDataCommand(VasMode vasMode, String data) {
        // Unlike the plain mode command, the length field here is computed. It counts the mode
        // byte, a one-byte data length, and the data itself.
        StringBuilder sbLandiCommandData = new StringBuilder();
        sbLandiCommandData.append("FF920300");
        String response = HexUtils.convertASCII2HexaDecimal(data);
        // This assumes the converted text has two hex digits per byte. If data converts to "4142"
        // (2 bytes), the length field is 2 + 2 = 4, giving "0004", and the data length byte is
        // "02".
        int iResponseLen = (response.length() / 2);
        sbLandiCommandData.append(String.format("%04X", iResponseLen + 2));
        switch (vasMode) {
            case VASOnly:
                sbLandiCommandData.append("00");
                break;
            case DualMode:
                sbLandiCommandData.append("01");
                break;
            case PayOnly:
                sbLandiCommandData.append("02");
                break;
            case SignUp:
                sbLandiCommandData.append("03");
                break;
            case Single:
                sbLandiCommandData.append("04");
                break;
        }
        // The inner length byte covers only the merchant data, while the outer length also counts
        // this byte and the mode byte.
        sbLandiCommandData.append(String.format("%02X", iResponseLen));
        sbLandiCommandData.append(response);
        sbLandiCommandData.append("00");
        return sbLandiCommandData.toString();
    }

    /**
     * vasSetMode command with three data fields, each sent with a one byte length
     * @param vasMode VAS mode (VASOnly / DualMode / PayOnly / SignUp / Single)
     * @param data1 first data field
     * @param data2 second data field
     * @param data3 third data field
     * @return command string
     */
    static String getVasModeWithTwoDataCommand(VasMode vasMode, String data1, String data2, String data3) {
        // Three text fields follow the mode byte, and each is preceded by its own one-byte length.
        StringBuilder sbLandiCommandData = new StringBuilder();
        sbLandiCommandData.append("FF920400");
        String response1 = HexUtils.convertASCII2HexaDecimal(data1);
        String response2 = HexUtils.convertASCII2HexaDecimal(data2);
        String response3 = HexUtils.convertASCII2HexaDecimal(data3);
        int iResponseLen1 = (response1.length() / 2);
        int iResponseLen2 = (response2.length() / 2);
        int iResponseLen3 = (response3.length() / 2);
        // The total is the three data lengths plus the mode byte (the 2 in this sum includes it
        // together with the first length byte) plus two more length bytes. With data of 3, 4 and 5
        // bytes, the total is 3 + 2 + 1 + 4 + 1 + 5 = 16, sent as "0010".
        sbLandiCommandData.append(String.format("%04X", (iResponseLen1 + 2 + 1 + iResponseLen2 + 1 + iResponseLen3)));
        switch (vasMode) {
            case VASOnly:
                sbLandiCommandData.append("00");
                break;
            case DualMode:
                sbLandiCommandData.append("01");
                break;
            case PayOnly:
                sbLandiCommandData.append("02");
                break;
            case SignUp:
                sbLandiCommandData.append("03");
                break;
            case Single:
                sbLandiCommandData.append("04");
                break;
        }
        // The order of length and data pairs follows the parameter order data1, data2, data3. Each
        // length is one byte, so each field must stay under 256 bytes to fit.
        sbLandiCommandData.append(String.format("%02X", iResponseLen1));
        sbLandiCommandData.append(response1);
        sbLandiCommandData.append(String.format("%02X", iResponseLen2));
        sbLandiCommandData.append(response2);
        sbLandiCommandData.append(String.format("%02X", iResponseLen3));
        sbLandiCommandData.append(response3);
        sbLandiCommandData.append("00");
        return sbLandiCommandData.toString();
    }

    /**
     * vasClearMerchants command
     * @return command string
     */
    static String getClearVasMerchantsCommand() {
        // The commands from here to the VAS init command carry no data. They are fixed strings
        // differing only in the sub-command byte after FF92.
        return "FF921000000000";
    }

    /**
     * vasGetMerchantData command
     * @param merchantIndex one byte index of the merchant
     * @return command string
     */
    static String getVasDataForMerchantCommand(int merchantIndex) {
        // The merchant index is inserted as one byte between the fixed header and the trailer.
        // Index 3 gives "FF920700000103" followed by "00".
        return String.format("FF9207000001%02X00", merchantIndex);
    }

    /**
     * vasGetErrorMessage command
     * @return command string
     */
    static String getVasErrorMessageCommand() {
        return "FF920B00000000";
    }

    /**
     * vasGetExchangedMessageLog command
     * @return command string
     */
    static String getVasExchangedMessageLogCommand() {
        return "FF920C00000000";
    }

    /**
     * vasGetMerchantCount command
     * @return command string
     */
    static String getVasMerchantCountCommand() {
        return "FF920D00000000";
    }

    /**
     * vasGetVersion command
     * @return command string
     */
    static String getVasVersionCommand() {
        return "FF920E00000000";
    }

    /**
     * vasCancel command
     * @return command string
     */
    static String getVasCancelCommand() {
        // The StringBuilder here and in the following VAS builders only wraps a constant, so the
        // result matches returning the literal directly.
        StringBuilder sbLandiCommandData = new StringBuilder();
        sbLandiCommandData.append("FF920500000000");
        return sbLandiCommandData.toString();
    }

    /**
     * vasReset command
     * @return command string
     */
    static String getVasResetCommand() {
        StringBuilder sbLandiCommandData = new StringBuilder();
        sbLandiCommandData.append("FF920900000000");
        return sbLandiCommandData.toString();
    }

    /**
     * vasGetStatus command
     * @return command string
     */
    static String getVasStatusCommand() {
        StringBuilder sbLandiCommandData = new StringBuilder();
        sbLandiCommandData.append("FF920F00000000");
        return sbLandiCommandData.toString();
    }

    /**
     * vasDeactivate command
     * @return command string
     */
    static String getVasDeactivateCommand() {
        StringBuilder sbLandiCommandData = new StringBuilder();
        sbLandiCommandData.append("FF920200000000");
        return sbLandiCommandData.toString();
    }

    /**
     * initVAS command
     * @return command string
     */
    static String getVasInitCommand() {
        StringBuilder sbLandiCommandData = new StringBuilder();
        sbLandiCommandData.append("FF920000000000");
        return sbLandiCommandData.toString();
    }

    /**
     * Get Display Charset Command
     *
     * @param charset
     * @return charset byte, "00" for unknown charsets
     */
    public static String getDisplayTextCharsetCommand(DisplayTextCharset charset) {
        // "00" is both the EMVL1 value and the fallback for any charset without a case. The custom
        // menu and write text commands reuse this byte as a charset prefix inside their payloads.
        String res = "00";
        switch (charset) {
            case EMVL1:
                res = "00";
                break;
            case EMVL2:
                res = "01";
                break;
            case EMVL9:
                res = "09";
                break;

        }

        return res;
    }

    /**
     * FF850005 - Retrieve KSN
     *
     * @param queryKcvParameters - 1 byte, key location index; 0 is used when null or negative
     * @return command string
     */

    public static String getRetrieveKSNCommand(Integer queryKcvParameters) {
        StringBuilder sbCommandData = new StringBuilder();
        sbCommandData.append("FF850005");

        // The declared length of 8 bytes matches the payload that follows. That payload is three
        // zero bytes with the key index byte (4 bytes), then four more zero bytes.
        sbCommandData.append("0008");
        // Null and negative indexes both become 0. For example, index 2 makes the first half of
        // the payload "00000002".
        sbCommandData.append(String.format("000000%02X", (queryKcvParameters != null && queryKcvParameters >= 0 ? queryKcvParameters : 0)));
        sbCommandData.append("00000000");
        sbCommandData.append("00");

        return sbCommandData.toString();
    }

    /**
     * FF840B01 - Select E2E key
     *
     * @param keyMapToUse - 1 byte, key location index; 0 is used when null
     * @return command string
     */
    public static String getSelectE2ECommand(Integer keyMapToUse) {
        StringBuilder sbCommandData = new StringBuilder();
        sbCommandData.append("FF840B0101");
        // A null key map becomes index 0. Only a non-null value is formatted, and it is padded to
        // two digits.
        sbCommandData.append(String.format("%02X", (keyMapToUse != null ? keyMapToUse : 0)));
        sbCommandData.append("00");
        return sbCommandData.toString();
    }

    /**
     * FF88000000 - Battery Status
     *
     * @return command string
     */
    public static String getBatteryStatusCommand() {
        // The commands from here to Enable Firmware Update take no arguments and return fixed
        // strings. Changing one only affects that single request.
        return "FF88000000";
    }

    /**
     * FF88000100 - Battery Level with Charging Status
     *
     * @return command string
     */
    public static String getBatteryLevelWithChargingStatusCommand() {
        return "FF88000100";
    }

    /**
     * FF88010000 - Device Statistics
     *
     * @return command string
     */
    public static String getDeviceStatisticsCommand() {
        return "FF88010000";
    }

    /**
     * FF8808000000 - Start Log Record
     *
     * @return command string
     */
    public static String getStartLogRecordCommand() {
        return "FF8808000000";
    }

    /**
     * FF8808010000 - Stop Log Record
     *
     * @return command string
     */
    public static String getStopLogRecordCommand() {
        return "FF8808010000";
    }

    /**
     * FF8808020000 - Retrieve Log
     *
     * @return command string
     */
    public static String getRetrieveLogCommand() {
        return "FF8808020000";
    }

    /**
     * FF8808030000 - Delete Log
     *
     * @return command string
     */
    public static String getDeleteLogCommand() {
        return "FF8808030000";
    }

    /**
     * FF8808040000 - Reset Log
     *
     * @return command string
     */
    public static String getResetLogCommand() {
        return "FF8808040000";
    }

    /**
     * FF8808050000 - Stop Log Record via USB
     *
     * @return command string
     */
    public static String getStopLogRecordViaUSBCommand() {
        return "FF8808050000";
    }

    /**
     * FF8808060000 - Start Log Record via USB
     *
     * @return command string
     */
    public static String getStartLogRecordViaUSBCommand() {
        return "FF8808060000";
    }

    /**
     * FF89000000 - Enable RKI Mode
     *
     * @return command string
     */
    public static String getEnableRkiModeCommand() {
        return "FF89000000";
    }

    /**
     * FF89020000 - Enable Firmware Update
     *
     * @return command string
     */
    public static String getEnableFirmwareUpdateCommand() {
        return "FF89020000";
    }

    /**
     * FF8809 - Get Firmware Version
     *
     * @param type - 3 - Overall version; 4 - Static Software; 5 - Dynamic Configuration
     * @return command string
     */
    public static String getGetFirmwareVersionCommand(FirmwareComponentType type) {
        StringBuilder sbCommandData = new StringBuilder();
        sbCommandData.append("FF8809");
        // The get variant uses codes 03 to 05, while the set variant below uses 00 to 02 for the
        // same component types. Keep the two switches aligned if a type is added. A type with no
        // case adds no code byte.
        switch (type) {
            case Overall:
                sbCommandData.append("03");
                break;
            case StaticSoftware:
                sbCommandData.append("04");
                break;
            case DynamicConfiguration:
                sbCommandData.append("05");
                break;
        }
        sbCommandData.append("00");

        return sbCommandData.toString();
    }

    /**
     * FF8809 - Set Firmware Version
     *
     * @param type - 0 - Overall version; 1 - Static Software; 2 - Dynamic Configuration
     * @param version - version text, padded with spaces to 10 characters when shorter
     * @return command string
     */
    public static String getSetFirmwareVersionCommand(FirmwareComponentType type, String version) {
        StringBuilder sbCommandData = new StringBuilder();
        sbCommandData.append("FF8809");
        switch (type) {
            case Overall:
                sbCommandData.append("00");
                break;
            case StaticSoftware:
                sbCommandData.append("01");
                break;
            case DynamicConfiguration:
                sbCommandData.append("02");
                break;
        }
        // The hex form of the version is computed before the length check, but the check uses the
        // character count of the original text.
        String hexVersion = HexUtils.convertASCII2HexaDecimal(version);
        // Shorter versions are padded to exactly 10 bytes. For example, "1.2" gives length byte
        // 0A, then its 3 converted bytes, then 7 "20" bytes. Versions of 10 characters or more are
        // sent unpadded, with their own length byte.
        if (version.length() < 10) {
            sbCommandData.append("0A");
            sbCommandData.append(hexVersion);
            String hexSpace = "20";
            int lenghtAppend = (10 - (version.length()));
            for (int i = 0; i < lenghtAppend; i++) {
                sbCommandData.append(hexSpace);
            }
        } else {
            sbCommandData.append(String.format("%02X", hexVersion.length() / 2));
            sbCommandData.append(hexVersion);
        }
        sbCommandData.append("00");
        return sbCommandData.toString();
    }

    /**
     * FF88050000 - Read Certificate Files Version
     *
     * @return command string
     */
    public static String getReadCertificateFilesVersionCommand() {
        return "FF88050000";
    }

    /**
     * FF870000000330303000 - Read Key Mapping Info
     *
     * @return command string
     */
    public static String getReadKeyMappingInfoCommand() {
        return "FF870000000330303000";
    }

    /**
     * FF8701 - Load Session Key
     *
     * @param keyLength - 0 sends no check value, 1 sends the check value
     * @param additionalData - trailing field, "00000000" when empty
     * @return command string
     */
    public static String getLoadSessionKeyCommand(int keyLength, String sessionKeyLocator, String masterKeyLocator,
                                                  String encryptedKey, String checkValue, String additionalData) {
        StringBuilder sbCommandData = new StringBuilder();
        sbCommandData.append("FF8701");
        // An empty or null additionalData becomes four zero bytes, so the field is never left out
        // of the frame.
        if (TextUtils.isEmpty(additionalData)) {
            additionalData = "00000000";
        }
        String sKeyData;
        // keyLength chooses whether the check value is included. Value 0 leaves it out and value 1
        // places it between the encrypted key and additionalData. In both layouts each locator is
        // followed by four zero bytes.
        if (keyLength == 0) {
            sKeyData = String.format("%s00000000%s00000000%s%s", sessionKeyLocator, masterKeyLocator, encryptedKey, additionalData);
        } else if (keyLength == 1) {
            sKeyData = String.format("%s00000000%s00000000%s%s%s", sessionKeyLocator, masterKeyLocator, encryptedKey, checkValue, additionalData);
        } else {
            sKeyData = null;
        }
        // The frame is the keyLength byte, a two-byte length of the key data, the data and the
        // trailer. For key data of 40 hex digits, the length field is "0014".
        sbCommandData.append(String.format("%02X%04X%s00", keyLength, (sKeyData.length() / 2), sKeyData));
        return sbCommandData.toString();
    }

    /**
     * FF88070001 - Enable/disable EMV Prompting Beep
     *
     * @return command string
     */
    public static String getConfigureBeepCommand(Boolean disableReadMagneticCardBeep,
                                                 Boolean disableRemoveCardBeep, Boolean disableEMVStartTransactionBeep) {
        StringBuilder sbCommandData = new StringBuilder();
        sbCommandData.append("FF88070001");
        // Only bits 3, 2 and 1 are used, and bit 0 always stays 0. All three beeps disabled gives
        // 8 | 4 | 2 = 14, sent as "0E".
        int cardBeepsBits = 0x0;
        if (disableReadMagneticCardBeep) {
            cardBeepsBits |= 8;
        }
        if (disableRemoveCardBeep) {
            cardBeepsBits |= 4;
        }
        if (disableEMVStartTransactionBeep) {
            cardBeepsBits |= 2;
        }

        sbCommandData.append(String.format("%02X", cardBeepsBits));
        sbCommandData.append("00");

        return sbCommandData.toString();
    }

    /**
     * FF88090600 / FF88090700 - Static Software / Dynamic Configuration Checksum
     *
     * @return command string
     */
    public static String getFirmwareChecksumCommand(FirmwareChecksumType firmwareCheckSum) {
        // Any value other than StaticSoftware, including null, gives the second command, because
        // the comparison uses == and does not dereference the argument.
        if (firmwareCheckSum == FirmwareChecksumType.StaticSoftware) {
            return "FF88090600";
        } else {
            return "FF88090700";
        }
    }

    /**
     * FF880401 - Set Auto Shutdown Mode Time
     *
     * @param timer Shutdown Mode timer; sent in 2 bytes when above 255, else in 1 byte
     * @return command string
     */
    public static String getShutDownModeTimeCommand(int timer) {
        // The width follows the value: 300 gives "FF88040102012C00", while 60 gives
        // "FF880401013C00". The byte before the timer changes from 01 to 02 to match the width.
        if (timer > 255)
            return String.format("FF88040102%04X00", timer);
        return String.format("FF88040101%02X00", timer);
    }

    /**
     * FF880400 - Set Auto Energy Saver Mode Time
     *
     * @param timer Energy Saver Mode timer; sent in 2 bytes when above 255, else in 1 byte
     * @return command string
     */
    public static String getEnergySaverModeTimeCommand(int timer) {
        // The same width rule applies as for shutdown time. 256 and above use two bytes, so 256 is
        // sent as "0100" with the preceding byte 02.
        if (timer > 255)
            return String.format("FF88040002%04X00", timer);
        return String.format("FF88040001%02X00", timer);
    }

    /**
     * FF84000000 - Encrypted Data Status
     *
     * @return command string
     */
    public static String getEncryptedDataStatusCommand() {
        return "FF84000000";
    }

    /**
     * FF84010000 - Collect Keyed Card Data
     *
     * @return command string
     */
    public static String getCollectKeyedCardDataCommand() {
        return "FF84010000";
    }

    /**
     * F600 - Boot
     *
     * @return command string
     */
    public static String getBootCommand() {
        // This is a fixed frame with a different layout from the FF-prefixed commands. Send it
        // unchanged.
        return "F6000A8044DD5AA500FF0000001903";
    }

    /**
     * FF00000000
     *
     * @return command string
     */
    public static String getResetReaderCommand() {
        return "FF00000000";
    }

    /**
     * FF00010000
     *
     * @return command string
     */
    public static String getReadVersionCommand() {
        return "FF00010000";
    }

    /**
     * FF00010100
     *
     * @return command string
     */
    public static String getReadVersionCommandExt() {
        return "FF00010100";
    }

    /**
     * FF00020000
     *
     * @return command string
     */
    public static String getReadCapabilitiesCommand() {
        return "FF00020000";
    }

    /**
     * FF01000000
     *
     * @return command string
     */
    public static String getCardInsertionStatusCommand() {
        return "FF01000000";
    }

    /**
     * FF01000200
     *
     * @return command string
     */
    public static String getCardPresenceInRFFieldStatusCommand() {
        return "FF01000200";
    }

    /**
     * FF0102 - Wait for card removal
     *
     * @param delay - 0 is sent as 0xFFFF, negative values give null
     * @return command string
     */
    public static String getWaitForCardRemovalCommand(int delay) {
        // A positive delay is sent as two bytes, so 10 becomes "000A". Values above 65535 produce
        // more than four digits because "%04X" only pads.
        if (delay > 0)
            return String.format("FF01020002%04X00", delay);
        // Zero is replaced by the largest two-byte value, FFFF. A negative delay returns null, and
        // callers must handle that before sending.
        if (delay == 0)
            return String.format("FF01020002%04X00", 0xFFFF);
        return null;
    }

    /**
     * FF0302
     *
     * @return command string
     */
    public static String getReadMagStripeCommand() {
        // This is a fixed frame with its parameters already filled in, so no caller values reach
        // it.
        return "FF03020003FFFF0000";
    }

    /**
     * FF0A000000 - Generate Beep
     *
     * @return command string
     */
    public static String getGenerateBeepCommand() {
        return "FF0A000000";
    }

    /**
     * FF09 - Capture key press
     *
     * @param timeout - capped at 0xFFFF, negative values give null
     * @return command string
     */
    public static String getCaptureKeyPressCommandWithTimeout(Integer timeout) {
        // The header is appended before the timeout check. When the timeout is negative the
        // builder is discarded and null is returned. A null timeout throws on unboxing.
        StringBuilder sbCommandData = new StringBuilder();
        sbCommandData.append("FF09000002");
        if (timeout < 0)
            return null;
        // Large timeouts are capped to fit the two-byte field. For example, 70000 is sent as
        // "FFFF" and 1500 as "05DC".
        sbCommandData.append(String.format("%04X", timeout > 65535 ? 65535 : timeout));
        sbCommandData.append("00");
        return sbCommandData.toString();
    }

    /**
     * FF080008 - Language with PIN bypass option
     *
     * @param langugeCode
     * @param languageCode
     * @param cardHolderName
     * @param pinEntryType
     * @param pinEntryData - sent with a one byte length when not empty
     * @param isLedDisplay
     * @param pinPromptDisplayTime
     * @param pinByPassOption
     * @return command string
     */
    static String getPinByPassLanguageCommand(LanguageCode langugeCode, String languageCode, String cardHolderName, String pinEntryType, String pinEntryData, Boolean isLedDisplay, Integer pinPromptDisplayTime, KeyPadControl.PinByPassOption pinByPassOption) {
        // The bypass option is mapped first through the one-argument getPinByPassCommand overload,
        // which gives one of the bytes 30 to 33 to embed in the payload.
        String sPinByPass = getPinByPassCommand(pinByPassOption);

        StringBuilder sbCommandData = new StringBuilder();
        sbCommandData.append("FF080008");

        String sPayloadParam1 = null;
        if (!TextUtils.isEmpty(pinEntryData)) {
            // languageCode, cardHolderName and pinEntryType are inserted unchanged, so they must
            // already be hex. The runs of zeros are fixed filler at set positions. Only the
            // language enum is converted here, through getISO689CodeInHex.
            sPayloadParam1 = String.format("%s%s%s000000%s0000000000000000000000000000%s%02X%04X%02X%s", langugeCode.getISO689CodeInHex(), languageCode, cardHolderName, sPinByPass, pinEntryType, isLedDisplay ? 1 : 0, pinPromptDisplayTime, (pinEntryData.length() / 2), pinEntryData);
        } else {
            // With no PIN entry data, the payload ends in four zero digits where the one-byte data
            // length and the data would otherwise be.
            sPayloadParam1 = String.format("%s%s%s000000%s0000000000000000000000000000%s%02X%04X0000", langugeCode.getISO689CodeInHex(), languageCode, cardHolderName, sPinByPass, pinEntryType, isLedDisplay ? 1 : 0, pinPromptDisplayTime);
        }
        // The outer length is a single byte counting the whole payload. A payload of 60 hex digits
        // gives "1E".
        sbCommandData.append(String.format("%02X%s00", (sPayloadParam1.length() / 2), sPayloadParam1));

        return sbCommandData.toString();
    }

    /**
     * FF080009 - Language
     *
     * @param langugeCode
     * @param languageCode
     * @param cardHolderName
     * @param pinEntryType
     * @param isLedDisplay
     * @param pinPromptDisplayTime
     * @return command string
     */
    static String getLanguageCommand(LanguageCode langugeCode, String languageCode, String cardHolderName, String pinEntryType, Boolean isLedDisplay, Integer pinPromptDisplayTime) {
        // Same layout as the bypass variant, but with zero filler in place of the bypass byte and
        // no trailing data field. The length byte is again the payload hex length divided by two.
        String sPayloadParam1 = String.format("%s%s%s000000000000000000000000000000000000%s%02X%04X", langugeCode.getISO689CodeInHex(), languageCode, cardHolderName, pinEntryType, isLedDisplay ? 1 : 0, pinPromptDisplayTime);
        return String.format("FF080009%02X%s00", (sPayloadParam1.length() / 2), sPayloadParam1);

    }

    /**
     * FF080008 - PIN bypass
     *
     * @param langugeCode
     * @param languageCode
     * @param cardHolderName
     * @param pinEntryType - sent with a two byte length at the end when not empty
     * @param isLedDisplay
     * @param pinPromptDisplayTime
     * @param pinByPassOption
     * @param pinEntryData - sent after the PIN bypass byte
     * @return command string
     */
    static String getPinByPassCommand(LanguageCode langugeCode, String languageCode, String cardHolderName, String pinEntryType, Boolean isLedDisplay, Integer pinPromptDisplayTime, KeyPadControl.PinByPassOption pinByPassOption, String pinEntryData) {
        // This call takes a single argument, so Java resolves it to the one-argument overload
        // below and not to this method.
        String sPinByPass = getPinByPassCommand(pinByPassOption);

        StringBuilder sbCommandData = new StringBuilder();
        sbCommandData.append("FF080008");

        String sPayloadParam1 = null;
        if (!TextUtils.isEmpty(pinEntryType)) {
            // Here the field order differs from getPinByPassLanguageCommand. pinEntryData follows
            // the bypass byte directly, and pinEntryType comes last with a two-byte length, for
            // example "0003" for 3 bytes.
            sPayloadParam1 = String.format("%s%s%s000000%s%s%02X%04X%04X%s", langugeCode.getISO689CodeInHex(), languageCode, cardHolderName, sPinByPass, pinEntryData, isLedDisplay ? 1 : 0, pinPromptDisplayTime, (pinEntryType.length() / 2), pinEntryType);
        } else {
            // With an empty pinEntryType, its two-byte length is sent as "0000" and no data
            // follows.
            sPayloadParam1 = String.format("%s%s%s000000%s%s%02X%04X0000", langugeCode.getISO689CodeInHex(), languageCode, cardHolderName, sPinByPass, pinEntryData, isLedDisplay ? 1 : 0, pinPromptDisplayTime);
        }
        sbCommandData.append(String.format("%02X%s00", (sPayloadParam1.length() / 2), sPayloadParam1));

        return sbCommandData.toString();
    }

    public static String getPinByPassCommand(KeyPadControl.PinByPassOption pinByPassOption) {
        String sPinByPassCommand;

        // NotSupported and any option without a case both give "30". A null option throws when the
        // switch reads it.
        switch (pinByPassOption) {
            case PinByPassOptionNotAllowed:
                sPinByPassCommand = "31";
                break;
            case PinByPassOptionAllowedRedKey:
                sPinByPassCommand = "33";
                break;
            case PinByPassOptionAllowedEnterKey:
                sPinByPassCommand = "32";
                break;
            case PinByPassOptionNotSupported:
            default:
                sPinByPassCommand = "30";
                break;
        }

        return sPinByPassCommand;
    }

    /**
     * FF0D0100 - Custom Menu Selection
     *
     * @param menuTitle
     * @param menuItems
     * @param charset
     * @return command string
     */
    public static String getCustomMenuSelectionCommand(String menuTitle, List<String> menuItems, DisplayTextCharset charset) {
        StringBuilder sbCommandData = new StringBuilder();
        sbCommandData.append("FF0D0100");

        // The title and items are appended unchanged and measured in halves, so they must already
        // be hex-encoded text. Each entry is the charset byte, a one-byte length, and the text.
        StringBuilder sbMenuData = new StringBuilder();
        sbMenuData.append(getDisplayTextCharsetCommand(charset));
        sbMenuData.append(String.format("%02X", (menuTitle.length() / 2)));
        sbMenuData.append(menuTitle);
        // The item count is one byte, so lists longer than 255 items do not fit this field.
        sbMenuData.append(String.format("%02X", (menuItems.size())));
        for (String menuItem : menuItems) {
            sbMenuData.append(getDisplayTextCharsetCommand(charset));
            sbMenuData.append(String.format("%02X", (menuItem.length() / 2)));
            sbMenuData.append(menuItem);
        }

        // Example: a 2-byte title and two 2-byte items give 1 + 1 + 2 + 1 + 2 × (1 + 1 + 2) = 13
        // bytes, sent as "0D".
        int iLandiCommandDataLength = (sbMenuData.toString().length() / 2);

        // The length field switches from one byte to two above 255. For example, 300 bytes are
        // written as "012C". The receiver must tell the two forms apart.
        if (iLandiCommandDataLength > 255) {
            sbCommandData.append(String.format("%04X", iLandiCommandDataLength));
        } else {
            sbCommandData.append(String.format("%02X", iLandiCommandDataLength));
        }

        sbCommandData.append(sbMenuData);
        sbCommandData.append("00");

        return sbCommandData.toString();
    }

    /**
     * FF8802 - Enable / disable contactless
     *
     * @param enable
     * @return command string
     */
    public static String getEnableContactlessCommand(boolean enable) {
        StringBuilder sbCommandData = new StringBuilder();
        sbCommandData.append("FF8802");
        if (enable) {
            sbCommandData.append("01");
        } else {
            sbCommandData.append("00");
        }
        sbCommandData.append("00");
        return sbCommandData.toString();
    }

    /**
     * FF0500 - Write Text
     *
     * @param lineNumber
     * @param characterNumber
     * @param textStyle
     * @param token
     * @return command string
     */
    public static String getWriteTextCommand(Integer lineNumber, Integer characterNumber, DisplayTextCharset textStyle, String token) {
        StringBuilder sbCommandData = new StringBuilder();
        sbCommandData.append("FF0500");

        // The charset byte comes before the length, and the length does not count it.
        sbCommandData.append(getDisplayTextCharsetCommand(textStyle));
        // The length is 2 plus the token length, and the 2 covers the column and line bytes that
        // follow. A token of 5 bytes gives "07".
        sbCommandData.append(String.format("%02X", (2 + (token.length() / 2))));
        // The column (characterNumber) is written before the line number, which is the reverse of
        // the parameter order.
        sbCommandData.append(String.format("%02X%02X", characterNumber, lineNumber));
        sbCommandData.append(token);

        sbCommandData.append("00");
        return sbCommandData.toString();
    }

    /**
     * FF880300 - Keypad collect (zip code / tip amount)
     *
     * @return command string, null for other commands or a negative timeout
     */
    public static String getKeypadCollectCommand(Command command, int timeout) {
        StringBuilder sbCommandData = new StringBuilder();
        sbCommandData.append("FF880300");
        String sPrompt;
        // Only the two collect commands have prompts. Any other command returns null before the
        // timeout is read.
        switch (command) {
            case CollectZipCode:
                sPrompt = HexUtils.convertASCII2HexaDecimal("ENTER_INFO_ZIPCODE");
                break;
            case CollectTipAmount:
                sPrompt = HexUtils.convertASCII2HexaDecimal("ENTER_TIP_AMOUNT");
                break;
            default:
                return null;
        }

        if (timeout < 0)
            return null;
        // The timeout is given in seconds and sent in thousandths. A value of 30 becomes 30000, or
        // "7530".
        timeout *= 1000;

        // The hex timeout has no fixed width. An odd digit count gets a leading zero, so 1 second
        // (1000 = 3E8) is sent as "03E8".
        String sTimeout = String.format("%X", timeout);
        if (sTimeout.length() % 2 != 0)
            sTimeout = "0" + sTimeout;

        // The length byte counts the timeout bytes and the prompt bytes together, since there is
        // no separate length for each part.
        int lengthOfData = (sTimeout.length() / 2) + (sPrompt.length() / 2);

        sbCommandData.append(String.format("%02X", lengthOfData));
        sbCommandData.append(sTimeout);
        sbCommandData.append(sPrompt);
        sbCommandData.append("00");

        return sbCommandData.toString();


    }

    /**
     * FF8100 - 02/03 - Submit Application Identifier(s)List
     *
     * @param transactionDataList List of Application Identifiers
     * @return command string
     */
    public static String getSubmitAIDListCommand(Command cmd, List<ApplicationIdentifier> transactionDataList) {
        StringBuilder sbCommandData = new StringBuilder();
        StringBuilder sbLandiCommandData = new StringBuilder();
        sbCommandData.append("FF8100");
        // The byte after FF8100 picks the list type. Contactless lists use 02 and TLV lists use
        // 03, and every other command falls back to 00.
        if (cmd == Command.SubmitContactlessAIDsList) {
            sbCommandData.append("02");
        } else if (cmd == Command.SubmitAIDsWithTLVDataList) {
            sbCommandData.append("03");
        } else
            sbCommandData.append("00");

        // The count byte is part of the counted data. Two AIDs of 10 bytes each give 1 + 20 = 21
        // bytes, sent as "0015".
        sbLandiCommandData.append(String.format("%02X", (transactionDataList.size())));

        for (ApplicationIdentifier aid : transactionDataList) {
            // Each AID gives its own encoding through getFormattedString, which is added without
            // separators. The reader has to split entries using lengths inside that encoding.
            sbLandiCommandData.append(aid.getFormattedString());
        }

        sbCommandData.append(String.format("%04X", (sbLandiCommandData.length() / 2)));
        sbCommandData.append(sbLandiCommandData);
        sbCommandData.append("00");
        return sbCommandData.toString();
    }

    /**
     * FF8101 - Clear Application Identfiers(s) List
     *
     * @return command string
     */
    public static String getClearAIDsListCommand() {
        StringBuilder sbCommandData = new StringBuilder();
        sbCommandData.append("FF810100");
        sbCommandData.append("000000");
        return sbCommandData.toString();
    }

    /**
     * FF8102 - Submit Public Key(s) List
     *
     * @return command string
     */
    public static String getSubmitPublicKeyListCommand(PublicKey emvKey) {
        StringBuilder sbCommandData = new StringBuilder();
        sbCommandData.append("FF8102");
        sbCommandData.append("00");
        // The key's own formatted string is the whole payload, and its byte count fills the
        // two-byte length field.
        String data = emvKey.getFormattedString();
        sbCommandData.append(String.format("%04X", (data.length() / 2)));
        sbCommandData.append(data);
        sbCommandData.append("00");

        return sbCommandData.toString();
    }

    /**
     * FF8103 - Send Revoked Public Key(s) List
     *
     * @return command string
     */
    public static String getRevokePublicKeyCommand(PublicKey emvKey) {
        StringBuilder sbCommandData = new StringBuilder();
        sbCommandData.append("FF8103");
        sbCommandData.append("00");
        // The RID and key index are joined as hex. A 5-byte RID and a 1-byte index give length
        // "0006".
        String data = emvKey.getRID() + emvKey.getCAPublicKeyIndex();
        sbCommandData.append(String.format("%04X", (data.length() / 2)));
        sbCommandData.append(data);
        sbCommandData.append("00");
        return sbCommandData.toString();
    }

    /**
     * FF8104 - Clear Public Key(s) List
     *
     * @return command string
     */

    public static String getClearPubliKeysCommand() {
        StringBuilder sbCommandData = new StringBuilder();
        sbCommandData.append("FF810400");
        sbCommandData.append("000000");
        return sbCommandData.toString();
    }

    /**
     * FF8105 - Set Application Selection Flag
     *
     * @param flag
     * @return command string
     */

    public static String getApplicationSelectionFlagCommand(ApplicationSelectionOption flag) {
        StringBuilder sbCommandData = new StringBuilder();
        sbCommandData.append("FF8105");
        // External maps to 00 and PinPad to 01. Other values add no flag byte, and a null flag
        // throws in the switch.
        switch (flag) {
            case External:
                sbCommandData.append("00");
                break;
            case PinPad:
                sbCommandData.append("01");
                break;
        }
        sbCommandData.append("0000");

        sbCommandData.append("00");
        return sbCommandData.toString();
    }

    /**
     * FF8106 - Set User Interface Options
     *
     * @return command string
     */
    public static String getSetUserInterfaceOptionsCommand() {
        StringBuilder sbCommandData = new StringBuilder();
        sbCommandData.append("FF8106");
        sbCommandData.append("00");
        // The options are a fixed block, and no caller input changes them.
        sbCommandData.append("00063A980000000100");
        return sbCommandData.toString();
    }

    /**
     * FF8107 - Configure Data Object List
     *
     * @param dolList
     * @return command string, null for an unsupported target command
     */
    public static String getConfigureDOLListCommand(Command targetCommand, List<Parameter> dolList) {
        StringBuilder sbLandiCommandData = new StringBuilder();
        StringBuilder sbLandiTagCommandData = new StringBuilder();

        sbLandiCommandData.append("FF8107");

        // The tag list is built before the target is checked. For an unsupported target that work
        // is discarded and null is returned.
        for (Parameter param : dolList) {
            sbLandiTagCommandData.append(param.getTagString());
            int iTagLength = param.getMaxLength();
            // Each tag's maximum length is one byte. Anything above 255 is sent as FF, so a max
            // length of 300 is written "FF" and 20 is written "14".
            if (iTagLength > 255) {
                sbLandiTagCommandData.append("FF");
            } else {
                sbLandiTagCommandData.append(String.format("%02X", iTagLength));
            }
        }


        switch (targetCommand) {
            case ConfigureAmountDOLData:
                sbLandiCommandData.append("00");
                break;
            case ConfigureOnlineDOLData:
                sbLandiCommandData.append("01");
                break;
            case ConfigureResponseDOLData:
                sbLandiCommandData.append("02");
                break;
            case ConfigureContactlessResponseDOLData:
                sbLandiCommandData.append("03");
                break;
            case ConfigureContactlessOnlineDOLData:
                sbLandiCommandData.append("04");
                break;
            default:
                return null;
        }

        // The two-byte length counts only the tag and length pairs. Three tags of 2 bytes each,
        // with one length byte each, give "0009".
        sbLandiCommandData.append(String.format("%04X", (sbLandiTagCommandData.length() / 2)));
        sbLandiCommandData.append(sbLandiTagCommandData);
        sbLandiCommandData.append("00");

        LogUtils.write(TAG, "getConfigureDOLListCommand::" + sbLandiCommandData.toString());
        return sbLandiCommandData.toString();
    }

    /**
     * FF8112 - Final Application Selection
     *
     * @return command string
     */
    public static String getFinalAppSelectionCommand(Map<Parameter, Object> transactionDataList) {
        // The map must hold the AID as a hex String under ApplicationIdentifier. The cast and the
        // length call use it directly.
        String sAid = (String) transactionDataList.get(Parameter.ApplicationIdentifier);
        StringBuilder sbCommandData = new StringBuilder();
        sbCommandData.append("FF811200");
        sbCommandData.append(String.format("%04X", (sAid.length() / 2)));
        sbCommandData.append(sAid);
        sbCommandData.append("00");
        return sbCommandData.toString();
    }

    /**
     * FF8117 - Resume Transaction
     *
     * @return command string
     */
    public static String getResumeTransactionCommand() {
        return "FF811700000000";
    }

    /**
     * FF841E - Request State Information
     *
     * @return command string
     */
    public static String getRequestStateInformationCommand() {
        StringBuilder sbSubCommandData = new StringBuilder();
        // The LRC is computed over the sub-command including its closing 03 byte. The leading 02
        // is inserted only afterwards, so it is not part of the checksum. Reversing these two
        // steps would change the LRC.
        sbSubCommandData.append("35352E");
        sbSubCommandData.append("03");

        String sLrc = HexUtils.calculateLrc(sbSubCommandData.toString());

        sbSubCommandData.insert(0, "02");
        sbSubCommandData.append(sLrc);
        StringBuilder sbLandiCommandData = new StringBuilder();

        sbLandiCommandData.append("FF841E00");
        // This wrapper uses a one-byte length, while the certificate and key loaders below use two
        // bytes for their longer payloads.
        sbLandiCommandData.append(String.format("%02X", (sbSubCommandData.length() / 2)));
        sbLandiCommandData.append(sbSubCommandData);
        sbLandiCommandData.append("00");

        return sbLandiCommandData.toString();
    }

    /**
     * FF840A
     *
     * @return command string
     */

    public static String getDeleteRsaOaepPublicKeyCommand(String keyName) {
        // Delete RSA Key Content command
        StringBuilder sbSubCommandData = new StringBuilder();
        sbSubCommandData.append("39302E");
        sbSubCommandData.append("36");
        // The key name is sent as converted text between the fixed sub-command bytes and the
        // closing 03, so its length is not limited by a separate field.
        sbSubCommandData.append(HexUtils.convertASCII2HexaDecimal(keyName));
        sbSubCommandData.append("03");

        // This is the same order as the state request: compute the checksum first, then add the
        // leading byte and append the LRC.
        String sLrc = HexUtils.calculateLrc(sbSubCommandData.toString());

        sbSubCommandData.insert(0, "02");
        sbSubCommandData.append(sLrc);

        StringBuilder sbLandiCommandData = new StringBuilder();

        sbLandiCommandData.append("FF840A00");
        // The one-byte length counts the whole framed sub-command, including 02, 03 and the LRC.
        // That makes it 3 bytes more than the name and sub-command bytes.
        sbLandiCommandData.append(String.format("%02X", (sbSubCommandData.toString().length() / 2)));
        sbLandiCommandData.append(sbSubCommandData.toString());
        sbLandiCommandData.append("00");

        return sbLandiCommandData.toString();
    }

    /**
     * FF840B
     *
     * @return command string
     */
    public static String getSelectRsaOaepPublicKeyCommand(String keyName) {
        // Select RSA Key command
        StringBuilder sbSubCommandData = new StringBuilder();
        sbSubCommandData.append("39302E");
        sbSubCommandData.append("37");
        // This is the same framing as the delete command, and only the sub-command byte differs.
        sbSubCommandData.append(HexUtils.convertASCII2HexaDecimal(keyName));
        sbSubCommandData.append("03");

        String sLrc = HexUtils.calculateLrc(sbSubCommandData.toString());

        sbSubCommandData.insert(0, "02");
        sbSubCommandData.append(sLrc);

        StringBuilder sbLandiCommandData = new StringBuilder();

        sbLandiCommandData.append("FF840B00");
        sbLandiCommandData.append(String.format("%02X", ((sbSubCommandData.toString().length() / 2))));
        sbLandiCommandData.append(sbSubCommandData.toString());
        sbLandiCommandData.append("00");

        return sbLandiCommandData.toString();
    }

    /**
     * The certificate data is converted from text and framed like the RSA key commands. The outer
     * length uses two bytes, since certificates can exceed 255 bytes.
     */
    public static String getLoadP2PEIssuingCertificateCommand(String certificateData) {
        StringBuilder sbSubCommandData = new StringBuilder();
        sbSubCommandData.append("39302E");
        sbSubCommandData.append("61");
        sbSubCommandData.append(HexUtils.convertASCII2HexaDecimal(certificateData));
        sbSubCommandData.append("03");

        // The checksum covers the whole converted certificate plus the closing 03, so any change
        // to the data or to the step order changes the LRC.
        String sLrc = HexUtils.calculateLrc(sbSubCommandData.toString());

        sbSubCommandData.insert(0, "02");
        sbSubCommandData.append(sLrc);

        StringBuilder sbLandiCommandData = new StringBuilder();

        sbLandiCommandData.append("FF841B00");
        sbLandiCommandData.append(String.format("%04X", (sbSubCommandData.toString().length() / 2)));
        sbLandiCommandData.append(sbSubCommandData.toString());
        sbLandiCommandData.append("00");

        return sbLandiCommandData.toString();
    }

    /**
     * This has the same layout as the issuing certificate loader, with a different sub-command
     * byte and command prefix. The hex input is converted again as text, so each of its characters
     * becomes one byte.
     */
    public static String getLoadValidationPublicKeyCertificateCommand(String VPKCInHex) {
        StringBuilder sbSubCommandData = new StringBuilder();
        sbSubCommandData.append("39302E");
        sbSubCommandData.append("62");
        sbSubCommandData.append(HexUtils.convertASCII2HexaDecimal(VPKCInHex));
        sbSubCommandData.append("03");

        String sLrc = HexUtils.calculateLrc(sbSubCommandData.toString());

        sbSubCommandData.insert(0, "02");
        sbSubCommandData.append(sLrc);

        StringBuilder sbLandiCommandData = new StringBuilder();

        sbLandiCommandData.append("FF841C00");
        sbLandiCommandData.append(String.format("%04X", (sbSubCommandData.toString().length() / 2)));
        sbLandiCommandData.append(sbSubCommandData.toString());
        sbLandiCommandData.append("00");

        return sbLandiCommandData.toString();
    }

    /**
     * This has the same layout as the two certificate loaders above, apart from the sub-command
     * byte and the command prefix.
     */
    public static String getLoadIntermediateCertificateCommand(String ICCInHex) {
        StringBuilder sbSubCommandData = new StringBuilder();
        sbSubCommandData.append("39302E");
        sbSubCommandData.append("39");
        sbSubCommandData.append(HexUtils.convertASCII2HexaDecimal(ICCInHex));
        sbSubCommandData.append("03");

        String sLrc = HexUtils.calculateLrc(sbSubCommandData.toString());

        sbSubCommandData.insert(0, "02");
        sbSubCommandData.append(sLrc);

        StringBuilder sbLandiCommandData = new StringBuilder();

        sbLandiCommandData.append("FF841A00");
        sbLandiCommandData.append(String.format("%04X", (sbSubCommandData.toString().length() / 2)));
        sbLandiCommandData.append(sbSubCommandData.toString());
        sbLandiCommandData.append("00");

        return sbLandiCommandData.toString();
    }

    /**
     * The key name and key data are each converted from text and separated by the byte 1C inside
     * one framed sub-command.
     */
    public static String getLoadRsaOaepPublicKeyCertificateCommand(String keyName, String keyData) {
        // Load RSA Key command
        StringBuilder sbSubCommandData = new StringBuilder();
        sbSubCommandData.append("39302E");
        sbSubCommandData.append("63");
        sbSubCommandData.append(HexUtils.convertASCII2HexaDecimal(keyName));
        sbSubCommandData.append("1C");
        sbSubCommandData.append(HexUtils.convertASCII2HexaDecimal(keyData));
        sbSubCommandData.append("03");

        String sLrc = HexUtils.calculateLrc(sbSubCommandData.toString());

        sbSubCommandData.insert(0, "02");
        sbSubCommandData.append(sLrc);

        StringBuilder sbLandiCommandData = new StringBuilder();

        sbLandiCommandData.append("FF841D00");
        sbLandiCommandData.append(String.format("%04X", (sbSubCommandData.toString().length() / 2)));
        sbLandiCommandData.append(sbSubCommandData.toString());
        sbLandiCommandData.append("00");

        return sbLandiCommandData.toString();
    }

    /**
     * The fixed FFFFFFFF field comes before the RID. The RID, modulus and exponent are converted
     * as text and separated by 1C, so a hex digit string is sent as its characters and not packed
     * into bytes.
     */
    public static String getUpdateRsaOaepPublicKeyDynamicallyCommand(String RIDInHex, String publicKeyModulusHex, String publicKeyExponentHex) {
        StringBuilder sbSubCommandData = new StringBuilder();
        sbSubCommandData.append("39302E");
        sbSubCommandData.append("35");
        sbSubCommandData.append("FFFFFFFF");
        sbSubCommandData.append(HexUtils.convertASCII2HexaDecimal(RIDInHex));
        sbSubCommandData.append("1C");
        sbSubCommandData.append(HexUtils.convertASCII2HexaDecimal(publicKeyModulusHex));
        sbSubCommandData.append("1C");
        sbSubCommandData.append(HexUtils.convertASCII2HexaDecimal(publicKeyExponentHex));
        sbSubCommandData.append("03");

        String sLrc = HexUtils.calculateLrc(sbSubCommandData.toString());

        sbSubCommandData.insert(0, "02");
        sbSubCommandData.append(sLrc);

        // This is measured after the 02 byte and the LRC are added, so the two-byte length covers
        // the complete inner frame.
        int iLength = sbSubCommandData.length() / 2;

        StringBuilder sbLandiCommandData = new StringBuilder();

        sbLandiCommandData.append("FF840900");
        sbLandiCommandData.append(String.format("%04X", iLength));
        sbLandiCommandData.append(sbSubCommandData.toString());
        sbLandiCommandData.append("00");

        return sbLandiCommandData.toString();
    }

    /**
     * Builds the start, data and complete EMV transaction frames. The command comes from the map,
     * and ValidParameters.getList gives the tag set allowed for it. Other commands return null.
     */
    public static String getTransactionCommand(DeviceType type, Map<Parameter, Object> transactionDataList) {
        StringBuilder sbCommandData = new StringBuilder();
        StringBuilder sbLandiCommandData = new StringBuilder();
        int iLandiCommandDataLength;
        Command command = (Command) transactionDataList.get(Parameter.Command);
        Set<EMVTag> params = ValidParameters.getList(command);


        // P2 defaults to 00 unless the map holds a non-null value. It is only used by the start
        // command, where it follows FF8110.
        String sP2Field = "00";
        if (transactionDataList.containsKey(Parameter.P2Field) && transactionDataList.get(Parameter.P2Field) != null) {
            sP2Field = transactionDataList.get(Parameter.P2Field).toString();
        }
        LogUtils.write(TAG, String.format("input parameters for::%s::%s", command, transactionDataList.keySet().toString()));
        switch (command) {
            case EMVStartTransaction:
                sbCommandData.append("FF8110");
                sbCommandData.append(sP2Field);
                break;
            case EMVTransactionData:
                sbCommandData.append("FF811300");
                break;
            case EMVCompleteTransaction:
                sbCommandData.append("FF811500");
                // For the one device type tested here, completing with a ResultofOnlineProcess of
                // "01" and no AuthorizationCode adds "123456" as the code. This writes into the
                // caller's map, so the added entry remains after the call.
                if (type == DeviceType.RP350x && transactionDataList.containsKey(Parameter.ResultofOnlineProcess)
                        && transactionDataList.get(Parameter.ResultofOnlineProcess).equals("01")
                        && !transactionDataList.containsKey(Parameter.AuthorizationCode)) {
                    transactionDataList.put(Parameter.AuthorizationCode, "123456");
                }
                // For the same device type, an AuthorizationResponseCode of "3130" is replaced
                // with "3030" in the caller's map before the tags are encoded.
                if (type == DeviceType.RP350x && transactionDataList.containsKey(Parameter.AuthorizationResponseCode)
                        && transactionDataList.get(Parameter.AuthorizationResponseCode).equals("3130")) {
                    transactionDataList.put(Parameter.AuthorizationResponseCode, "3030");
                }

                break;
            default:
                return null;
        }


        // Tags are written in the iteration order of the allowed set. Only parameters present in
        // the map with non-null values are added. Command and P2Field are skipped because they are
        // not tag data.
        for (EMVTag aParam : params) {
            Parameter param = aParam.getParam();
            Object value = transactionDataList.get(param);
            if (param != null && param != Parameter.Command && param != Parameter.P2Field && value != null) {
                sbLandiCommandData.append(param.getTagString());
                // The value's toString is treated as hex, so a 12-digit amount gives length "06".
                // A value of 600 digits gives 300 bytes, written with the two-byte form "012C".
                iLandiCommandDataLength = value.toString().length() / 2;
                if (iLandiCommandDataLength > 255) {
                    sbLandiCommandData.append(String.format("%04X", iLandiCommandDataLength));
                } else {
                    sbLandiCommandData.append(String.format("%02X", iLandiCommandDataLength));
                }
                sbLandiCommandData.append(value);
            }
        }

        // The total TLV length is always two bytes. If no tag matched, it becomes "0000" with no
        // data before the trailer.
        sbCommandData.append(String.format("%04X", (sbLandiCommandData.length() / 2)));
        sbCommandData.append(sbLandiCommandData);
        sbCommandData.append("00");
        LogUtils.write(TAG, "getTransactionCommand::" + command.toString() + "::" + sbCommandData.toString());
        return sbCommandData.toString();
    }

    /**
     * FF8116 - Stop Transaction
     *
     * @return command string
     */
    public static String getTransactionStopCommand(Map<Parameter, Object> transactionDataList) {
        StringBuilder sbCommandData = new StringBuilder();
        StringBuilder sbLandiCommandData = new StringBuilder();
        int iLandiCommandDataLength;
        // Like the transaction builder, this reads the command from the map and encodes the
        // allowed tags. Here P2Field is not excluded, so a P2Field value in the map is encoded if
        // its tag is in the set.
        Command command = (Command) transactionDataList.get(Parameter.Command);
        Set<EMVTag> params = ValidParameters.getList(command);

        sbCommandData.append("FF811600");

        for (EMVTag aParam : params) {
            Parameter param = aParam.getParam();
            Object value = transactionDataList.get(param);
            if (param != null && param != Parameter.Command && value != null) {
                sbLandiCommandData.append(param.getTagString());
                iLandiCommandDataLength = value.toString().length() / 2;
                // The width switch happens above 127 instead of 255. A 200-byte value is written
                // "00C8" here but "C8" in getTransactionCommand.
                if (iLandiCommandDataLength > 127) {
                    sbLandiCommandData.append(String.format("%04X", iLandiCommandDataLength));
                } else {
                    sbLandiCommandData.append(String.format("%02X", iLandiCommandDataLength));
                }
                sbLandiCommandData.append(value);
            }
        }
        // The length is written even when empty, giving "0000". In that case the frame has no data
        // before the trailer.
        sbCommandData.append(String.format("%04X", (sbLandiCommandData.length() / 2)));
        if (sbLandiCommandData.length() > 0) {
            sbCommandData.append(sbLandiCommandData);
        }
        sbCommandData.append("00");
        LogUtils.write(TAG, "getTransactionStopCommand::" + sbCommandData.toString());
        return sbCommandData.toString();
    }

}

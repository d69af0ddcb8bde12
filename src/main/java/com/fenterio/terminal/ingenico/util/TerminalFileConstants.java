/*
 * Names the K3Z files and event keys used for terminal screens, together with short numeric codes,
 * flags and separators used when building terminal data. Several file names are built from their
 * event key plus ".K3Z", so the file and event stay matched.
 */
package com.fenterio.terminal.ingenico.util;

public final class TerminalFileConstants {
    // Input K3Z file name
    public static final String INPUT_K3Z_FILE = "INPUT.K3Z";
    // Event Balance Inquiry
    public static final String BALANCE_INQUIRY_EVENT = "E_BAL_INQ";
    // Balance Inquiry file name
    public static final String BALANCE_INQUIRY_FILE = "E_BAL_INQ.K3Z";
    // APPV_SCD file name
    public static final String APPROVAL_SCRIPT_FILE = "APPV_SCD.K3Z";
    public static final String CODE_06_PRIMARY = "6";
    /**
     * CODE_07_PRIMARY, CODE_07_SECONDARY and CODE_07_TERTIARY all hold "7". A value read back
     * cannot tell them apart, so callers must rely on where a value appears rather than on its
     * text.
     */
    public static final String CODE_07_PRIMARY = "7";
    public static final String CODE_07_SECONDARY = "7";
    public static final String CODE_13 = "13";
    public static final String CODE_14 = "14";
    public static final String CODE_22 = "22";
    /**
     * The _A, _B and _C variants repeat the same digits ("1", "2", and so on), just as the 06 and
     * 03 codes do.
     */
    public static final String CODE_01_A = "1";
    public static final String CODE_02_A = "2";
    public static final String CODE_03_A = "3";
    public static final String CODE_04_A = "4";
    public static final String CODE_05_A = "5";
    public static final String CODE_06_SECONDARY = "6";
    public static final String CODE_07_TERTIARY = "7";
    public static final String SEPARATOR_COMMA = ",";
    public static final String CODE_03_B = "3";
    public static final String CODE_44 = "44";
    public static final String CODE_46 = "46";
    public static final String CODE_01_B = "1";
    public static final String CODE_02_B = "2";
    public static final String CODE_05_B = "5";
    public static final String CODE_23 = "23";
    public static final String CODE_01_C = "1";
    public static final String CODE_02_C = "2";
    /**
     * U+001C is the ASCII file separator control character, a delimiter that cannot appear in
     * ordinary printable field text.
     */
    public static final char FIELD_SEPARATOR_CHAR = '\u001C';
    public static final String CODE_03_C = "3";
    // Flag constants
    public static final String YES_FLAG = "Y";
    public static final String NO_FLAG = "N";
    public static final String LEFT_FLAG = "L";

    /**
     * Both prefixes end in a dot, so appending a code directly gives a dotted key such as "24." +
     * "1".
     */
    public static final String PREFIX_24 = "24.";
    public static final String PREFIX_35 = "35.";
    public static final String CODE_135 = "135";
    public static final String CODE_136 = "136";
    public static final String CODE_378 = "378";
    // Gratuity question event key
    private static final String GRATUITY_QUESTION_KEY = "E_GRAT_Q";
    // Files
    public static final String MESSAGE_FILE = "MSG.K3Z";
    public static final String THICK_MESSAGE_FILE = "MSGTHICK.K3Z";
    public static final String LSWIPE_FILE = "E_LSWIPE.K3Z";
    public static final String LCCOD_FILE = "E_LCCOD.K3Z";
    public static final String LSCOD_FILE = "E_LSCOD.K3Z";
    public static final String ELSWIPE_FILE = "E_ELSWIPE.K3Z";
    public static final String CLSWIPE_FILE = "E_CLSWIPE.K3Z";
    public static final String LCSCOD_FILE = "E_LCSCOD.K3Z";
    public static final String CELSWIPE_FILE = "E_CELSWIPE.K3Z";
    public static final String GENERAL_CONFIRM_FILE = "E_GEN_CNF.K3Z";
    public static final String GRATUITY_CUSTOMER_FILE = "E_GRAT_CUS.K3Z";
    /**
     * Each suffix is appended to the private base key. For example, the basic event becomes
     * "E_GRAT_Q_B", and GRATUITY_QUESTION_EVENT exposes the bare base key.
     */
    public static final String GRATUITY_QUESTION_BASIC_EVENT = GRATUITY_QUESTION_KEY + "_B";
    public static final String GRATUITY_QUESTION_OTHER_EVENT = GRATUITY_QUESTION_KEY + "_O";
    public static final String GRATUITY_QUESTION_LARGE_EVENT = GRATUITY_QUESTION_KEY + "_L";
    public static final String GRATUITY_QUESTION_ALL_EVENT = GRATUITY_QUESTION_KEY + "_A";
    public static final String GRATUITY_QUESTION_EVENT = GRATUITY_QUESTION_KEY;
    public static final String LANGUAGE_EVENT = "E_LANG";
    /**
     * Derived from LANGUAGE_EVENT, this gives "E_LANG.K3Z". Changing the event name also renames
     * the file, and the same holds for the SC, SF and SFA confirm pairs below.
     */
    public static final String LANGUAGE_FILE = LANGUAGE_EVENT + ".K3Z";
    public static final String SC_CONFIRM_EVENT = "E_SC_CNF";
    public static final String SC_CONFIRM_FILE = SC_CONFIRM_EVENT + ".K3Z";
    public static final String SF_CONFIRM_EVENT = "E_SF_CNF";
    public static final String SF_CONFIRM_FILE = SF_CONFIRM_EVENT + ".K3Z";
    public static final String SFA_CONFIRM_EVENT = "E_SFA_CNF";
    public static final String SFA_CONFIRM_FILE = SFA_CONFIRM_EVENT + ".K3Z";
    /**
     * Unlike the other events, this key has no "E_" prefix. It matches the base name of
     * INPUT_K3Z_FILE.
     */
    public static final String INPUT_EVENT = "INPUT";
}

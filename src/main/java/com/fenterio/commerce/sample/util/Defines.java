/*
 * Collects string constants for the sample app's stored settings: the names of the preference
 * files and the keys read from and written to them. Several defaults are built from an enum
 * constant's name(), so a stored value can be turned back into that enum with valueOf.
 */
package com.fenterio.commerce.sample.util;

import com.fenterio.commerce.datatype.ECLTerminalCardholderInputMode;
import com.fenterio.commerce.datatype.debit.ECLDebitNetworkChoice;

public class Defines {
    /**
     * Names passed to getSharedPreferences or used for property files; each name selects a
     * separate store, and Flavor reads the settings and connection stores.
     */
    public static final String USER_CREDENTIALS_PREFERENCES_NAME = "credentials.properties";
    public static final String CONNECTION_PREFERENCES_NAME = "connection.preferences";
    public static final String SETTINGS_PREFERENCES_NAME = "settings.preferences";
    public static final String PERSISTENT_PREFERENCES_NAME = "persistent.preferences";

    /**
     * Keys for string sets; Flavor reads ENABLED_CONNECTION_TYPES as a set of ECLConnectionType
     * names.
     */
    public static final String ENABLED_CONNECTION_TYPES = "enabledConnectionTypes";
    public static final String ENABLED_DEVICE_PROVIDERS_TYPES = "enabledDeviceProviderTypes";
    public static final String ENABLED_DEVICE_TYPES = "enabledDeviceTypes";

    /**
     * Credential keys, presumably stored under USER_CREDENTIALS_PREFERENCES_NAME.
     */
    public static final String CLIENT_ID = "clientID";
    public static final String USER_ID = "userID";
    public static final String PIN = "PIN";
    public static final String LANE_NUMBER = "laneNumber";

    public static final String MERCHANT_ID = "merchantID";
    public static final String VENDOR_ID = "vendorID";
    public static final String VENDOR_APP_NAME = "vendorAppName";
    public static final String VENDOR_APP_VERSION = "vendorAppVersion";
    public static final String SIGNATURE_OPTION = "signatureOption";
    public static final String TERMINAL_CONFIGURATION_LANGUAGE = "terminalConfigurationLanguage";
    /**
     * Literal default stored when no terminal configuration language has been chosen.
     */
    public static final String DEFAULT_TERMINAL_CONFIGURATION_LANGUAGE_VALUE = "UNSET_UNSET";

    /**
     * Card reader network settings; Flavor reads CARD_READER_INET_SECURED as a boolean that
     * defaults to false.
     */
    public static final String CARD_READER_INET_HOST = "cardReaderInetHost";
    public static final String CARD_READER_INET_PORT = "cardReaderInetPort";
    public static final String CARD_READER_INET_SECURED = "cardReaderInetSecured";
    /**
     * Boolean key that Flavor.initialize reads to decide whether to install the plain card number
     * factories.
     */
    public static final String ENABLE_PLAIN_CARD_NUMBER_EXTENSION = "enableCardNumberExtension";


    public static final String DEBIT_NETWORK_CHOICE_VISA = "debitNetworkChoiceVisa";
    /**
     * Default for each debit network choice key; it holds the text "UNSET", so
     * ECLDebitNetworkChoice.valueOf gives back the UNSET constant.
     */
    public static final String DEFAULT_DEBIT_NETWORK_CHOICE = ECLDebitNetworkChoice.UNSET.name();

    public static final String DEBIT_NETWORK_CHOICE_MASTERCARD = "debitNetworkChoiceMasterCard";

    public static final String DEBIT_NETWORK_CHOICE_DISCOVER = "debitNetworkChoiceDiscover";

    public static final String CARDHOLDER_INPUT_MODE = "cardholderInputMode";
    /**
     * Same pattern as the debit default, built from ECLTerminalCardholderInputMode.UNSET.
     */
    public static final String DEFAULT_CARDHOLDER_INPUT_MODE = ECLTerminalCardholderInputMode.UNSET.name();

    /**
     * A second set of credential keys with the Converge prefix, kept apart from the plain keys
     * above.
     */
    public static final String CONVERGE_MERCHANT_ID = "ConvergeMerchantID";
    public static final String CONVERGE_USER_ID = "ConvergeUserID";
    public static final String CONVERGE_PIN = "ConvergePIN";
    public static final String CONVERGE_VENDOR_ID = "ConvergeVendorID";
    public static final String CONVERGE_VENDOR_APP_NAME = "ConvergeVendorAppName";
    public static final String CONVERGE_VENDOR_APP_VERSION = "ConvergeVendorAppVersion";
    public static final String SERVER_TYPE = "serverType";

    /**
     * Preference file name for automation settings.
     */
    public static final String AUTOMATION_PREFERENCES_NAME = "automation.preferences";
}

/*
 * Supplies the commerce account with its credentials and server type, and reacts to the account's
 * lifecycle callbacks. Credentials and server type come from MainActivity.credentials. Terminal
 * options (language, debit networks, signature option, cardholder input mode and lane number) come
 * from MainActivity's settings preferences and are applied in accountDidInitialize. Results are
 * stored on the current MainActivity and in the TransactionSavedState singleton, and UI refreshes
 * are posted through the handler. updateActivity and updateHandler swap in a new activity and
 * handler, so later callbacks reach the current ones.
 */
package com.fenterio.commerce.sample;

import android.app.AlertDialog;

import com.fenterio.commerce.ECCSensitiveData;
import com.fenterio.commerce.ECLAccountInformation;
import com.fenterio.commerce.ECLAccountInformationRetrievalListener;
import com.fenterio.commerce.ECLAccountInterface;
import com.fenterio.commerce.ECLCardReaderDailyRebootNotificationListener;
import com.fenterio.commerce.ECLConvergeAccountListener;
import com.fenterio.commerce.ECLPersistentSettingsInterface;
import com.fenterio.commerce.ECLProxyInfo;
import com.fenterio.commerce.ECLTransactionProgress;
import com.fenterio.commerce.ECLUpdateKeysListener;
import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.common.ECLServerType;
import com.fenterio.commerce.datatype.ECLCardBrand;
import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLSignatureOption;
import com.fenterio.commerce.datatype.ECLTerminalCardholderInputMode;
import com.fenterio.commerce.datatype.debit.ECLDebitNetworkChoice;
import com.fenterio.commerce.datatype.debit.ECLDebitNetworkPreferences;
import com.fenterio.commerce.sample.util.Defines;

import nornelin.content.Context;
import nornelin.os.Handler;

import java.io.IOException;

class CommerceAccountListener implements ECLConvergeAccountListener, ECLAccountInformationRetrievalListener {

    /**
     * These fields are not final because updateActivity and updateHandler replace them; every
     * callback reads the current value when it fires.
     */
    private MainActivity activity;
    private final Context context;
    private Handler handler;

    //To keep References of the Activity and Handler even after config changes.
    CommerceAccountListener(Context aContext, MainActivity mainActivity, Handler secondaryHandler){
        context = aContext;
        activity = mainActivity;
        handler = secondaryHandler;
    }

    @Override
    public Context getApplicationContext() {
        return context;
    }

    @Override
    public ECCSensitiveData getMerchantId(ECLAccountInterface accountInterface) {
        // A missing key gives null rather than an empty value, and a stored value is wrapped in
        // ECCSensitiveData. The user ID, PIN, vendor ID, vendor app name and vendor app version
        // getters below follow the same pattern.
        if (MainActivity.credentials.contains("merchantID")) {
            return new ECCSensitiveData(MainActivity.credentials.getString("merchantID", ""));
        } else {
            return null;
        }
    }

    @Override
    public ECCSensitiveData getUserId(ECLAccountInterface accountInterface) {
        if (MainActivity.credentials.contains("userID")) {
            return new ECCSensitiveData(MainActivity.credentials.getString("userID", ""));
        } else {
            return null;
        }
    }

    @Override
    public ECCSensitiveData getPin(ECLAccountInterface eclAccountInterface) {
        if (MainActivity.credentials.contains("PIN")) {
            return new ECCSensitiveData(MainActivity.credentials.getString("PIN", ""));
        } else {
            return null;
        }
    }

    @Override
    public ECCSensitiveData getVendorId(ECLAccountInterface eclAccountInterface) {
        if (MainActivity.credentials.contains("vendorID")) {
            return new ECCSensitiveData(MainActivity.credentials.getString("vendorID", ""));
        } else {
            return null;
        }
    }

    @Override
    public ECCSensitiveData getVendorAppName(ECLAccountInterface eclAccountInterface) {
        if (MainActivity.credentials.contains("vendorAppName")) {
            return new ECCSensitiveData(MainActivity.credentials.getString("vendorAppName", ""));
        } else {
            return null;
        }
    }

    @Override
    public ECCSensitiveData getVendorAppVersion(ECLAccountInterface eclAccountInterface) {
        if (MainActivity.credentials.contains("vendorAppVersion")) {
            return new ECCSensitiveData(MainActivity.credentials.getString("vendorAppVersion", ""));
        } else {
            return null;
        }
    }

    @Override
    public ECLProxyInfo getProxyInfo() {
        // Always returns null, so no proxy information is supplied to the account.
        return null;
    }

    @Override
    public ECLPersistentSettingsInterface getPersistentSettings() {
        // Each call returns a new store that discards every save and clear and answers every
        // lookup with an empty string, so nothing persists through it.
        return new ECLPersistentSettingsInterface() {

            @Override
            public void saveSetting(String name, String value) {

            }

            @Override
            public String retrieveSettingForKey(String key) {
                return "";
            }

            @Override
            public void clearSettingForKey(String key) {

            }
        };
    }

    @Override
    public void accountDidInitialize(ECLAccountInterface account) {
        // The account goes into TransactionSavedState before the listeners and overrides below are
        // set up.
        TransactionSavedState.INSTANCE.account = account;
        account.setUpdateKeysListener(new ECLUpdateKeysListener() {
            @Override
            public void updateKeysFailed(ECCError eccError) {
                // Failures and progress steps appear in the progress view of whichever activity is
                // current when the callback fires.
                activity.displayMessageInProgressView(String.format("Update keys failed: %s", eccError.getDebugDescription()), false, true);
            }

            @Override
            public void updateKeysCompleted() {

            }

            @Override
            public void updateKeysProgress(ECLTransactionProgress eclTransactionProgress) {
                activity.displayMessageInProgressView(String.format("progress: %s", eclTransactionProgress.name()), false, true);
                // Only the EMV key update reboot step reloads the certificate files. A failure
                // there is reported in the progress view, not thrown.
                if (eclTransactionProgress == ECLTransactionProgress.EMV_KEY_UPDATE_REBOOT) {
                    try {
                        Flavor.initializeCertificateFiles();
                    } catch (IOException e) {
                        activity.displayMessageInProgressView("failed to initialize certificate files upon reconnect", false);
                    }
                }
            }
        });

        account.setCardReaderDailyRebootNotificationListener(new ECLCardReaderDailyRebootNotificationListener() {
            @Override
            public void cardReaderWillPerformDailyReboot(long millisUntilReboot) {
                // The delay is shown as whole minutes and remaining seconds. Example: 150000 ms
                // shows 2 minutes 30 seconds.
                long minutesUntilReboot = millisUntilReboot / 60000L;
                long secondsUntilReboot = (millisUntilReboot / 1000L) % 60L;

                new AlertDialog.Builder(activity)
                        .setTitle(R.string.periodic_reboot_notification)
                        .setMessage("The card reader will automatically reboot in " + minutesUntilReboot + " minutes, " + secondsUntilReboot + " seconds")
                        .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                        .show();
            }

            @Override
            public void cardReaderWillReconnect() {
                //need to re-initalize certificate files
                try {
                    // As in the key-update reboot case, an IOException is shown in the progress
                    // view instead of being propagated.
                    Flavor.initializeCertificateFiles();
                } catch (IOException e) {
                    activity.displayMessageInProgressView("failed to initialize certificate files upon reconnect", false);
                }
            }
        });

        // Called when the selected card reader has connected and initialized, so it is the reader in
        // use for card data and daily reboot. After a reconnect (a reboot) the serial comes before the
        // reader is selected again, and the reader in use stays.
        account.setCardReaderSerialNumberListener( (String serial) -> {
            if (account.getCardReaders().getSelectedDevice() != null) {
                activity._cardReaderInterface = account.getCardReaders().getSelectedDevice();
            }
            activity.displayMessageInProgressView("Card Reader serial: " + serial, false);
        });

        String selectedLanguage = MainActivity.getSettingsPrefs().getString("terminalConfigurationLanguage", "UNSET_UNSET");
        ECLLanguageInformation desiredLanguage = ECLLanguageInformation.getLanguageFromString(selectedLanguage);
        // The language override is skipped only when the parsed language equals the pair of UNSET
        // language and UNSET country.
        if (!desiredLanguage.equals(new ECLLanguageInformation(ECLLanguageCode.UNSET, ECLCountryCode.UNSET))) {
            // The account returns the language it actually applied, which differs from the request
            // when the requested language is unsupported; comparing the two picks the message.
            ECLLanguageInformation finalValue = account.overrideDefaultTerminalLanguage(desiredLanguage);
            if (finalValue.equals(desiredLanguage)) {
                activity.displayMessageInProgressView("Set terminal language to " + finalValue.valueAsString(), false, true);
            } else {
                activity.displayMessageInProgressView("Selected terminal language is not supported, fallback to " + finalValue.valueAsString(), false, true);
            }
        }

        // The preferences hold a choice only for brands whose stored setting differs from the
        // default, so an empty result leaves the account's debit routing unchanged.
        ECLDebitNetworkPreferences debitNetworkPreferences = CommerceAccountListener.buildDebitTransactionNetworkPreferences();
        //Now that we have created the preferences, they must be registered with the account instance in order to actually be used.
        if (!debitNetworkPreferences.isEmpty()) {
            account.overrideDebitNetworkPreferences(debitNetworkPreferences);
        }

        String selectedSignatureOption = MainActivity.getSettingsPrefs().getString("signatureOption", null);
        // The stored name is looked up as a signature option, and the override and its message
        // happen only when the lookup yields an option.
        ECLSignatureOption signatureOption = ECLSignatureOption.getSignatureOptionFromString(selectedSignatureOption);
        if (signatureOption != null) {
            account.overrideSignatureOption(signatureOption);
            activity.displayMessageInProgressView("Override signature option: " + selectedSignatureOption, false, true);
        }

        // Unlike the other settings here, a missing value falls back to
        // Defines.DEFAULT_CARDHOLDER_INPUT_MODE, and that value is applied only if lookupByName
        // recognizes it.
        String selectedCardholderInputMode = MainActivity.getSettingsPrefs().getString("cardholderInputMode", Defines.DEFAULT_CARDHOLDER_INPUT_MODE);
        ECLTerminalCardholderInputMode cardholderInputMode = ECLTerminalCardholderInputMode.lookupByName(selectedCardholderInputMode);
        if (cardholderInputMode != null) {
            account.setTerminalCardholderInputMode(cardholderInputMode);
            activity.displayMessageInProgressView("Cardholder Input Mode: " + cardholderInputMode.name(), false, true);
        }

        String laneNumber = MainActivity.getSettingsPrefs().getString("laneNumber", null);
        // The lane number is passed on exactly as stored; when the setting is absent, the
        // account's lane is not touched.
        if (laneNumber != null) {
            account.setTransactionLaneNumber(laneNumber);
            activity.displayMessageInProgressView("Lane Number: " + laneNumber, false, true);
        }

        // The refresh is posted through the handler last, after every setting above has been
        // applied to the account.
        handler.post(activity::initializeUI);
    }

    @Override
    public void accountDidFailToInitialize(ECLAccountInterface account, ECCError error) {

    }

    @Override
    public void accountDefaultCurrencyDidChange(ECLAccountInterface account, ECLCurrencyCode newCurrencyCode) {
        // The new currency is stored on the activity before the refresh is posted, so initializeUI
        // sees the new value.
        activity.currencyCode = newCurrencyCode;
        handler.post(activity::initializeUI);
    }

    @Override
    public ECLServerType getServerType() {
        // A missing entry defaults to DEMO, and a stored name that is not in
        // ECLServerType.getServerTypes() also yields DEMO. valueOf is called only on names in that
        // list.
        String serverType = MainActivity.credentials.getString("serverType", "DEMO");
        //Check if value exists in the other physical environments.

        if (ECLServerType.getServerTypes().contains(serverType)) {
            return ECLServerType.valueOf(serverType);
        }

        return ECLServerType.DEMO;

    }

    @Override
    public void accountInformationRetrievalDidSucceed(ECLAccountInterface account, ECLAccountInformation accountInformation) {
        // The retrieved information and the account go both to the current activity and to
        // TransactionSavedState, overwriting any earlier values.
        activity.accountInfo = accountInformation;
        TransactionSavedState.INSTANCE.accountInfo = accountInformation;
        TransactionSavedState.INSTANCE.account = account;
    }

    @Override
    public void accountInformationRetrievalDidFail(ECLAccountInterface account, ECCError eccError) {
        activity.displayErrorInProgressView("Account Info Retrieval Failed", eccError);
    }

    /**
     * Checks Visa, Mastercard and Discover in turn. A brand gets no entry when its setting is the
     * default or is not a known network choice.
     */
    private static ECLDebitNetworkPreferences buildDebitTransactionNetworkPreferences() {
        ECLDebitNetworkPreferences debitNetworkPreferences = new ECLDebitNetworkPreferences();
        loadDebitTransactionPreference(ECLCardBrand.VISA, debitNetworkPreferences);
        loadDebitTransactionPreference(ECLCardBrand.MASTERCARD, debitNetworkPreferences);
        loadDebitTransactionPreference(ECLCardBrand.DISCOVER, debitNetworkPreferences);
        return debitNetworkPreferences;
    }

    private static void loadDebitTransactionPreference(ECLCardBrand cardBrand, ECLDebitNetworkPreferences debitNetworkPreferences) {
        String preferenceKey;
        // Brands without a settings key map to null and are skipped, so only these three brands
        // can add a preference.
        switch (cardBrand) {
            case VISA:
                preferenceKey = "debitNetworkChoiceVisa";
                break;
            case MASTERCARD:
                preferenceKey = "debitNetworkChoiceMasterCard";
                break;
            case DISCOVER:
                preferenceKey = "debitNetworkChoiceDiscover";
                break;
            default:
                preferenceKey = null;
                break;
        }
        if (preferenceKey != null) {
            String debitTransactionNetworkPreference = MainActivity.getSettingsPrefs().getString(preferenceKey, Defines.DEFAULT_DEBIT_NETWORK_CHOICE);
            // Example: a stored value equal to Defines.DEFAULT_DEBIT_NETWORK_CHOICE means no
            // preference, so nothing is set. Any other value must match an ECLDebitNetworkChoice
            // name to take effect.
            if (debitTransactionNetworkPreference != null && debitTransactionNetworkPreference.compareTo(Defines.DEFAULT_DEBIT_NETWORK_CHOICE) != 0) {
                try {
                    // valueOf throws IllegalArgumentException for an unknown name, which the catch
                    // turns into no preference for this brand.
                    ECLDebitNetworkChoice networkChoice = ECLDebitNetworkChoice.valueOf(debitTransactionNetworkPreference);
                    debitNetworkPreferences.setPreference(cardBrand, networkChoice);
                } catch (IllegalArgumentException e) {
                    //Preference for debit transaction on specified card brand not available.
                }
            }
        }
    }

    /**
     * Replacing the activity redirects later callbacks, including those from the listeners
     * registered in accountDidInitialize, because they read this field when they fire.
     */
    public void updateActivity(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * Later UI refreshes, such as those from accountDidInitialize and the currency change, are
     * posted through this handler.
     */
    public void updateHandler(Handler handler){
       this.handler = handler;
    }

}

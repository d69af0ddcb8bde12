/*
 * Holds a terminal's language, country, currency, debit network, EMV capability and PIN settings,
 * built from explicit values, from another configuration or from defaults. Enum fields start as
 * UNSET, and the constructors keep that default when given null. The currency, country and input
 * mode setters also turn null into UNSET. The surcharge and service fee preferences are final:
 * only a constructor sets them, and no setter exists. Debit network choices are stored per brand
 * in three fields and reached through getDebitNetworkPreference and setDebitNetworkPreference,
 * keyed by card brand.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.commerce.datatype.ECLCardBrand;
import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.commerce.datatype.ECLPinlessDebitPreference;
import com.fenterio.commerce.datatype.ECLServiceFeePreference;
import com.fenterio.commerce.datatype.ECLSurchargePreference;
import com.fenterio.commerce.datatype.ECLTerminalCardholderInputMode;
import com.fenterio.commerce.datatype.debit.ECLDebitNetworkChoice;
import com.fenterio.commerce.datatype.debit.ECLDebitNetworkPreferences;
import com.fenterio.terminal.ingenico.PinEncryptionMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration for this terminal.
 *
 * Most fields are mutable; the surcharge and service fee preferences are fixed
 * at construction.
 *
 */
public class IngenicoTerminalConfiguration {
    /**
     * Starts at 1 while supportedLanguages starts empty; both are set together only through
     * setSupportedLanguages, which stores the count as given rather than deriving it from the list
     * size.
     */
    private int supportedLanguagesCount = 1;
    private ECLLanguageCode defaultLanguageCode = ECLLanguageCode.UNSET;
    private ECLLanguageCode currentLanguageCode = ECLLanguageCode.UNSET;
    private ECLCountryCode countryCode = ECLCountryCode.UNSET;
    private ECLCurrencyCode currencyCode = ECLCurrencyCode.UNSET;
    /**
     * Replaced wholesale by setSupportedLanguages; the copy constructor builds its own ArrayList,
     * so two configurations never share this list object.
     */
    private List<ECLLanguageCode> supportedLanguages = new ArrayList<ECLLanguageCode>();


    /**
     * One debit network choice per supported brand; only Visa, Mastercard and Discover have slots,
     * and every other brand reads as UNSET.
     */
    private ECLDebitNetworkChoice visaDebitNetworkChoice = ECLDebitNetworkChoice.UNSET;
    private ECLDebitNetworkChoice mastercardDebitNetworkChoice = ECLDebitNetworkChoice.UNSET;
    private ECLDebitNetworkChoice discoverDebitNetworkChoice = ECLDebitNetworkChoice.UNSET;
    /**
     * Null until set; the copy constructor shares this reference rather than copying the object.
     */
    private IngenicoEmvTerminalCapabilities terminalCapabilitiesBaseline = null;
    private ECLTerminalCardholderInputMode terminalCardholderInputMode = ECLTerminalCardholderInputMode.UNSET;

    /**
     * Final and possibly null: the no-argument constructor and the five-argument constructor leave
     * both preferences null, and nothing changes them later.
     */
    private final ECLSurchargePreference surchargePreference;
    private final ECLServiceFeePreference serviceFeePreference;
    /**
     * Not final, yet it has no setter; only the full constructor and the copy constructor set it.
     */
    private ECLPinlessDebitPreference pinlessDebitPreference;
    private String emvKeyDate;
    private String cardReaderDailyRebootTime;
    /**
     * Defaults to 0 until setTimeDiffMillis runs; this class stores the offset without
     * interpreting it.
     */
    private long timeDiffMillis;

    /**
     * Null until set; the copy constructor copies it by reference.
     */
    private PinEncryptionMethod pinEncryptionMethod;

    /**
     * Every other field keeps its initializer default: the enum fields stay UNSET, the language
     * count stays 1 and the two final preferences are null.
     */
    public IngenicoTerminalConfiguration()
    {
        surchargePreference = null;
        serviceFeePreference = null;
    }

    /**
     * A null language, country, currency or input mode argument leaves the matching UNSET default
     * in place. The surcharge, service fee and pinless debit preferences are stored as given, even
     * when null. Supported languages, EMV key date, reboot time, time offset, PIN encryption
     * method and capability baseline keep their defaults.
     */
    public IngenicoTerminalConfiguration(final ECLLanguageCode defaultLanguageCode,
            final ECLLanguageCode currentLanguageCode,
            final ECLCountryCode countryCode,
            final ECLCurrencyCode currencyCode,
            final ECLDebitNetworkPreferences debitNetworkPreferences,
            final ECLSurchargePreference surchargePreference,
            final ECLServiceFeePreference serviceFeePreference,
            final ECLTerminalCardholderInputMode terminalCardholderInputMode,
            final ECLPinlessDebitPreference pinlessDebitPreference)
    {
        if (defaultLanguageCode != null) {
            this.defaultLanguageCode = defaultLanguageCode;
        }
        if (currentLanguageCode != null) {
            this.currentLanguageCode = currentLanguageCode;
        }
        if (countryCode != null) {
            this.countryCode = countryCode;
        }
        if (currencyCode != null) {
            this.currencyCode = currencyCode;
        }
        // Only the three brands that have fields are read; if getPreference returns null for one
        // of them, that null is stored, because no UNSET substitution happens here.
        if(debitNetworkPreferences != null) {
            this.visaDebitNetworkChoice = debitNetworkPreferences.getPreference(ECLCardBrand.VISA);
            this.mastercardDebitNetworkChoice = debitNetworkPreferences.getPreference(ECLCardBrand.MASTERCARD);
            this.discoverDebitNetworkChoice = debitNetworkPreferences.getPreference(ECLCardBrand.DISCOVER);
        }
        this.surchargePreference = surchargePreference;
        this.serviceFeePreference = serviceFeePreference;
        if (terminalCardholderInputMode != null) {
            this.terminalCardholderInputMode = terminalCardholderInputMode;
        }
        this.pinlessDebitPreference = pinlessDebitPreference;
    }

    /**
     * Copies every field from the source, and a null source gives the same state as the
     * no-argument constructor. The private debit choices and the other fields without getters are
     * read directly, which works because both objects are the same class.
     */
    public IngenicoTerminalConfiguration(final IngenicoTerminalConfiguration copyFrom) {
        if (copyFrom != null) {
            this.defaultLanguageCode = copyFrom.getDefaultLanguageCode();
            this.currentLanguageCode = copyFrom.getCurrentLanguageCode();
            this.countryCode = copyFrom.getCountryCode();
            this.currencyCode = copyFrom.getCurrencyCode();
            this.supportedLanguagesCount = copyFrom.getSupportedLanguagesCount();
            // A fresh ArrayList, so later adds or removes on either configuration's list don't
            // affect the other; the language elements themselves are shared.
            this.supportedLanguages = new ArrayList<ECLLanguageCode>(copyFrom.getSupportedLanguages());
            this.visaDebitNetworkChoice = copyFrom.visaDebitNetworkChoice;
            this.mastercardDebitNetworkChoice = copyFrom.mastercardDebitNetworkChoice;
            this.discoverDebitNetworkChoice = copyFrom.discoverDebitNetworkChoice;
            this.emvKeyDate = copyFrom.emvKeyDate;
            this.cardReaderDailyRebootTime = copyFrom.cardReaderDailyRebootTime;
            this.timeDiffMillis = copyFrom.timeDiffMillis;
            this.pinEncryptionMethod = copyFrom.pinEncryptionMethod;
            this.terminalCapabilitiesBaseline = copyFrom.getTerminalCapabilitiesBaseline();
            this.terminalCardholderInputMode = copyFrom.getTerminalCardholderInputMode();
            this.pinlessDebitPreference = copyFrom.pinlessDebitPreference;
        }
        // Assigned outside the null check because Java requires final fields to be set on every
        // constructor path, including the one where copyFrom is null.
        this.surchargePreference = (copyFrom == null) ? null : copyFrom.surchargePreference;
        this.serviceFeePreference = (copyFrom == null) ? null : copyFrom.serviceFeePreference;
    }

    /**
     * Delegates to the full constructor with a null surcharge, service fee, input mode and pinless
     * debit preference; the null input mode leaves it UNSET, while the other three stay null.
     */
    public IngenicoTerminalConfiguration(final ECLLanguageCode defaultLanguageCode,
                                         final ECLLanguageCode currentLanguageCode,
                                         final ECLCountryCode countryCode,
                                         final ECLCurrencyCode currencyCode,
            final ECLDebitNetworkPreferences debitNetworkPreferences)
    {
        this(defaultLanguageCode, currentLanguageCode, countryCode, currencyCode, debitNetworkPreferences, null,
                null, null, null);
    }

    public ECLLanguageCode getDefaultLanguageCode() {
        return defaultLanguageCode;
    }

    public ECLLanguageCode getCurrentLanguageCode() {
        return currentLanguageCode;
    }

    public ECLCountryCode getCountryCode() {
        return countryCode;
    }

    public ECLCurrencyCode getCurrencyCode() {
        return currencyCode;
    }

    public String getCardReaderDailyRebootTime() {
        return cardReaderDailyRebootTime;
    }

    public long getTimeDiffMillis() {
        return timeDiffMillis;
    }

    public int getSupportedLanguagesCount() {
        return supportedLanguagesCount;
    }

    /**
     * Returns the live list, so callers can change this configuration's languages without the
     * count being updated.
     */
    public List<ECLLanguageCode> getSupportedLanguages() {
        return supportedLanguages;
    }

    public ECLServiceFeePreference getServiceFeePreference() {
        return this.serviceFeePreference;
    }

    public ECLSurchargePreference getSurchargePreference() {
        return this.surchargePreference;
    }

    public ECLPinlessDebitPreference getPinlessDebitPreference() {
        return pinlessDebitPreference;
    }

    /**
     * Unlike the currency and country setters, this one and setDefaultLanguageCode store null as
     * given instead of UNSET.
     */
    public void setCurrentLanguageCode(ECLLanguageCode languageCode) {
        this.currentLanguageCode = languageCode;
    }

    public void setDefaultLanguageCode( ECLLanguageCode languageCode ) {
        this.defaultLanguageCode = languageCode;

    }

    /**
     * Null becomes UNSET, so getCurrencyCode returns a non-null value after this call;
     * setCountryCode follows the same rule.
     */
    public void setCurrencyCode( ECLCurrencyCode currencyCode ) {
        this.currencyCode = ( currencyCode != null ) ? currencyCode : ECLCurrencyCode.UNSET;
    }

    public void setCountryCode(ECLCountryCode countryCode) {
        this.countryCode = ( countryCode != null ) ? countryCode : ECLCountryCode.UNSET;
    }

    public void setCardReaderDailyRebootTime(String cardReaderDailyRebootTime) {
        this.cardReaderDailyRebootTime = cardReaderDailyRebootTime;
    }

    public void setTimeDiffMillis(long timeDiffMillis) {
        this.timeDiffMillis = timeDiffMillis;
    }

    /**
     * Stores the caller's list reference itself, not a copy, and takes the count separately; for
     * example, a two-element list passed with a count of 3 keeps both values exactly as given.
     */
    public void setSupportedLanguages( List<ECLLanguageCode> supportedLanguages, int supportedLanguagesCount ) {
        this.supportedLanguages = supportedLanguages;
        this.supportedLanguagesCount = supportedLanguagesCount;
    }

    /**
     * Maps a brand to its stored choice; a null brand or any brand other than Visa, Mastercard or
     * Discover gives UNSET. The stored choice can still be null if getPreference returned null at
     * construction.
     */
    public ECLDebitNetworkChoice getDebitNetworkPreference(ECLCardBrand cardBrand){
        if(cardBrand == null){
            return ECLDebitNetworkChoice.UNSET;
        }

        switch(cardBrand){
            case VISA:
                return visaDebitNetworkChoice;
            case MASTERCARD:
                return mastercardDebitNetworkChoice;
            case DISCOVER:
                return discoverDebitNetworkChoice;
            default:
                return ECLDebitNetworkChoice.UNSET;
        }
    }

    /**
     * A null brand is ignored and a null choice is stored as UNSET; any other brand falls through
     * the switch and changes nothing.
     */
    public void setDebitNetworkPreference(ECLCardBrand cardBrand, ECLDebitNetworkChoice debitNetworkChoice){
        if(cardBrand == null){
            return;
        }

        if(debitNetworkChoice == null){
            debitNetworkChoice = ECLDebitNetworkChoice.UNSET;
        }

        switch(cardBrand){
            case VISA:
                visaDebitNetworkChoice = debitNetworkChoice;
                break;
            case MASTERCARD:
                mastercardDebitNetworkChoice = debitNetworkChoice;
                break;
            case DISCOVER:
                discoverDebitNetworkChoice = debitNetworkChoice;
                break;
        }
    }

    /**
     * Kept as a free-form string; no date format is checked, and the copy constructor carries it
     * over as is.
     */
    public void setEmvKeyDate( String date ) {
        this.emvKeyDate = date;
    }

    public String getEmvKeyDate() {
        return emvKeyDate;
    }

    public void setTerminalCapabilitiesBaseline(final IngenicoEmvTerminalCapabilities terminalCapabilitiesBaseline) {
        this.terminalCapabilitiesBaseline = terminalCapabilitiesBaseline;
    }

    public IngenicoEmvTerminalCapabilities getTerminalCapabilitiesBaseline() {
        return terminalCapabilitiesBaseline;
    }

    /**
     * Null becomes UNSET, matching the default that the constructors leave in place.
     */
    public void setTerminalCardholderInputMode(ECLTerminalCardholderInputMode terminalCardholderInputMode) {
        this.terminalCardholderInputMode = ( terminalCardholderInputMode != null ) ? terminalCardholderInputMode : ECLTerminalCardholderInputMode.UNSET;
    }

    public ECLTerminalCardholderInputMode getTerminalCardholderInputMode() {
        return terminalCardholderInputMode;
    }

    public PinEncryptionMethod getPinEncryptionMethod() {
        return pinEncryptionMethod;
    }

    public void setPinEncryptionMethod(final PinEncryptionMethod pinEncryptionMethod) {
        this.pinEncryptionMethod = pinEncryptionMethod;
    }
}

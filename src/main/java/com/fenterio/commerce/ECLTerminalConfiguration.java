package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLCardBrand;
import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLPinlessDebitPreference;
import com.fenterio.commerce.datatype.ECLServiceFeePreference;
import com.fenterio.commerce.datatype.ECLSignatureOption;
import com.fenterio.commerce.datatype.ECLSurchargePreference;
import com.fenterio.commerce.datatype.ECLTerminalCardholderInputMode;
import com.fenterio.commerce.datatype.ECLTerminalDeviceConfiguration;
import com.fenterio.commerce.datatype.ECLTriState;
import com.fenterio.commerce.datatype.debit.ECLDebitNetworkChoice;
import com.fenterio.commerce.datatype.debit.ECLDebitNetworkPreferences;

/**
 * Terminal settings from the server plus user overrides for language, debit networks and signature
 * option. The effective-value getters use the override first and fall back to the server value.
 */
public class ECLTerminalConfiguration {

  private ECLCountryCode countryCode = ECLCountryCode.UNSET;
  private ECLCurrencyCode currencyCode = ECLCurrencyCode.UNSET;
  /**
   * Both languages start as UNSET rather than null, so getLanguage on a new instance returns an
   * UNSET language.
   */
  private ECLLanguageInformation remoteLanguage = new ECLLanguageInformation(ECLLanguageCode.UNSET, ECLCountryCode.UNSET);
  private ECLLanguageInformation overriddenLanguage = new ECLLanguageInformation(ECLLanguageCode.UNSET, ECLCountryCode.UNSET);
  private ECLPinlessDebitPreference pinlessDebitPreference;
  private ECLDebitNetworkPreferences remoteDebitNetworkPreferences;
  private ECLDebitNetworkPreferences overriddenDebitNetworkPreferences;
  private boolean ivuEnabled;
  private ECLSurchargePreference surchargePreference;
  private ECLServiceFeePreference serviceFeePreference;
  /**
   * Defaults to DISABLED. getSignatureOption also returns DISABLED if both this and the override
   * are null.
   */
  private ECLSignatureOption terminalSignatureOption = ECLSignatureOption.DISABLED;
  private ECLSignatureOption overriddenSignatureOption;
  private boolean level3Support;
  private ECLTerminalDeviceConfiguration terminalDeviceConfiguration = new ECLTerminalDeviceConfiguration(null, null);
  private ECLTerminalCardholderInputMode terminalCardholderInputMode = ECLTerminalCardholderInputMode.UNSET;
  private ECLTriState octDisbursementEnabled = ECLTriState.UNKNOWN;
  private ECLTriState octFundingEnabled = ECLTriState.UNKNOWN;

  /**
   * Fields not set here keep their initializer defaults. Null arguments are stored as given, and
   * the getters that resolve values tolerate a null language or null preferences.
   */
  public ECLTerminalConfiguration(ECLLanguageInformation defaultLanguage, ECLCountryCode country, ECLCurrencyCode currency,
      ECLDebitNetworkPreferences debitNetworkPreferences) {
    remoteLanguage = defaultLanguage;
    countryCode = country;
    currencyCode = currency;
    remoteDebitNetworkPreferences = debitNetworkPreferences;
    ivuEnabled = false;
    // These repeat the field initializers, so both constructors start with the same device
    // configuration and input mode.
    terminalDeviceConfiguration = new ECLTerminalDeviceConfiguration(null, null);
    terminalCardholderInputMode = ECLTerminalCardholderInputMode.UNSET;
  }

  public ECLTerminalConfiguration() {
  }

  public void setCountryCode(ECLCountryCode countryCode) {
    this.countryCode = countryCode;
  }

  public ECLCountryCode getCountryCode() {
    return countryCode;
  }

  public void setCurrencyCode(ECLCurrencyCode currencyCode) {
    this.currencyCode = currencyCode;
  }

  public ECLCurrencyCode getCurrencyCode() {
    return currencyCode;
  }

  public ECLSurchargePreference getSurchargePreference() {
    return surchargePreference;
  }

  public void setSurchargePreference(ECLSurchargePreference surchargePreference) {
    this.surchargePreference = surchargePreference;
  }

  public ECLServiceFeePreference getServiceFeePreference() {
    return serviceFeePreference;
  }

  public void setServiceFeePreference(ECLServiceFeePreference serviceFeePreference) {
    this.serviceFeePreference = serviceFeePreference;
  }

  /**
   * Package-private, so only this package can turn IVU on. It stays false until then.
   */
  void setIvuEnabled(boolean ivuEnabled) {
    this.ivuEnabled = ivuEnabled;
  }

  public boolean isIvuEnabled() {
    return ivuEnabled;
  }

  public void setTerminalDeviceConfiguration(ECLTerminalDeviceConfiguration terminalDeviceConfiguration) {
    this.terminalDeviceConfiguration = terminalDeviceConfiguration;
  }

  public ECLTerminalDeviceConfiguration getTerminalDeviceConfiguration() {
    return terminalDeviceConfiguration;
  }

  public void setTerminalCardholderInputMode(ECLTerminalCardholderInputMode terminalCardholderInputMode) {
    this.terminalCardholderInputMode = terminalCardholderInputMode;
  }

  public ECLTerminalCardholderInputMode getTerminalCardholderInputMode() {
    return terminalCardholderInputMode;
  }

  /**
   * Method used to override the default language obtained from the server. Passing {@code null} or a language with the
   * {@link ECLLanguageCode#UNSET} code cancels the overriding, so the server default language will be used.
   *
   * @param language override language code
   */
  public void overrideDefaultLanguage(ECLLanguageInformation language) {
    // Null is replaced with an UNSET placeholder, so getOverriddenLanguage never returns null
    // after this call. An UNSET or UNKNOWN language passed in is stored but ignored by
    // getLanguage.
    if (language == null) {
      overriddenLanguage = new ECLLanguageInformation(ECLLanguageCode.UNSET, ECLCountryCode.UNSET);
    } else {
      this.overriddenLanguage = language;
    }
  }

  /**
   * Method returns currently used language. The overridden language is returned if its code is neither {@link ECLLanguageCode#UNSET}
   * nor {@link ECLLanguageCode#UNKNOWN}; otherwise the server language is returned under the same condition. If neither applies, a
   * language with the {@link ECLLanguageCode#UNSET} code is returned.
   *
   * @return language information
   */
  public ECLLanguageInformation getLanguage() {
    // UNKNOWN is skipped as well as UNSET. For example, an UNKNOWN override with a server language
    // of English yields English.
    if (overriddenLanguage != null && overriddenLanguage.getLanguageCode() != ECLLanguageCode.UNSET && overriddenLanguage.getLanguageCode() != ECLLanguageCode.UNKNOWN) {
      return overriddenLanguage;
    } else if (remoteLanguage != null && remoteLanguage.getLanguageCode() != ECLLanguageCode.UNSET && remoteLanguage.getLanguageCode() != ECLLanguageCode.UNKNOWN) {
      return remoteLanguage;
    }
    // A new UNSET instance is created on every call, so callers can compare codes but not
    // references.
    return new ECLLanguageInformation(ECLLanguageCode.UNSET, ECLCountryCode.UNSET);
  }

  /**
   * Method returns the server language information
   *
   * @return the default language code received from the server
   */
  public ECLLanguageInformation getRemoteLanguage() {
    return remoteLanguage;
  }

  /**
   * Method returns an overridden language
   *
   * @return language overridden by the {@link #overrideDefaultLanguage(ECLLanguageInformation)} method
   */
  public ECLLanguageInformation getOverriddenLanguage() {
    return overriddenLanguage;
  }

  /**
   * Method used to override the debit network preferences received from the server. Brands whose choice is
   * {@link ECLDebitNetworkChoice#UNSET} (or a null value) fall back to the server preferences.
   *
   * @param debitNetworkPreferences debit network preferences to override
   */
  public void overrideDebitNetworkPreferences(ECLDebitNetworkPreferences debitNetworkPreferences) {
    // Stored by reference, and null removes the override entirely. The merge happens per brand in
    // getDebitNetworkChoice, not here.
    this.overriddenDebitNetworkPreferences = debitNetworkPreferences;
  }

  /**
   * Method returns the debit network preferences obtained from the server
   *
   * @return debit network preferences from the server
   */
  public ECLDebitNetworkPreferences getRemoteDebitNetworkPreferences() {
    return remoteDebitNetworkPreferences;
  }

  /**
   * Returns the debit network preferences set by {@link #overrideDebitNetworkPreferences(ECLDebitNetworkPreferences)}.
   *
   * @return debit network preferences
   */
  public ECLDebitNetworkPreferences getOverriddenDebitNetworkPreferences() {
    return overriddenDebitNetworkPreferences;
  }

  /**
   * Method returns debit networks preferences based on user overrides and server settings.
   *
   * @return debit network preferences
   */
  public ECLDebitNetworkPreferences getDebitNetworkPreferences() {
    // Only VISA, MASTERCARD and DISCOVER are resolved. No other brand is copied into the result.
    ECLDebitNetworkPreferences retPreferences = new ECLDebitNetworkPreferences();

    ECLDebitNetworkChoice visaChoice = getDebitNetworkChoice(ECLCardBrand.VISA);
    retPreferences.setPreference(ECLCardBrand.VISA, visaChoice);

    ECLDebitNetworkChoice masterCardChoice = getDebitNetworkChoice(ECLCardBrand.MASTERCARD);
    retPreferences.setPreference(ECLCardBrand.MASTERCARD, masterCardChoice);

    ECLDebitNetworkChoice discoverChoice = getDebitNetworkChoice(ECLCardBrand.DISCOVER);
    retPreferences.setPreference(ECLCardBrand.DISCOVER, discoverChoice);

    return retPreferences;
  }

  private ECLDebitNetworkChoice getDebitNetworkChoice(ECLCardBrand brand) {
    ECLDebitNetworkChoice choice = ECLDebitNetworkChoice.UNSET;

    // Per brand, the override is used unless it is UNSET, then the server value is used. UNSET is
    // returned when neither is available. For example, an override with VISA UNSET and a server
    // VISA choice yields the server choice.
    if (overriddenDebitNetworkPreferences != null) {
      choice = overriddenDebitNetworkPreferences.getPreference(brand);
      if (choice == ECLDebitNetworkChoice.UNSET && remoteDebitNetworkPreferences != null) {
        choice = remoteDebitNetworkPreferences.getPreference(brand);
      }
    } else if (remoteDebitNetworkPreferences != null) {
      choice = remoteDebitNetworkPreferences.getPreference(brand);
    }
    return choice;
  }

  public ECLPinlessDebitPreference getPinlessDebitPreference() {
    return pinlessDebitPreference;
  }

  public void setPinlessDebitPreference(ECLPinlessDebitPreference pinlessDebitPreference) {
    this.pinlessDebitPreference = pinlessDebitPreference;
  }

  public ECLSignatureOption getSignatureOption() {
    // The override comes first, then the terminal option, then DISABLED, so this never returns
    // null.
    if (overriddenSignatureOption != null) {
      return overriddenSignatureOption;
    } else if (terminalSignatureOption != null) {
      return terminalSignatureOption;
    } else {
      return ECLSignatureOption.DISABLED;
    }
  }

  public ECLSignatureOption getTerminalSignatureOption() {
    return terminalSignatureOption;
  }

  public void setTerminalSignatureOption(ECLSignatureOption terminalSignatureOption) {
    this.terminalSignatureOption = terminalSignatureOption;
  }

  /**
   * Gets the signature option that was overridden by the user, or null if no signature option was overridden
   *
   * @return signature option overridden by user
   */
  public ECLSignatureOption getOverriddenSignatureOption() {
    return overriddenSignatureOption;
  }

  /**
   * Method used to override the signature option. Setting the value to null cancels the overriding of signature option set by user.
   *
   * @param overriddenSignatureOption signature option to override
   */
  public void overrideSignatureOption(ECLSignatureOption overriddenSignatureOption) {
    this.overriddenSignatureOption = overriddenSignatureOption;
  }

  /**
   * Setup Level 3 support
   */
  public void enableLevel3Support() {
    // Nothing on this class sets the flag back to false, so once enabled it stays enabled for this
    // instance.
    level3Support = true;
  }

  /**
   * Returns Level 3 support
   *
   * @return Level 3 support
   */
  public boolean isLevel3Support() {
    return level3Support;
  }

  /**
   * Despite the is prefix, this returns ECLTriState. It is UNKNOWN until a setter supplies a
   * value.
   */
  public ECLTriState isOctDisbursementEnabled() {
    return octDisbursementEnabled;
  }

  public void setOctDisbursementEnabled(ECLTriState isOctDisbursementEnabled) {
    this.octDisbursementEnabled = isOctDisbursementEnabled;
  }

  public ECLTriState isOctFundingEnabled() {
    return octFundingEnabled;
  }

  public void setOctFundingEnabled(ECLTriState isOctFundingEnabled) {
    this.octFundingEnabled = isOctFundingEnabled;
  }

}

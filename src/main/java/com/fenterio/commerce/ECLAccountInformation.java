package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLPinlessDebitPreference;
import com.fenterio.commerce.datatype.ECLServiceFeePreference;
import com.fenterio.commerce.datatype.ECLSurchargePreference;
import com.fenterio.commerce.datatype.ECLTriState;

/**
 * Provides details of the merchant's account.
 */
public class ECLAccountInformation {

    private String name;
    private ECLCurrencyCode currencyCode;
    private String businessEmail;
    private String address1;
    private String city;
    private String stateProvince;
    private String postalCode;
    private String contactPhone;
    private ECLTriState cvvEnabled;
    private ECLTriState avsEnabled;
    private ECLTriState invoiceEnabled;
    private ECLTriState catalogEnabled;
    private ECLTriState billingInvoicingEnabled;
    private String billingMerchantId;
    private ECLPinlessDebitPreference pinlessDebitPreference;
    private ECLSurchargePreference surchargePreference;
    private ECLServiceFeePreference serviceFeePreference;
    /**
     * The market segment and the OCT and healthcare flags start as UNKNOWN, while the other
     * tri-state fields start as null. Callers therefore see different "not reported" values
     * depending on the field.
     */
    private ECLAccountMarketSegment marketSegment = ECLAccountMarketSegment.UNKNOWN;
    /**
     * Null means gratuity support was not reported, as distinct from TRUE or FALSE.
     */
    private Boolean gratuitySupported = null;
    private ECLTriState octDisbursementEnabled = ECLTriState.UNKNOWN;
    private ECLTriState octFundingEnabled = ECLTriState.UNKNOWN;
    private ECLTriState healthcareEnabled = ECLTriState.UNKNOWN;

    /**
     * @return the name of the merchant's account
     */
    public String getName() {
        return name;
    }

    /**
     * @return the currency code for the account currency
     */
    public ECLCurrencyCode getCurrencyCode() {
        return currencyCode;
    }

    /**
     * @return contact details for the merchant
     */
    public String getBusinessEmail() {
        return businessEmail;
    }

    /**
     * @return the address line 1 for the merchant
     */
    public String getAddress1() {
        return address1;
    }

    /**
     * @return the city for the merchant
     */
    public String getCity() {
        return city;
    }

    /**
     * @return the state or province for the merchant
     */
    public String getStateProvince() {
        return stateProvince;
    }

    /**
     * @return the postal code for the merchant
     */
    public String getPostalCode() {
        return postalCode;
    }

    /**
     * @return the phone number of the merchant
     */
    public String getContactPhone() {
        return contactPhone;
    }

    /**
     * @return the market segment of the account
     */
    public ECLAccountMarketSegment getMarketSegment() {
        return marketSegment;
    }

    /**
     * @return whether gratuity is supported
     */
    public Boolean isGratuitySupported() {
        // Returns a boxed Boolean that may be null, so unboxing it directly can throw.
        return gratuitySupported;
    }

    /**
     * @return whether CVV is enabled
     */
    public ECLTriState isCvvEnabled() {
        // This and the other tri-state getters below return null, not UNKNOWN, until their setter
        // has been called.
        return cvvEnabled;
    }

    /**
     * @return whether AVS is enabled
     */
    public ECLTriState isAvsEnabled() {
        return avsEnabled;
    }

    /**
     * @return whether invoice is enabled
     */
    public ECLTriState isInvoiceEnabled() {
        return invoiceEnabled;
    }

    /**
     * @return whether catalog is enabled
     */
    public ECLTriState isCatalogEnabled() {
        return catalogEnabled;
    }

    /**
     * @return flag for enabling billing invoicing
     */
    public ECLTriState isBillingInvoicingEnabled() {
        return billingInvoicingEnabled;
    }

    /**
     * @return the billing merchant ID
     */
    public String getBillingMerchantId() {
        return billingMerchantId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCurrencyCode(ECLCurrencyCode currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setBusinessEmail(String businessEmail) {
        this.businessEmail = businessEmail;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setStateProvince(String stateProvince) {
        this.stateProvince = stateProvince;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    /**
     * Setters accept null, which replaces the UNKNOWN default. After that the getter returns null.
     */
    public void setMarketSegment(ECLAccountMarketSegment marketSegment) {
        this.marketSegment = marketSegment;
    }

    public void setGratuitySupported(Boolean isGratuitySupported) {
        this.gratuitySupported = isGratuitySupported;
    }

    public void setCvvEnabled(ECLTriState isCvvEnabled) {
        this.cvvEnabled = isCvvEnabled;
    }

    public void setAvsEnabled(ECLTriState isAvsEnabled) {
        this.avsEnabled = isAvsEnabled;
    }

    public void setInvoiceEnabled(ECLTriState isInvoiceEnabled) {
        this.invoiceEnabled = isInvoiceEnabled;
    }

    public void setCatalogEnabled(ECLTriState isCatalogEnabled) {
        this.catalogEnabled = isCatalogEnabled;
    }

    public void setBillingInvoicingEnabled(ECLTriState isBillingInvoicingEnabled) {
        this.billingInvoicingEnabled = isBillingInvoicingEnabled;
    }

    public void setBillingMerchantId(String billingMerchantId) {
        this.billingMerchantId = billingMerchantId;
    }

    public ECLPinlessDebitPreference getPinlessDebitPreference() {
        return pinlessDebitPreference;
    }

    public void setPinlessDebitPreference(ECLPinlessDebitPreference pinlessDebitPreference) {
        this.pinlessDebitPreference = pinlessDebitPreference;
    }

    public ECLServiceFeePreference getServiceFeePreference() {
        return serviceFeePreference;
    }

    public void setServiceFeePreference(ECLServiceFeePreference serviceFeePreference) {
        this.serviceFeePreference = serviceFeePreference;
    }

    public ECLSurchargePreference getSurchargePreference() {
        return surchargePreference;
    }

    public void setSurchargePreference(ECLSurchargePreference surchargePreference) {
        this.surchargePreference = surchargePreference;
    }

    /**
     * Check if OCT (Original credit transaction) disbursement is enabled for card transactions.
     *
     * @return whether OCT disbursement is enabled
     */
    public ECLTriState isOctDisbursementEnabled() {
        return octDisbursementEnabled;
    }

    /**
     * Passing null here replaces the UNKNOWN default, and isOctDisbursementEnabled then returns
     * null.
     */
    public void setOctDisbursementEnabled(ECLTriState isOctDisbursementEnabled) {
        this.octDisbursementEnabled = isOctDisbursementEnabled;
    }

    /**
     * Check if OCT (Original credit transaction) funding is enabled for card transactions.
     *
     * @return whether OCT funding services is enabled
     */
    public ECLTriState isOctFundingEnabled() {
        return octFundingEnabled;
    }

    public void setOctFundingEnabled(ECLTriState isOctFundingEnabled) {
        this.octFundingEnabled = isOctFundingEnabled;
    }

    public void setHealthcareEnabled(ECLTriState isHealthcareEnabled) {
        this.healthcareEnabled = isHealthcareEnabled;
    }

    public ECLTriState isHealthcareEnabled() {
        return healthcareEnabled;
    }
}

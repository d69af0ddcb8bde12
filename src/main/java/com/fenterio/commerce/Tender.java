/*
 * Abstract base for payment tenders that keeps the cardholder's address-verification (AVS) values
 * and default answers to capability queries. setAVSField trims and stores up to eight values, and
 * getAVSFieldValue and hasAvsData read them back. Validation goes to a validator that package code
 * may set; with none, validate reports no errors. Every card-capability query answers false here
 * except isCard, which depends on the type that getType reports.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLAVSField;

/**
 * This class is the parent class for all tender types.
 */
public abstract class Tender implements ECLTenderInterface, ECLTenderRequirementsInterface {
    // AVS fields

    /**
     * The cardholder's first name.
     */
    private String firstName;

    /**
     * The cardholder's last name.
     */
    private String lastName;

    /**
     * The cardholder's billing address.
     */
    private String address;

    /**
     * The billing address' city.
     */
    private String city;

    /**
     * The billing address' state.
     */
    private String state;

    /**
     * The billing address' zip or postal code.
     */
    private String zipCode;

    /**
     * The billing address' country.
     */
    private String country;

    /**
     * The cardholder's e-mail address.
     */
    private String email;

    @Override
    public boolean isCard() {
        // True only when getType() reports CARD. The other capability queries below return false
        // unless a subclass overrides them.
        switch(getType()) {
            case CARD:  return true;
            default:    return false;
        }
    }

    @Override
    public boolean isCreditCard() {
        return false;
    }

    @Override
    public boolean isDebitCard() {
        return false;
    }

    @Override
    public boolean isTokenizedCard() {
        return false;
    }

    @Override
    public boolean hasMagStripeData() {
        return false;
    }

    @Override
    public boolean hasEmvData() {
        return false;
    }

    /**
     * Set only through the package-private setter; it stays null unless package code assigns it.
     */
    private TenderValidator validator;

    void setValidator(TenderValidator theValidator) {
        validator = theValidator;
    }

    @Override
    public ECLValidationErrors validate(ECLTransactionType transactionType) {
        // The transaction type is not passed to the validator. With no validator an empty error
        // set comes back, so the tender counts as valid.
        if (validator != null) {
            return validator.validate(this);
        }

        return new ECLValidationErrors();
    }

    @Override
    public void setAVSField(ECLAVSField field, String value) {
        // Null, empty and whitespace-only values are ignored, so an earlier value survives; for
        // example "   " leaves city unchanged. Stored values are trimmed: " Main St " becomes
        // "Main St".
        if (value == null || value.trim().length() == 0) return;

        switch (field) {
            case CARDHOLDER_ADDRESS:        address = value.trim();             break;
            case CARDHOLDER_CITY:           city = value.trim();                break;
            case CARDHOLDER_COUNTRY:        country = value.trim();             break;
            case CARDHOLDER_EMAIL:          email = value.trim();               break;
            case CARDHOLDER_FIRST_NAME:     firstName = value.trim();           break;
            case CARDHOLDER_LAST_NAME:      lastName = value.trim();            break;
            case CARDHOLDER_STATE:          state = value.trim();               break;
            case CARDHOLDER_ZIP:            zipCode = value.trim();             break;

            default:
                break;
        }
    }

    /**
     * Returns null both for a field that was never set and for any constant outside the eight
     * handled here.
     */
    public String getAVSFieldValue(ECLAVSField field) {
        switch (field) {
            case CARDHOLDER_ADDRESS:        return address;
            case CARDHOLDER_CITY:           return city;
            case CARDHOLDER_COUNTRY:        return country;
            case CARDHOLDER_EMAIL:          return email;
            case CARDHOLDER_FIRST_NAME:     return firstName;
            case CARDHOLDER_LAST_NAME:      return lastName;
            case CARDHOLDER_STATE:          return state;
            case CARDHOLDER_ZIP:            return zipCode;

            default:
                break;
        }

        return null;
    }

    @Override
    public boolean hasAvsData(ECLAVSField field) {
        String fieldValue = getAVSFieldValue(field);
        // setAVSField never stores a blank value, so any value that is present counts as AVS data.
        return ((fieldValue != null) && (!fieldValue.isEmpty()));
    }

    @Override
    public boolean isManualCardEntry() {
        return false;
    }

    @Override
    public boolean requiresSpecifyingCardPresence() {
        return false;
    }
}

package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLTriState;

import java.util.List;

/**
 * A card tender that does not require any card data.
 */
class DefaultCardTender extends CardTender implements ECLCardTenderInterface {

	/**
	 * Constructor for DefaultCardTender. 
     * @param minSize ECLDimension
	 */
	DefaultCardTender(ECLDimension minSize) {
        super(minSize);
	}

    /**
     * Gets the tender type.
	 * @return ECLTenderType.Card
     */
    @Override
    public ECLTenderType getType() {
        // This tender never holds card data, so the card queries below return null or false and
        // the setters ignore their input.
        return ECLTenderType.CARD;
    }

    /**
     * Gets whether the data is required.
	 * @return false
     */
    @Override
    public boolean isCardDataRequired() {
        // Always false, since this tender is used without any card data.
        return false;
    }

    /**
     * Validates the DefaultCardTender.
     * @param transactionType
     * @return the validation errors of the base card tender.
     */
    @Override
    public ECLValidationErrors validate(ECLTransactionType transactionType) {
        // Adds no checks beyond those of the base card tender.
        return super.validate(transactionType);
    }

    /**
     * NOP.
     */
    public void clearSensitiveData() {

    }


    public List<String> isSwiped() { return null;}

    public ECLEmvApplication isManuallyEnteredWithCardPresent() { return null;}

    public boolean isEmvSupported() { return false;}

    @Override
    public void setTokenExpirationDate(String expirationDate){}

    @Override
    public void setCardPresent(ECLTriState cardPresent){}

    @Override
    public ECLTriState getCardPresent(){ return null;}

}

/*
 * Builds Converge transaction search results and gives each inherited property-availability field
 * a fixed ECLPropertyAvailability value. A Builder gathers values through the inherited builder
 * API. Its build() first adjusts the refund state in calculateAmounts and then hands itself to the
 * protected constructor. That constructor runs the superclass constructor and then overwrites
 * every availability field with the value fixed here. The copy constructor instead carries the
 * availability values over from an existing result, so fixed defaults are applied only when
 * building from a builder.
 */
package com.fenterio.commerce;

class ConvergeTransactionSearchResult extends ECLTransactionSearchResult {

    /**
     * Runs the superclass constructor on the builder, then sets each of the 69 availability
     * fields. The values are fixed and never depend on what the builder holds. The fields are
     * assigned but not declared in this class, so they are inherited. They split into 34 SEARCH,
     * 21 TRANSACTION_IDENTIFIER_SEARCH and 14 NEVER. Any availability field added here must also
     * be copied in the copy constructor below.
     */
    protected ConvergeTransactionSearchResult(final GenericBuilder builder) {
        // Java requires this call first. Every assignment after it therefore replaces whatever
        // value the superclass constructor gave the same field.
        super(builder);

        // NEVER goes to all seven localized fields and to settled, cardScheme, note,
        // machineReference, parentTransactions, childTransactions and terminalID.
        this.localizedTenderTypeAvailability = ECLPropertyAvailability.NEVER;
        this.cardFirstSixAvailability = ECLPropertyAvailability.SEARCH;
        this.settledAvailability = ECLPropertyAvailability.NEVER;
        this.amountRefundedAvailability = ECLPropertyAvailability.SEARCH;
        this.identifierAvailability = ECLPropertyAvailability.SEARCH;
        // signature is the only field before the shipToCompany block that gets
        // TRANSACTION_IDENTIFIER_SEARCH rather than SEARCH or NEVER.
        this.signatureAvailability = ECLPropertyAvailability.TRANSACTION_IDENTIFIER_SEARCH;
        this.invoiceNumberAvailability = ECLPropertyAvailability.SEARCH;
        this.localizedTypeAvailability = ECLPropertyAvailability.NEVER;
        this.amountAuthorizedAvailability = ECLPropertyAvailability.SEARCH;
        this.amountRequestedAvailability = ECLPropertyAvailability.SEARCH;
        this.balanceDueAvailability = ECLPropertyAvailability.SEARCH;
        this.cardHoldersLastNameAvailability = ECLPropertyAvailability.SEARCH;
        this.cardSchemeAvailability = ECLPropertyAvailability.NEVER;
        this.cardHoldersFirstNameAvailability = ECLPropertyAvailability.SEARCH;
        this.utcDateTimeAvailability = ECLPropertyAvailability.SEARCH;
        this.localizedSettledAvailability = ECLPropertyAvailability.NEVER;
        this.amountRefundableAvailability = ECLPropertyAvailability.SEARCH;
        this.localizedResultAvailability = ECLPropertyAvailability.NEVER;
        this.maskedCardNumberAvailability = ECLPropertyAvailability.SEARCH;
        this.noteAvailability = ECLPropertyAvailability.NEVER;
        this.cardLastFourAvailability = ECLPropertyAvailability.SEARCH;
        this.amountAvailability = ECLPropertyAvailability.SEARCH;
        this.voidableAvailability = ECLPropertyAvailability.SEARCH;
        this.stateAvailability = ECLPropertyAvailability.SEARCH;
        this.machineReferenceAvailability = ECLPropertyAvailability.NEVER;
        this.expirationDateAvailability = ECLPropertyAvailability.SEARCH;
        this.parentTransactionsAvailability = ECLPropertyAvailability.NEVER;
        this.userIDAvailability = ECLPropertyAvailability.SEARCH;
        this.localizedCardEntryTypeAvailability = ECLPropertyAvailability.NEVER;
        this.refundableAvailability = ECLPropertyAvailability.SEARCH;
        this.tenderTypeAvailability = ECLPropertyAvailability.SEARCH;
        this.cardEntryTypeAvailability = ECLPropertyAvailability.SEARCH;
        this.childTransactionsAvailability = ECLPropertyAvailability.NEVER;
        this.localizedStateAvailability = ECLPropertyAvailability.NEVER;
        this.localizedCardSchemeAvailability = ECLPropertyAvailability.NEVER;
        this.terminalIDAvailability = ECLPropertyAvailability.NEVER;
        this.typeAvailability = ECLPropertyAvailability.SEARCH;
        this.resultAvailability = ECLPropertyAvailability.SEARCH;
        this.authCodeAvailability = ECLPropertyAvailability.SEARCH;
        // From here through cardholderZip, every field gets TRANSACTION_IDENTIFIER_SEARCH: the
        // ship-to and cardholder address parts plus the departure and completion dates. The rest
        // of the list, from transactionDescription to the icc fields, returns to SEARCH.
        this.shipToCompanyAvailability = ECLPropertyAvailability.TRANSACTION_IDENTIFIER_SEARCH;
        this.departureDateAvailability = ECLPropertyAvailability.TRANSACTION_IDENTIFIER_SEARCH;
        this.completionDateAvailability = ECLPropertyAvailability.TRANSACTION_IDENTIFIER_SEARCH;
        this.shipToAddressLine1Availability = ECLPropertyAvailability.TRANSACTION_IDENTIFIER_SEARCH;
        this.shipToAddressLine2Availability = ECLPropertyAvailability.TRANSACTION_IDENTIFIER_SEARCH;
        this.shipToAddressLine3Availability = ECLPropertyAvailability.TRANSACTION_IDENTIFIER_SEARCH;
        this.shipToFirstNameAvailability = ECLPropertyAvailability.TRANSACTION_IDENTIFIER_SEARCH;
        this.shipToLastNameAvailability = ECLPropertyAvailability.TRANSACTION_IDENTIFIER_SEARCH;
        this.shipToCityAvailability = ECLPropertyAvailability.TRANSACTION_IDENTIFIER_SEARCH;
        this.shipToCountryAvailability = ECLPropertyAvailability.TRANSACTION_IDENTIFIER_SEARCH;
        this.shipToStateAvailability = ECLPropertyAvailability.TRANSACTION_IDENTIFIER_SEARCH;
        this.shipToZipAvailability = ECLPropertyAvailability.TRANSACTION_IDENTIFIER_SEARCH;
        this.cardholderAddressAvailability = ECLPropertyAvailability.TRANSACTION_IDENTIFIER_SEARCH;
        this.cardholderAddressLine2Availability = ECLPropertyAvailability.TRANSACTION_IDENTIFIER_SEARCH;
        this.cardholderAddressLine3Availability = ECLPropertyAvailability.TRANSACTION_IDENTIFIER_SEARCH;
        this.cardholderCompanyAvailability = ECLPropertyAvailability.TRANSACTION_IDENTIFIER_SEARCH;
        this.cardholderCityAvailability = ECLPropertyAvailability.TRANSACTION_IDENTIFIER_SEARCH;
        this.cardholderCountryAvailability = ECLPropertyAvailability.TRANSACTION_IDENTIFIER_SEARCH;
        this.cardholderStateAvailability = ECLPropertyAvailability.TRANSACTION_IDENTIFIER_SEARCH;
        this.cardholderZipAvailability = ECLPropertyAvailability.TRANSACTION_IDENTIFIER_SEARCH;
        this.transactionDescriptionAvailability = ECLPropertyAvailability.SEARCH;
        this.gratuityAvailability = ECLPropertyAvailability.SEARCH;
        this.taxAvailability = ECLPropertyAvailability.SEARCH;
        this.cardShortDescriptionAvailability = ECLPropertyAvailability.SEARCH;
        this.avsResponseAvailability = ECLPropertyAvailability.SEARCH;
        this.iccApplicationIdAvailability = ECLPropertyAvailability.SEARCH;
        this.iccAppNameAvailability = ECLPropertyAvailability.SEARCH;
        this.iccTerminalVerificationResultAvailability = ECLPropertyAvailability.SEARCH;
        this.iccTransactionStatusInfoAvailability = ECLPropertyAvailability.SEARCH;
        this.iccCardholderVerificationMethodResultAvailability = ECLPropertyAvailability.SEARCH;

    }

    /**
     * Copies every availability field from copyFrom one by one instead of reapplying the fixed
     * values above. A copy therefore keeps the source's current values even if they were changed
     * after construction. A field set in the first constructor but left out here would keep
     * whatever super(copyFrom) gave it.
     */
    protected ConvergeTransactionSearchResult(final ConvergeTransactionSearchResult copyFrom) {
        // Runs before the field copies, so any availability value the superclass copy constructor
        // sets is overwritten by the source's value below.
        super(copyFrom);

        this.localizedTenderTypeAvailability = copyFrom.localizedTenderTypeAvailability;
        this.cardFirstSixAvailability = copyFrom.cardFirstSixAvailability;
        this.settledAvailability = copyFrom.settledAvailability;
        this.amountRefundedAvailability = copyFrom.amountRefundedAvailability;
        this.identifierAvailability = copyFrom.identifierAvailability;
        this.signatureAvailability = copyFrom.signatureAvailability;
        this.invoiceNumberAvailability = copyFrom.invoiceNumberAvailability;
        this.localizedTypeAvailability = copyFrom.localizedTypeAvailability;
        this.amountAuthorizedAvailability = copyFrom.amountAuthorizedAvailability;
        this.amountRequestedAvailability = copyFrom.amountRequestedAvailability;
        this.balanceDueAvailability = copyFrom.balanceDueAvailability;
        this.cardHoldersLastNameAvailability = copyFrom.cardHoldersLastNameAvailability;
        this.cardSchemeAvailability = copyFrom.cardSchemeAvailability;
        this.cardHoldersFirstNameAvailability = copyFrom.cardHoldersFirstNameAvailability;
        this.utcDateTimeAvailability = copyFrom.utcDateTimeAvailability;
        this.localizedSettledAvailability = copyFrom.localizedSettledAvailability;
        this.amountRefundableAvailability = copyFrom.amountRefundableAvailability;
        this.localizedResultAvailability = copyFrom.localizedResultAvailability;
        this.maskedCardNumberAvailability = copyFrom.maskedCardNumberAvailability;
        this.noteAvailability = copyFrom.noteAvailability;
        this.cardLastFourAvailability = copyFrom.cardLastFourAvailability;
        this.amountAvailability = copyFrom.amountAvailability;
        this.voidableAvailability = copyFrom.voidableAvailability;
        this.stateAvailability = copyFrom.stateAvailability;
        this.machineReferenceAvailability = copyFrom.machineReferenceAvailability;
        this.expirationDateAvailability = copyFrom.expirationDateAvailability;
        this.parentTransactionsAvailability = copyFrom.parentTransactionsAvailability;
        this.userIDAvailability = copyFrom.userIDAvailability;
        this.localizedCardEntryTypeAvailability = copyFrom.localizedCardEntryTypeAvailability;
        this.refundableAvailability = copyFrom.refundableAvailability;
        this.tenderTypeAvailability = copyFrom.tenderTypeAvailability;
        this.cardEntryTypeAvailability = copyFrom.cardEntryTypeAvailability;
        this.childTransactionsAvailability = copyFrom.childTransactionsAvailability;
        this.localizedStateAvailability = copyFrom.localizedStateAvailability;
        this.localizedCardSchemeAvailability = copyFrom.localizedCardSchemeAvailability;
        this.terminalIDAvailability = copyFrom.terminalIDAvailability;
        this.typeAvailability = copyFrom.typeAvailability;
        this.resultAvailability = copyFrom.resultAvailability;
        this.authCodeAvailability = copyFrom.authCodeAvailability;
        this.shipToCompanyAvailability = copyFrom.shipToCompanyAvailability;
        this.departureDateAvailability = copyFrom.departureDateAvailability;
        this.completionDateAvailability = copyFrom.completionDateAvailability;
        this.shipToAddressLine1Availability = copyFrom.shipToAddressLine1Availability;
        this.shipToAddressLine2Availability = copyFrom.shipToAddressLine2Availability;
        this.shipToAddressLine3Availability = copyFrom.shipToAddressLine3Availability;
        this.shipToFirstNameAvailability = copyFrom.shipToFirstNameAvailability;
        this.shipToLastNameAvailability = copyFrom.shipToLastNameAvailability;
        this.shipToCityAvailability = copyFrom.shipToCityAvailability;
        this.shipToCountryAvailability = copyFrom.shipToCountryAvailability;
        this.shipToStateAvailability = copyFrom.shipToStateAvailability;
        this.shipToZipAvailability = copyFrom.shipToZipAvailability;
        this.cardholderAddressAvailability = copyFrom.cardholderAddressAvailability;
        this.cardholderAddressLine2Availability = copyFrom.cardholderAddressLine2Availability;
        this.cardholderAddressLine3Availability = copyFrom.cardholderAddressLine3Availability;
        this.cardholderCompanyAvailability = copyFrom.cardholderCompanyAvailability;
        this.cardholderCityAvailability = copyFrom.cardholderCityAvailability;
        this.cardholderCountryAvailability = copyFrom.cardholderCountryAvailability;
        this.cardholderStateAvailability = copyFrom.cardholderStateAvailability;
        this.cardholderZipAvailability = copyFrom.cardholderZipAvailability;
        this.transactionDescriptionAvailability = copyFrom.transactionDescriptionAvailability;
        this.gratuityAvailability = copyFrom.gratuityAvailability;
        this.taxAvailability = copyFrom.taxAvailability;
        this.cardShortDescriptionAvailability = copyFrom.cardShortDescriptionAvailability;
        this.avsResponseAvailability = copyFrom.avsResponseAvailability;
        this.iccApplicationIdAvailability = copyFrom.iccApplicationIdAvailability;
        this.iccAppNameAvailability = copyFrom.iccAppNameAvailability;
        this.iccTerminalVerificationResultAvailability = copyFrom.iccTerminalVerificationResultAvailability;
        this.iccTransactionStatusInfoAvailability = copyFrom.iccTransactionStatusInfoAvailability;
        this.iccCardholderVerificationMethodResultAvailability = copyFrom.iccCardholderVerificationMethodResultAvailability;

    }

    /**
     * Self-typed builder base: T is the concrete builder, so self() lets chained calls made
     * through the inherited builder API keep the concrete type instead of the base type. build()
     * is narrowed here to return ConvergeTransactionSearchResult rather than the superclass result
     * type.
     */
    public abstract static class GenericBuilder<T extends ECLTransactionSearchResult.GenericBuilder<T>> extends ECLTransactionSearchResult.GenericBuilder<T> {

        @Override
        public abstract ConvergeTransactionSearchResult build();

        @Override
        public abstract T self();
    }

    /**
     * Concrete builder. build() must be the only path to the constructor so calculateAmounts always
     * runs first.
     */
    public static final class Builder extends GenericBuilder<Builder> {

        @Override
        public Builder self() {
            // Builder is its own T, so returning this meets the self-type contract without a cast.
            return this;
        }

        @Override
        public ConvergeTransactionSearchResult build() {

            // Runs before the constructor, so the builder's refundable and amountRefundable are
            // already settled when the builder is passed on through super(builder). Building
            // without this call would leave the refund values unadjusted.
            calculateAmounts();

            return new ConvergeTransactionSearchResult(this);
        }

        @Override
        protected void calculateAmounts() {
            // The superclass calculation runs first and this override only corrects its results
            // afterwards. Reversing the order could let the superclass overwrite the correction.
            super.calculateAmounts();

            // Still refundable only while the amount exceeds what has been refunded
            if (this.amount != null && this.amountRefunded != null && this.refundable){
                // This only turns refundable from true to false, never the reverse, and is skipped
                // when either amount is null. For example, amount 5000 with amountRefunded 5000
                // gives 5000 > 5000, which is false, so refundable becomes false. With
                // amountRefunded 2000 it stays true. Equal amounts count as fully refunded.
                this.refundable = this.amount.getAmount() > this.amountRefunded.getAmount();
            }

            // Runs even when the amounts were null. Any builder left non-refundable, whether by
            // the superclass, the caller or the check above, ends with amountRefundable set to
            // null, so no refundable amount is reported alongside refundable false.
            if (!this.refundable){
                this.amountRefundable = null;
            }
        }
    }
}

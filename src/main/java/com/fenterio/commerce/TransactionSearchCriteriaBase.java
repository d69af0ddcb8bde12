/*
 * Holds the criteria for a transaction search and checks them. The criteria are card number
 * fragments or a full card number, a transaction identifier with its date, a note, an amount, a
 * merchant reference, transaction types, paging, and a from/to date range. The identification
 * setters keep a transaction identifier apart from the card number criteria. The per-criterion
 * availability fields, all OPTIONAL by default, are what the availability getters return. validate
 * gathers date range, length and combination errors into one ECLValidationErrors, and
 * validDateRange can also be called on its own.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLStringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

abstract class TransactionSearchCriteriaBase implements ECLTransactionSearchCriteriaInterface
{
    /**
     * Number of seconds in a 24 hour day ( doesn't make allowance for a 23 or 25 hour day )
     */
    private static final long SECONDS_PER_DAY = 86400;

    /**
     * Default for maximumDaysInDateRange, which validDateRange turns into milliseconds.
     */
    private static final int DEFAULT_MAX_DAYS_IN_DATE_RANGE = 31;

    protected String transactionIdentifier;
    protected Date transactionIdentifierDate;

    protected String lastFourDigitsOfCardNumber;
    protected String firstSixDigitsOfCardNumber;
    protected ECCSensitiveData cardNumber;
    protected String note;
    protected ECLMoney amount;

    protected int pageSize;
    protected int pageNumber;

    protected String merchantTransactionReference;

    /**
     * Null means all types are included; a non-null list, even an empty one, names the only types
     * to include.
     */
    protected ArrayList<ECLTransactionType> transactionTypes;

    protected int unusedCounter;

    /**
     * Maximum number of days allowed between the from and to dates
     */
    protected int maximumDaysInDateRange;

    TransactionSearchCriteriaBase()
    {
        unusedCounter = 0;

        maximumDaysInDateRange = DEFAULT_MAX_DAYS_IN_DATE_RANGE;

        /*
         * Default range ends at 23:59:59 today and starts seven days and one second earlier.
         */
        Calendar to = Calendar.getInstance();

        // Calendar.getInstance gives the current time in the default time zone; these four set
        // calls move it to the last whole second of today.
        to.set(Calendar.HOUR_OF_DAY, 23);
        to.set(Calendar.MINUTE, 59);
        to.set(Calendar.SECOND, 59);
        to.set(Calendar.MILLISECOND, 0);
        this.to = to.getTime();

        // The same Calendar is reused after its time was copied into this.to by getTime, so these
        // adds do not change to. Example: 23:59:59.000 today gives a from of 23:59:58.000 seven
        // days earlier.
        to.add(Calendar.DATE, (-7));
        to.add(Calendar.SECOND, -1);
        from = to.getTime();
    }

    //region" claims "

    protected ECLCriteriaAvailability pageSizeAvailability = ECLCriteriaAvailability.OPTIONAL;

    /**
     * Like pageSizeAvailability above, these fields are set before the constructor body runs and
     * are protected, so a subclass can change any of them; the availability getters return them as
     * they are.
     */
    protected ECLCriteriaAvailability pageNumberAvailability = ECLCriteriaAvailability.OPTIONAL;

    protected ECLCriteriaAvailability noteAvailability = ECLCriteriaAvailability.OPTIONAL;

    protected ECLCriteriaAvailability amountAvailability = ECLCriteriaAvailability.OPTIONAL;

    protected ECLCriteriaAvailability dateRangeAvailability = ECLCriteriaAvailability.OPTIONAL;

    protected ECLCriteriaAvailability transactionTypesAvailability = ECLCriteriaAvailability.OPTIONAL;

    protected ECLCriteriaAvailability merchantReferenceAvailability = ECLCriteriaAvailability.OPTIONAL;

    protected ECLCriteriaAvailability cardNumberAvailability = ECLCriteriaAvailability.OPTIONAL;

    protected ECLCriteriaAvailability firstSixAvailability = ECLCriteriaAvailability.OPTIONAL;

    protected ECLCriteriaAvailability lastFourAvailability = ECLCriteriaAvailability.OPTIONAL;

    protected ECLCriteriaAvailability transactionIdentifierAvailability = ECLCriteriaAvailability.OPTIONAL;

    //endregion

    //region" properties "

    @Override
    public void setTransactionTypesToIncludeToAll()
    {
        transactionTypes = null; // To include all is the same as null - so do it here
    }

    @Override
    public void addTransactionTypeToInclude( ECLTransactionType type )
    {
        // The list is created on the first add, and a type already present is not added again, so
        // repeated adds leave one entry.
        if( transactionTypes == null ) transactionTypes = new ArrayList<ECLTransactionType>();
        if( ! transactionTypes.contains( type )) transactionTypes.add( type );
    }

    @Override
    public List<ECLTransactionType> getTransactionTypes()
    {
        // Returns the internal list itself, or null when all types are included.
        return transactionTypes;
    }

    @Override
    public void removeTransactionTypeToInclude( ECLTransactionType type )
    {
        // Removing the last type leaves an empty list rather than null, which is not the same as
        // including all types.
        if( transactionTypes != null ) transactionTypes.remove( type );
    }

    @Override
    public String getLastFourDigitsOfCardNumber()
    {
        return lastFourDigitsOfCardNumber;
    }

    @Override
    public void setLastFourDigitsOfCardNumber( String value )
    {
        // Setting last four does not clear first six, so the two fragments can be combined. A null
        // value clears nothing else.
        this.lastFourDigitsOfCardNumber = value;

        // Setting any non null value clears the other identification values
        if( value != null )
        {
            this.cardNumber = null;
            this.transactionIdentifier = null;
            this.transactionIdentifierDate = null;
        }
    }

    @Override
    public String getFirstSixDigitsOfCardNumber()
    {
        return firstSixDigitsOfCardNumber;
    }

    @Override
    public void setFirstSixDigitsOfCardNumber( String value ) {
        this.firstSixDigitsOfCardNumber = value;

        // Setting any non null value clears the other identification values
        if( value != null )
        {
            this.cardNumber = null;
            this.transactionIdentifier = null;
            this.transactionIdentifierDate = null;
        }
    }

    @Override
    public ECCSensitiveData getCardNumber()
    {
        return cardNumber;
    }

    @Override
    public void setCardNumber( ECCSensitiveData value )
    {
        // A full card number replaces both fragments as well as the transaction identifier and its
        // date.
        this.cardNumber = value;

        // Setting any non null value clears the other identification values
        if( value != null )
        {
            this.lastFourDigitsOfCardNumber = null;
            this.firstSixDigitsOfCardNumber = null;
            this.transactionIdentifier = null;
            this.transactionIdentifierDate = null;
        }
    }

    @Override
    public String getTransactionIdentifier()
    {
        return transactionIdentifier;
    }

    @Override
    public void setTransactionIdentifier( String value, Date date)
    {
        this.transactionIdentifier = value;
        // The date is stored even when value is null, and a null value leaves the card criteria in
        // place.
        this.transactionIdentifierDate = date;

        // Setting any non null value clears the other identification values
        if( value != null )
        {
            this.lastFourDigitsOfCardNumber = null;
            this.firstSixDigitsOfCardNumber = null;
            this.cardNumber = null;
        }
    }

    @Override
    public ECLCriteriaAvailability getAvailabilityOfSearchingForLastFourOfCardNumber() {
        return lastFourAvailability;
    }

    @Override
    public ECLCriteriaAvailability getAvailabilityOfSearchingForFirstSixOfCardNumber() {
        return firstSixAvailability;
    }

    @Override
    public ECLCriteriaAvailability getAvailabilityOfSearchingForCardNumber() {
        return cardNumberAvailability;
    }

    @Override
    public ECLCriteriaAvailability getAvailabilityOfSearchingForTransactionIdentifier() {
        return transactionIdentifierAvailability;
    }

    @Override
    public ECLCriteriaAvailability getAvailabilityOfSearchingForDateRange()
    {
        return dateRangeAvailability;
    }

    @Override
    public ECLCriteriaAvailability getAvailabilityOfSearchingForNote()
    {
        return noteAvailability;
    }

    @Override
    public ECLCriteriaAvailability getAvailabilityOfSearchingForAmount()
    {
        return amountAvailability;
    }

    @Override
    public ECLCriteriaAvailability getAvailabilityOfChangingSearchPageSizeOfResults()
    {
        return pageSizeAvailability;
    }

    @Override
    public ECLCriteriaAvailability getAvailabilityOfReturningSpecificPageNumberOfSearchResults()
    {
        return pageNumberAvailability;
    }

    @Override
    public ECLCriteriaAvailability getAvailabilityOfSearchingForTransactionTypes()
    {
        return transactionTypesAvailability;
    }

    @Override
    public ECLCriteriaAvailability getAvailabilityOfSearchingForMerchantTransactionReference()
    {
        return merchantReferenceAvailability;
    }

    @Override
    public int getPageSize()
    {
        // pageSize and pageNumber stay at zero, the int default, until they are set.
        return pageSize;
    }

    @Override
    public void setPageSize(int value)
    {
        pageSize = value;
    }

    @Override
    public int getPageNumber()
    {
        return pageNumber;
    }

    @Override
    public void setPageNumber(int value)
    {
        pageNumber = value;
    }

    @Override
    public int getMaximumNumberOfDaysInDateRange()
    {
        return maximumDaysInDateRange;
    }

    protected Date from;

    protected Date to;

    @Override
    public Date getFrom()
    {
        // from and to are first set by the constructor. The setters accept any value, including
        // null, and checking is left to validate.
        return from;
    }

    @Override
    public void setFrom(Date value)
    {
        from = value;
    }

    @Override
    public Date getTo()
    {
        return to;
    }

    @Override
    public void setTo(Date value)
    {
        to = value;
    }

    @Override
    public String getNote() {
        return note;
    }

    @Override
    public void setNote(String value)
    {
        note = value;
    }

    @Override
    public String getMerchantTransactionReference()
    {
        return merchantTransactionReference;
    }

    @Override
    public void setMerchantTransactionReference( String value)
    {
        // When ECLStringUtil.isNullOrEmpty(value, true) reports the value as null or empty, the
        // call is ignored and the old reference stays, so this setter cannot clear it. Otherwise
        // the value is stored trimmed, so " A1 " becomes "A1".
        if (!ECLStringUtil.isNullOrEmpty(value, true)) merchantTransactionReference = value.trim();
    }

    @Override
    public ECLMoney getAmount()
    {
        return amount;
    }

    @Override
    public void setAmount( ECLMoney value)
    {
        this.amount = value;
    }

    @Override
    public Date getTransactionIdentifierDate()
    {
        return this.transactionIdentifierDate;
    }

    @Override
    public int getDefaultPageSize()
    {
        // Returns the current pageSize, so it follows setPageSize instead of holding a fixed
        // default.
        return this.pageSize;
    }

    //endregion

    //region" method "

    @Override
    public ECCError validDateRange( Date from, Date to )
    {
        // If either date is null, no check is made and null is returned, which validate takes as
        // no error.
        if( from != null && to != null )
        {
            // Negative when to is earlier than from; that case is reported before the width check.
            long spanInMilliseconds = to.getTime() - from.getTime();

            // Check To is not earlier than From
            if( spanInMilliseconds < 0 )
            {
                return new ECLCommerceError( ECLCommerceError.Codes.ECLTransactionValidationStartDateAfterEnd );
            }

            // Check range is not too large
            if( spanInMilliseconds > ( maximumDaysInDateRange * 1000L * SECONDS_PER_DAY) )
            {
                // The 1000L keeps the product in long arithmetic: with the default of 31 days the
                // limit is 31 × 1000 × 86400 = 2,678,400,000 ms, which is beyond int range. A span
                // exactly at the limit passes.
                return new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionValidationDateRangeTooWide );
            }
        }

        return null;
    }

    @Override
    public ECLValidationErrors validate()
    {
        ECLValidationErrors errors = new ECLValidationErrors();

        // When date ranges are NEVER available, from and to are not checked at all.
        if( this.dateRangeAvailability != ECLCriteriaAvailability.NEVER )
        {
            ECCError dateError = this.validDateRange( from, to );
            if( dateError != null ) errors.addError( dateError );
        }

        // Null and empty both count as absent, with length 0. Only the length is tested, so "123"
        // adds a wrong length error while "1234" passes.
        int lastFourLength = this.getLastFourDigitsOfCardNumber() == null ? 0 : this.getLastFourDigitsOfCardNumber().length();
        if( lastFourLength > 0 && lastFourLength != 4 )
        {
            errors.addErrorCode(ECLCommerceError.Codes.ECLTransactionValidationLastFourWrongLength );
        }

        int firstSixLength = this.getFirstSixDigitsOfCardNumber() == null ? 0 : this.getFirstSixDigitsOfCardNumber().length();
        // Same rule for first six: a length from 1 to 5, or above 6, adds an error.
        if( firstSixLength > 0 && firstSixLength != 6 )
        {
            errors.addErrorCode(ECLCommerceError.Codes.ECLTransactionValidationFirstSixWrongLength );
        }

        // A transaction identifier may not be combined with any card number criteria
        if( this.transactionIdentifier != null )
        {
            // Through the setters shown here, a non-null identifier leaves every card criterion
            // null. This error therefore arises when the protected fields are combined directly.
            if( firstSixLength > 0 || lastFourLength > 0 || ( cardNumber != null && cardNumber.getLength() > 0 ) )
            {
                errors.addErrorCode(ECLCommerceError.Codes.ECLTransactionValidationHasTransactionId );
            }
        }

        // Every error found is collected rather than stopping at the first, so one call can report
        // several; an empty result means the criteria passed.
        return errors;
    }

    //endregion
}

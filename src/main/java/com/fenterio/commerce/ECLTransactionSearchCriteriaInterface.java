/*
 * Holds the values of a transaction search and tells which of them the account can search by. The
 * values are the included transaction types, card number pieces, an identifier with its date, a
 * date range, a note, an amount, a merchant reference and paging. Each value has a get/set pair,
 * and each kind of criterion has a getAvailabilityOf… query that returns an
 * ECLCriteriaAvailability. validate gathers problems with the current values, and validDateRange
 * checks a given range on its own. ECLTransactionSearchListener receives this same criteria object
 * back with the outcome.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLMoney;

import java.util.Date;
import java.util.List;

/**
 * What to search past transactions by, and which criteria the account supports.
 */
public interface ECLTransactionSearchCriteriaInterface {

    /**
     * Types are chosen either all at once with this call or one by one with add and remove, and
     * read back as a list.
     */
    void setTransactionTypesToIncludeToAll();

    void addTransactionTypeToInclude(ECLTransactionType type);

    void removeTransactionTypeToInclude(ECLTransactionType type);

    List<ECLTransactionType> getTransactionTypes();

    String getLastFourDigitsOfCardNumber();

    void setLastFourDigitsOfCardNumber(String value);

    String getFirstSixDigitsOfCardNumber();

    void setFirstSixDigitsOfCardNumber(String value);

    /**
     * The full card number is held as ECCSensitiveData, while the first six and last four digits
     * are plain Strings.
     */
    ECCSensitiveData getCardNumber();

    void setCardNumber(ECCSensitiveData value);

    String getTransactionIdentifier();

    Date getTransactionIdentifierDate();

    /**
     * The identifier and its date are set together in one call but read back through separate
     * getters.
     */
    void setTransactionIdentifier(String value, Date date);

    ECLCriteriaAvailability getAvailabilityOfSearchingForLastFourOfCardNumber();

    ECLCriteriaAvailability getAvailabilityOfSearchingForFirstSixOfCardNumber();

    ECLCriteriaAvailability getAvailabilityOfSearchingForCardNumber();

    ECLCriteriaAvailability getAvailabilityOfSearchingForTransactionIdentifier();

    ECLCriteriaAvailability getAvailabilityOfSearchingForDateRange();

    ECLCriteriaAvailability getAvailabilityOfSearchingForNote();

    ECLCriteriaAvailability getAvailabilityOfSearchingForAmount();

    ECLCriteriaAvailability getAvailabilityOfChangingSearchPageSizeOfResults();

    ECLCriteriaAvailability getAvailabilityOfReturningSpecificPageNumberOfSearchResults();

    ECLCriteriaAvailability getAvailabilityOfSearchingForTransactionTypes();

    ECLCriteriaAvailability getAvailabilityOfSearchingForMerchantTransactionReference();

    /**
     * The default page size is read separately from the page size currently set.
     */
    int getDefaultPageSize();

    int getPageSize();

    void setPageSize(int value);

    int getPageNumber();

    void setPageNumber(int value);

    /**
     * The largest number of days a from–to range may span; validDateRange takes the range as
     * arguments, so it can be checked before setFrom and setTo.
     */
    int getMaximumNumberOfDaysInDateRange();

    Date getFrom();

    void setFrom(Date value);

    Date getTo();

    void setTo(Date value);

    String getNote();

    void setNote(String value);

    String getMerchantTransactionReference();

    void setMerchantTransactionReference(String value);

    ECLMoney getAmount();

    void setAmount(ECLMoney value);

    /**
     * @return null when the range can be searched, else the reason it cannot
     */
    ECCError validDateRange(Date from, Date to);

    /**
     * Returns the problems with the values currently set as ECLValidationErrors.
     */
    ECLValidationErrors validate();
}

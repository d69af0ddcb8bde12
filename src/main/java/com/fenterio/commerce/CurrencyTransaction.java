package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLHealthcareAmount;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLMoneyUtil;
import com.fenterio.commerce.datatype.ECLServiceFeePreference;
import com.fenterio.commerce.datatype.ECLStringUtil;
import com.fenterio.commerce.datatype.ECLTax;
import com.fenterio.commerce.datatype.ECLTaxType;
import com.fenterio.commerce.datatype.ECLTransactionLevel3Info;
import com.fenterio.commerce.datatype.ECLTransactionLineItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Currency transaction holding subtotal, discount, per-type taxes, gratuity and line items. The
 * item list freezes at the first state change.
 */
public class CurrencyTransaction extends Transaction implements ECLCurrencyTransactionInterface, ECLItemizableInterface {

    /**
     * At most one tax per type; a later setTax for a type replaces the earlier one. LinkedHashMap
     * keeps the order in which each type was first set.
     */
    private final HashMap<ECLTaxType, ECLTax> taxesByType = new LinkedHashMap<>();
    /**
     * Guards the items list. itemsModifiable is volatile instead, because onStateChange writes it
     * without taking this lock.
     */
    protected final Object lock = new Object();
    protected final List<ECLTransactionLineItem> items = new ArrayList<>();

    private boolean gratuityRequested = false;
    private boolean gratuityCustomAmountEntryAllowed = false;
    private final List<ECLGratuityQuickValue> gratuityQuickValues = new ArrayList<>();

    private boolean gratuityProvided;
    private ECLMoney gratuityAmount;
    private ECLMoney gratuityOnCardReader;
    private boolean skipAmountOnCardEntryPrompt = false;

    private final ECLMoney subtotal;
    private boolean discountProvided;
    private ECLMoney discount;
    private final boolean ivuEnabled;
    private volatile boolean itemsModifiable;
    private String note;
    private String merchantTransactionReference;
    private String originalTransactionIdentifier;
    private boolean taxInclusive;
    private ECLHealthcareAmount healthcareAmount;
    protected final ECLTransactionLevel3Info level3TransactionInfo;

    /**
     * Primary constructor
     *
     * @param subtotal                        The subtotal
     * @param typeParam                       The transaction type
     * @param currentTerminalConfiguration    The current terminal configuration
     * @param level3TransactionInfo           The item and tax information
     */
    public CurrencyTransaction(ECLMoney subtotal,
                               ECLTransactionType typeParam,
                               ECLTerminalConfiguration currentTerminalConfiguration,
                               ECLTransactionLevel3Info level3TransactionInfo) {

        super(typeParam);

        this.subtotal = subtotal;
        // Starts true and nothing sets it false, so isDiscountRequired always returns false.
        this.discountProvided = true;
        // A null configuration means IVU is off, so setTax rejects IVU tax types.
        this.ivuEnabled = currentTerminalConfiguration != null &&
                currentTerminalConfiguration.isIvuEnabled();
        this.itemsModifiable = true;

        this.level3TransactionInfo = level3TransactionInfo;
    }

    /**
     * Initializes the transaction without Level 3 data.
     *
     * @param subtotal                        The subtotal
     * @param typeParam                       The transaction type
     * @param currentTerminalConfiguration    The current terminal configuration
     */
    public CurrencyTransaction(final ECLMoney subtotal,
                               final ECLTransactionType typeParam,
                               final ECLTerminalConfiguration currentTerminalConfiguration) {

        this(subtotal, typeParam, currentTerminalConfiguration, null);
    }

    /**
     * Initializes the transaction without Level 3 data and ivu.
     *
     * @param subtotal  The subtotal
     * @param typeParam The transaction type
     */
    public CurrencyTransaction(final ECLMoney subtotal,
                               final ECLTransactionType typeParam) {


        this(subtotal, typeParam, null);
    }

    /**
     * Returns the subtotal
     *
     * @see ECLCurrencyTransactionInterface#getSubtotal()
     */
    @Override
    public ECLMoney getSubtotal() {
        return subtotal;
    }

    /**
     * Returns the discount
     *
     * @see ECLCurrencyTransactionInterface#getDiscount()
     */
    @Override
    public ECLMoney getDiscount() {
        return discount;
    }

    /**
     * Sets the discount
     *
     * @param value The discount
     *
     * @see ECLCurrencyTransactionInterface#setDiscount(ECLMoney)
     */
    @Override
    public void setDiscount(final ECLMoney value) {

        // Discounting pre-auth-based transactions is not supported.
        if (!ECLTransactionType.isPreAuthBased(getType())) {

            // For pre-auth types the call is ignored silently: no exception, and the discount
            // stays unchanged.
            discountProvided = true;
            discount = value;
        }
    }

    /**
     * Returns the taxes
     *
     * @see ECLCurrencyTransactionInterface#getTaxes()
     */
    @Override
    public Collection<ECLTax> getTaxes() {
        // Read-only view over the map. Values follow first-insertion order per type, even after a
        // type is replaced.
        return Collections.unmodifiableMap(taxesByType).values();
    }

    @Override
    public ECLMoney getTax() {
        return ECLMoneyUtil.getTaxesTotal(taxesByType.values());
    }

    @Override
    @Deprecated
    public void setTax(final ECLMoney tax) {
        // Stores under SALE_GENERAL, replacing any earlier SALE_GENERAL tax.
        setTax(tax, ECLTaxType.SALE_GENERAL);
    }

    @Override
    public void setTax(final ECLMoney tax, final ECLTaxType taxType) {
        // A null tax type is ignored silently and nothing is stored.
        if (taxType != null) {
            switch (taxType) {
                case IVU_MUNICIPALITY:
                case IVU_STATE:
                    // Only IVU types require a non-null amount. Other types may store a null
                    // amount.
                    if (tax == null) {
                        throw new IllegalArgumentException(taxType.toString() + " tax must be not null");
                    }
                    // IVU needs both the terminal flag and factory support. It throws before the
                    // put, so the map is left unchanged.
                    if (!ivuEnabled || !ECLCommerceExtension.Instance.getCommerceFactory().isTaxTypeSupported(taxType)) {
                        throw new IllegalArgumentException(taxType.toString() + " is not supported");
                    }
                    break;
            }
            taxesByType.put(taxType, new ECLTax(taxType, tax));
        }
    }

    /**
     * Returns the transaction total
     *
     * @see ECLCurrencyTransactionInterface#getTotal()
     */
    @Override
    public ECLMoney getTotal() {

        if (isGratuityAmountSpecified()) {

            // Example: subtotal 10.00, discount 1.00, tax 0.90 not inclusive, gratuity 2.00 gives
            // 9.90 + 2.00 = 11.90.
            return ECLMoneyUtil.add(getTotalWithoutGratuity(), getGratuity()
                    .getAmount());
        }

        return getTotalWithoutGratuity();
    }

    /**
     * Returns the transaction total excluding the gratuity
     *
     * @see ECLCurrencyTransactionInterface#getTotalWithoutGratuity()
     */
    @Override
    public ECLMoney getTotalWithoutGratuity() {

        // A null subtotal throws NullPointerException here.
        ECLMoney total = new ECLMoney(getSubtotal().getCurrencyCode(), getSubtotal().getAmount());

        // Has a discount amount been explicitly provided?
        if (discountProvided && discount != null) {

            // A provided but null discount subtracts nothing.
            total = ECLMoneyUtil.subtract(total, getDiscount());
        }

        // Taxes are added only when they are not already included in the subtotal.
        if (!this.taxInclusive) {
            // Example: tax-inclusive subtotal 10.00 with tax 0.90 stays 10.00. Otherwise it
            // becomes 10.90.
            total = ECLMoneyUtil.add(total, getTax());
        }

        return total;
    }

    /**
     * @see ECLCurrencyTransactionInterface#isTaxRequired()
     */
    @Override
    public boolean isTaxRequired() {

        // Always false in this class.
        return false;
    }

    /**
     * @see ECLCurrencyTransactionInterface#isGratuityRequired()
     */
    @Override
    public boolean isGratuityRequired() {

        // Gratuity amounts are not allowed on pre-auth transactions.
        return !ECLTransactionType.isPreAuthBased(getType()) && !gratuityProvided;
    }

    /**
     * @see ECLCurrencyTransactionInterface#isDiscountRequired()
     */
    @Override
    public boolean isDiscountRequired() {

        // Discounts are not allowed on pre-auth transactions.
        return !ECLTransactionType.isPreAuthBased(getType()) && !discountProvided;
    }

    /**
     * @see ECLCurrencyTransactionInterface#getNote()
     */
    @Override
    public String getNote() {
        return note;
    }

    /**
     * @see ECLCurrencyTransactionInterface#setNote(String)
     */
    @Override
    public void setNote(final String value) {
        note = value;
    }

    /**
     * @see ECLCurrencyTransactionInterface#getIsTaxInclusive()
     */
    @Override
    public boolean getIsTaxInclusive() {
        return taxInclusive;
    }

    /**
     * @see ECLCurrencyTransactionInterface#setIsTaxInclusive(boolean)
     */
    @Override
    public void setIsTaxInclusive(boolean isTaxInclusive) {
        this.taxInclusive = isTaxInclusive;
    }

    /**
     * Adds an {@link ECLTransactionLineItem} to the transaction
     *
     * @see ECLItemizableInterface#addItem(ECLTransactionLineItem)
     */
    @Override
    public boolean addItem(final ECLTransactionLineItem item) {

        synchronized (lock) {

            // Items may not be added once the item list has been locked.
            if (!itemsModifiable || items.contains(item)) {
                // Also returns false for an item already in the list (by equals), so each item
                // appears at most once.
                return false;
            }

            items.add(item);

            return true;
        }
    }

    /**
     * Removes an {@link ECLTransactionLineItem} from the transaction.
     *
     * @param item The {@link ECLTransactionLineItem} to remove.
     *
     * @see ECLItemizableInterface#removeItem(ECLTransactionLineItem)
     */
    @Override
    public boolean removeItem(final ECLTransactionLineItem item) {

        synchronized (lock) {

            // Items may not be removed once the item list has been locked.
            if (!itemsModifiable) {
                return false;
            }

            // False both when the list is locked and when the item is not present.
            return items.remove(item);
        }
    }

    /**
     * Removes all {@link ECLTransactionLineItem Line Items} from the transaction.
     *
     * @see ECLItemizableInterface#clearItems()
     */
    @Override
    public boolean clearItems() {

        synchronized (lock) {

            // Items may not be removed once the item list has been locked.
            if (!itemsModifiable) {
                return false;
            }

            items.clear();
            return true;
        }
    }

    /**
     * Returns the transaction {@link ECLTransactionLineItem Line Items}.
     *
     * @see ECLItemizableInterface#getItems()
     */
    @Override
    public List<ECLTransactionLineItem> getItems() {

        // The returned view tracks later changes to items. The lock covers only creating the view,
        // not reading through it.
        synchronized (lock) {

            // This collection must not be modified.  It is intentionally not defensively copied.
            return Collections.unmodifiableList(items);
        }
    }

    /**
     * @Hide
     * Sets the {@link ECLMoney} value of the optional gratuity amount
     * collected by the card reader.
     *
     * @param gratuity The {@link ECLMoney} value of the gratuity
     *
     */
    public void setGratuityOnCardReader(final ECLMoney gratuity) {
        gratuityOnCardReader = gratuity;
    }

    /**
     * @Hide
     * Gets the {@link ECLMoney} value of the gratuity, combining the amount
     * set by the host application with the amount collected by the card reader.
     *
     * @return The {@link ECLMoney} value of the gratuity
     *
     */
    @Override
    public ECLMoney getGratuity() {
        // The host amount plus the card reader amount. With no host amount, the reader amount
        // alone is returned, which may be null.
        return gratuityAmount == null ?
                gratuityOnCardReader :
                ECLMoneyUtil.add(gratuityAmount, gratuityOnCardReader);
    }

    /**
     * Sets the {@link ECLMoney} value of the optional gratuity amount
     * provided by the host application.
     *
     * @param gratuity The {@link ECLMoney} value of the gratuity
     *
     * @see ECLCurrencyTransactionInterface#setGratuity(ECLMoney)
     */
    @Override
    public void setGratuity(final ECLMoney gratuity) {

        // Gratuity amounts are not allowed on pre-auth transactions.
        if (!ECLTransactionType.isPreAuthBased(getType())) {

            // Set even when gratuity is null, so any call on a non-pre-auth type makes
            // isGratuityRequired false.
            gratuityProvided = true;
            gratuityAmount = gratuity;
        }
    }

    /**
     * Returns a {@link Boolean} value indicating whether gratuity is
     * requested by the host application.
     *
     * @return A {@link Boolean} value indicating whether gratuity is
     *          requested by the host application
     *
     * @see ECLCurrencyTransactionInterface#isGratuityRequested()
     */
    @Override
    public boolean isGratuityRequested() {
        return this.gratuityRequested;
    }

    /**
     * @see ECLCurrencyTransactionInterface#setGratuityRequested(boolean)
     */
    @Override
    public void setGratuityRequested(boolean isGratuityRequested) {
        this.gratuityRequested = isGratuityRequested;
    }

    /**
     * Returns a {@link Boolean} value indicating whether a gratuity amount
     * has been specified either by the host application, the card reader,
     * or both.
     *
     * @return A {@link Boolean} value indicating whether a gratuity amount
     * has been specified either by the host application, the card reader,
     * or by both.
     */
    @Override
    public boolean isGratuityAmountSpecified() {

        // True if the host, the card reader, or both supplied a gratuity.
        return getGratuity() != null;
    }

    /**
     * @see ECLCurrencyTransactionInterface#setGratuityCustomAmountEntryAllowed(boolean)
     */
    @Override
    public void setGratuityCustomAmountEntryAllowed(boolean isCustomAmountEntryAllowed) {
        this.gratuityCustomAmountEntryAllowed = isCustomAmountEntryAllowed;
    }

    /**
     * @see ECLCurrencyTransactionInterface#isGratuityCustomAmountEntryAllowed()
     */
    @Override
    public boolean isGratuityCustomAmountEntryAllowed() {
        return this.gratuityCustomAmountEntryAllowed;
    }

    /**
     * @see ECLCurrencyTransactionInterface#setGratuityQuickValues(List)
     */
    @Override
    public void setGratuityQuickValues(List<ECLGratuityQuickValue> gratuityQuickValues) {
        // Copies into the owned list, so later changes to the caller's list have no effect. A null
        // argument throws from addAll after the list was already cleared.
        this.gratuityQuickValues.clear();
        this.gratuityQuickValues.addAll(gratuityQuickValues);
    }

    /**
     * @see ECLCurrencyTransactionInterface#getGratuityQuickValues()
     */
    @Override
    public List<ECLGratuityQuickValue> getGratuityQuickValues() {
        // Returns the internal list itself; caller changes alter this transaction's quick values.
        return this.gratuityQuickValues;
    }

    /**
     * Returns a {@link String} value containing the host application's
     * own internal transaction reference value.
     *
     * @return A {@link String} value containing the host application's
     * own internal transaction reference value.
     *
     * @see ECLCurrencyTransactionInterface#getMerchantTransactionReference()
     */
    @Override
    public String getMerchantTransactionReference() {
        return merchantTransactionReference;
    }

    /**
     * Sets a {@link String} value containing the host application's
     * own internal transaction reference value.
     *
     * @param ref A {@link String} value containing the host application's
     * own internal transaction reference value.
     *
     * @see ECLCurrencyTransactionInterface#setMerchantTransactionReference(String)
     */
    @Override
    public void setMerchantTransactionReference(String ref) {
        // Null or empty input leaves any previous reference in place rather than clearing it.
        // Stored values are trimmed.
        if (ECLStringUtil.isNullOrEmpty(ref, true))
            return;
        merchantTransactionReference = ref.trim();
    }

    /**
     * Returns a {@link String} value containing the ECL transaction
     * identifier for the original transaction of a credit.
     *
     * @return A {@link String} value containing the ECL transaction
     * identifier for the original transaction of a credit.
     *
     * @see ECLCurrencyTransactionInterface#getOriginalTransactionIdentifier()
     */
    @Override
    public String getOriginalTransactionIdentifier() {
        return originalTransactionIdentifier;
    }

    /**
     * Sets a {@link String} value containing the ECL transaction
     * identifier for the original transaction of a credit.
     *
     * @param transactionIdentifier A {@link String} value containing the ECL transaction
     * identifier for the original transaction of a credit.
     */
    public void setOriginalTransactionIdentifier(String transactionIdentifier) {
        this.originalTransactionIdentifier = transactionIdentifier;
    }

    /**
     * @see ECLCurrencyTransactionInterface#getHealthcareAmount()
     */
    @Override
    public ECLHealthcareAmount getHealthcareAmount() {
        return healthcareAmount;
    }

    /**
     * @see ECLCurrencyTransactionInterface#setHealthcareAmount(ECLHealthcareAmount)
     */
    @Override
    public void setHealthcareAmount(ECLHealthcareAmount healthcareAmount) {
        this.healthcareAmount = healthcareAmount;
    }

    @Override
    public boolean getSkipAmountOnCardEntryPrompt() {
        return skipAmountOnCardEntryPrompt;
    }

    @Override
    public void setSkipAmountOnCardEntryPrompt(boolean skipAmountOnCardEntryPrompt) {
        this.skipAmountOnCardEntryPrompt = skipAmountOnCardEntryPrompt;
    }

    @Override
    public ECLCurrencyCode getCurrencyCode() {
        // A null subtotal yields a null currency instead of throwing.
        return subtotal != null ? subtotal.getCurrencyCode() : null;
    }

    @Override
    void onStateChange() {
        // One-way: nothing sets it back to true, so items stay locked after any state change.
        itemsModifiable = false;
    }

    @Override
    public void updateCardReaderTransactionDetails(ECLCardReaderTransactionDetails cardReaderTransactionDetails, ECLAccountInterface account) {
        // Without an account, the card reader details are left untouched.
        if(account == null) {
            return;
        }

        ECLTerminalConfiguration terminalConfiguration = account.getTerminalConfiguration();
        if (terminalConfiguration != null) {
            ECLServiceFeePreference serviceFeePreference = terminalConfiguration.getServiceFeePreference();
            // The skip flag reaches the reader only when the terminal allows a service fee.
            // Otherwise the reader keeps its own setting.
            if (serviceFeePreference != null && serviceFeePreference.isAllowServiceFee()) {
                cardReaderTransactionDetails.setSkipAmountOnCardEntryPrompt(skipAmountOnCardEntryPrompt);
            }
        }
    }
}

package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLEmvApplicationProviderRid;
import com.fenterio.commerce.datatype.ECLExtraChargeInfo;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLSignatureOption;
import com.fenterio.commerce.datatype.ECLTerminalCardholderInputMode;
import com.fenterio.commerce.datatype.ECLTriState;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Provides details of the circumstances of a transaction.
 */
public class ECLCardReaderTransactionDetails {
    /**
     * This counter is static and shared by every instance. Consecutive generated numbers therefore
     * differ across all transactions, not only within one object.
     */
    private static long lastSystemTraceCounter = 0;
    private String merchantTransactionReference;
    private String originalTransactionId;
    private String originalTransactionMaskedPan;
    /**
     * Flag to determine if the amount is skipped on the card entry prompt.
     */
    private boolean skipAmountOnCardEntryPrompt;
    private ECLTenderType tenderType;
    private ECLMoney gratuity;
    private ECLMoney cashbackLimit;
    private boolean dccSupported;
    private boolean cashbackSupported;
    private boolean gratuitySupported;
    private boolean gratuityCustomAmountAllowed;
    private ECLLanguageInformation transactionLanguage;
    private boolean nonEmvCreditSignatureRequired;
    private String originalTransactionAid;
    private ECLTriState cardPresent;
    private ECLExtraChargeInfo extraChargeInfo;
    private ECLTerminalConfiguration serverTerminalConfiguration;
    private String avsZipCode;
    private final List<ECLGratuityQuickValue> gratuityQuickValues = new ArrayList<>();
    private ECLCardEntryType cardEntryType = ECLCardEntryType.UNSET;
    private ECLEmvApplicationProviderRid applicationProviderRid = ECLEmvApplicationProviderRid.UNSET;
    private ECLSignatureOption signatureOption = ECLSignatureOption.DISABLED;
    private ECLTerminalCardholderInputMode terminalCardholderInputMode = ECLTerminalCardholderInputMode.UNSET;
    /**
     * Stays null until it is either set or generated.
     */
    private String systemTraceAuditNumber = null;
    /**
     * Set to all the supported card reader modes for interacting with the customer.
     */

    private EnumSet<ECLCardEntryType> entryModes = EnumSet.of(
            ECLCardEntryType.EMV_CONTACT,
            ECLCardEntryType.EMV_PROXIMITY,
            ECLCardEntryType.SWIPE,
            ECLCardEntryType.MSD_PROXIMITY,
            ECLCardEntryType.MOBILE);

    /**
     * The list of allowed card types to use in the current transaction.
     * The initial values are credit and debit.
     */
    private EnumSet<ECLCardType> allowedCards = EnumSet.of(ECLCardType.CREDIT, ECLCardType.DEBIT);

    private final ECLTransactionType type;
    private final ECLMoney total;
    /**
     * Starts as null, meaning no bypass value has been given.
     */
    private String bypassCreditSurcharge;
    private final boolean reverseAllowed;

    /**
     * Create an object containing the details of the reader transaction.
     *
     * @param type The type of transaction.
     * @param total The total value of the transaction in terminal currency.
     */
    public ECLCardReaderTransactionDetails(ECLTransactionType type, ECLMoney total) {
        this.type = type;
        this.total = total;
        this.bypassCreditSurcharge = null;
        // Worked out once from the type. Because the type is final, this value can never disagree
        // with it.
        this.reverseAllowed = ECLTransactionType.isReverseAllowed(type);
    }

    /**
     * @param serverTerminalConfiguration terminal configuration retrieved from the server
     */
    public void setServerTerminalConfiguration(ECLTerminalConfiguration serverTerminalConfiguration) {
        this.serverTerminalConfiguration = serverTerminalConfiguration;
    }

    public ECLTerminalConfiguration getServerTerminalConfiguration() {
        return serverTerminalConfiguration;
    }

    /**
     * @param is true if a signature is required for non-EMV credit transactions.
     */
    public void setIsNonEmvCreditSignatureRequired(boolean is) {
        nonEmvCreditSignatureRequired = is;
    }

    public boolean isNonEmvCreditSignatureRequired() {
        return nonEmvCreditSignatureRequired;
    }

    /**
     * Get the signature option setting. The default setting is DISABLED.
     */

    public ECLSignatureOption getSignatureOption() {
        return signatureOption;
    }

    public void setSignatureOption(ECLSignatureOption signatureOption) {
        this.signatureOption = signatureOption;
    }

    /**
     * Add a supported card interaction mode.
     *
     * @param mode the card interaction mode.
     */
    public void addCardEntryType(ECLCardEntryType mode) {
        entryModes.add(mode);
    }

    /**
     * Add supported card interaction modes.
     *
     * @param modes the card interaction modes.
     */
    public void addCardEntryTypes(EnumSet<ECLCardEntryType> modes) {
        this.entryModes.addAll(modes);
    }

    /**
     * Remove a supported card interaction mode.
     *
     * @param cardEntryType the card interaction mode to remove.
     */
    public void removeCardEntryType(ECLCardEntryType cardEntryType) {
        entryModes.remove(cardEntryType);
    }

    /**
     * @param mode the card interaction modes to test for.
     * @return true if the supplied mode is selected.
     */
    public boolean doesSupportEntryMode(ECLCardEntryType mode) {
        return entryModes.contains(mode);
    }

    /**
     * Return present state of the transaction.
     *
     * @return ECL_TRISTATE_TRUE if the transaction is card present, ECL_TRISTATE_FALSE if not or
     * ECL_TRISTATE_UNKNOWN if either is possible.
     */
    public ECLTriState getCardPresent() {
        // Returns null until setCardPresent is called, because the field has no UNKNOWN default.
        return cardPresent;
    }

    ECLTransactionType getType() {
        return type;
    }

    ECLMoney getTotal() {
        return total;
    }

    /**
     * @return true if dynamic currency conversion is supported.
     */
    public boolean isDccSupported() {
        return dccSupported;
    }

    /**
     * @return true if cash back is supported.
     */
    public boolean isCashbackSupported() {
        return cashbackSupported;
    }

    /**
     * @return true if gratuity is supported.
     */
    public boolean isGratuitySupported() {
        return gratuitySupported;
    }

    /**
     * @return true if an alternative gratuity or tip value can be supplied.
     */
    public boolean isGratuityCustomAmountAllowed() {
        return gratuityCustomAmountAllowed;
    }

    /**
     * @return if gratuity is supported or required, returns a list of suggested values.
     */
    public List<ECLGratuityQuickValue> getGratuityQuickValues() {
        // Returns the internal list itself, so callers can change it directly.
        return gratuityQuickValues;
    }

    public ECLMoney getCashbackLimit() {
        return cashbackLimit;
    }

    public void setDccSupported(boolean dccSupported) {
        this.dccSupported = dccSupported;
    }

    /**
     * @param cardPresent set whether the transaction is a Card Present transaction.
     */
    public void setCardPresent(ECLTriState cardPresent) {
        this.cardPresent = cardPresent;
    }

    /**
     * Both a null limit and a zero amount count as "no cashback", which also clears any earlier
     * limit. For example, a limit of 0 makes isCashbackSupported false and getCashbackLimit null.
     */
    public void setCashbackSupported(ECLMoney cashbackLimit) {
        if (cashbackLimit != null && cashbackLimit.getAmount() != 0L) {
            this.cashbackSupported = true;
            this.cashbackLimit = cashbackLimit;
        } else {
            this.cashbackNotSupported();
        }
    }

    /**
     * The limit is cleared together with the flag, so getCashbackLimit is non-null only while
     * cashback is supported.
     */
    public void cashbackNotSupported() {
        this.cashbackSupported = false;
        this.cashbackLimit = null;
    }

    /**
     * @param gratuitySupported true if gratuity is supported.
     */
    public void setGratuitySupported(boolean gratuitySupported) {
        this.gratuitySupported = gratuitySupported;
    }

    /**
     * @param gratuityCustomAmountAllowed set to true if an alternative gratuity or tip value can be supplied.
     */
    public void setGratuityCustomAmountAllowed(boolean gratuityCustomAmountAllowed) {
        this.gratuityCustomAmountAllowed = gratuityCustomAmountAllowed;
    }

    /**
     * @param gratuityQuickValues if gratuity is supported or required, set a list of suggested values.
     */
    public void setGratuityQuickValues(List<ECLGratuityQuickValue> gratuityQuickValues) {
        // The list is cleared before copying, so a null argument throws after emptying it. The
        // copy means later changes to the caller's list have no effect here.
        this.gratuityQuickValues.clear();
        this.gratuityQuickValues.addAll(gratuityQuickValues);
    }

    public EnumSet<ECLCardType> getAllowedCards() {
        return allowedCards;
    }

    /**
     * The set is stored by reference, and getAllowedCards returns that same set.
     */
    public void setAllowedPaymentTypes(EnumSet<ECLCardType> allowedCards) {
        this.allowedCards = allowedCards;
    }

    public String getOriginalTransactionAid() {
        return originalTransactionAid;
    }

    /**
     * @param originalTransactionAid the Application Identifier (AID) from the original transaction.
     */
    public void setOriginalTransactionAid(String originalTransactionAid) {
        this.originalTransactionAid = originalTransactionAid;
    }

    /**
     * This replaces the set instead of emptying it, so no card entry type is supported until types
     * are added again.
     */
    public void clearCardEntryTypes() {
        this.entryModes = EnumSet.noneOf(ECLCardEntryType.class);
    }

    /**
     * @param terminalCardholderInputMode the cardholder input mode of the terminal.
     */
    public void setTerminalCardholderInputMode(ECLTerminalCardholderInputMode terminalCardholderInputMode) {
        this.terminalCardholderInputMode = terminalCardholderInputMode;
    }

    public ECLTerminalCardholderInputMode getTerminalCardholderInputMode() {
        return terminalCardholderInputMode;
    }

    public ECLLanguageInformation getTransactionLanguage() {
        return transactionLanguage;
    }

    public void setTransactionLanguage(ECLLanguageInformation transactionLanguage) {
        this.transactionLanguage = transactionLanguage;
    }

    /**
     * @return The system trace audit number (STAN) for the transaction if generated.
     */
    public String getSystemTraceAuditNumber() {
        return systemTraceAuditNumber;
    }

    /**
     * Set the system trace audit number (STAN) to be used with this transaction.
     * @param systemTraceAuditNumber the system trace audit number
     */
    public void setSystemTraceAuditNumber(String systemTraceAuditNumber) {
        this.systemTraceAuditNumber = systemTraceAuditNumber;
    }

    /**
     * Set the options for capturing a card.
     * @param cardEntryType the card entry type
     */
    public void setCardEntryType(ECLCardEntryType cardEntryType) {
        this.cardEntryType = cardEntryType;
    }

    public ECLCardEntryType getCardEntryType() {
        return cardEntryType;
    }

    public void setApplicationProviderRid(ECLEmvApplicationProviderRid applicationProviderRid) {
        this.applicationProviderRid = applicationProviderRid;
    }

    public ECLEmvApplicationProviderRid getApplicationProviderRid() {
        return applicationProviderRid;
    }

    public ECLExtraChargeInfo getExtraChargeInfo() {
        return extraChargeInfo;
    }

    public void setExtraChargeInfo(ECLExtraChargeInfo extraChargeInfo) {
        this.extraChargeInfo = extraChargeInfo;
    }

    /**
     * Generate a new system trace audit number for the next transaction.
     * @return the generated system trace audit number
     */
    public String generateSystemTraceAuditNumber() {
        long newSystemTraceAuditNumberCounter;

        // Takes digits 5 to 10 of the millisecond timestamp. For example, 1234567890123 gives the
        // string "678901" and the value 678901. The last two digits are dropped, so the value
        // changes every 100 ms and repeats about every 10^8 ms. When called again within the same
        // 100 ms, the loop keeps reading the clock until the value differs from the last one.
        do {
            newSystemTraceAuditNumberCounter = Long.valueOf(Long.toString(System.currentTimeMillis())
                    .substring(5, 11));
        } while (ECLCardReaderTransactionDetails.lastSystemTraceCounter == newSystemTraceAuditNumberCounter);
        // The counter is updated before formatting so the next call on any instance compares
        // against this value.
        ECLCardReaderTransactionDetails.lastSystemTraceCounter = newSystemTraceAuditNumberCounter;

        // format as a zero-padded six digit string
        systemTraceAuditNumber = String.format("%06d", newSystemTraceAuditNumberCounter);
        return systemTraceAuditNumber;
    }

    public String getBypassCreditSurcharge() {
        return bypassCreditSurcharge;
    }

    public void setBypassCreditSurcharge(String bypassCreditSurcharge) {
        this.bypassCreditSurcharge = bypassCreditSurcharge;
    }

    public String getAvsZipCode() {
        return avsZipCode;
    }

    public void setAvsZipCode(String avsZipCode) {
        this.avsZipCode = avsZipCode;
    }

    public boolean isReverseAllowed() {
        return reverseAllowed;
    }

    public void setMerchantTransactionReference(String merchantTransactionReference) {
        this.merchantTransactionReference = merchantTransactionReference;
    }

    public String getMerchantTransactionReference() {
        return merchantTransactionReference;
    }

    /**
     * Tender type
     * @param tenderType the tender type
     */
    public void setTenderType(ECLTenderType tenderType) {
        this.tenderType = tenderType;
    }

    public ECLTenderType getTenderType() {
        return this.tenderType;
    }

    /**
     * Gratuity amount in terminal currency
     * @param gratuity the gratuity amount
     */
    public void setGratuity(ECLMoney gratuity) {
        this.gratuity = gratuity;
    }

    public ECLMoney getGratuity() {
        return this.gratuity;
    }

    /**
     * Transaction ID to adjust, void, capture, reverse this transaction.
     * @param originalTransactionId the original transaction ID
     */
    public void setOriginalTransactionId(String originalTransactionId) {
        this.originalTransactionId = originalTransactionId;
    }

    public String getOriginalTransactionId() {
        return this.originalTransactionId;
    }

    /**
     * Masked PAN from the original transaction.
     * @param originalTransactionMaskedPan the masked PAN of the original transaction
     */
    public void setOriginalTransactionMaskedPan(String originalTransactionMaskedPan) {
        this.originalTransactionMaskedPan = originalTransactionMaskedPan;
    }

    public String getOriginalTransactionMaskedPan() {
        return this.originalTransactionMaskedPan;
    }

    public boolean getSkipAmountOnCardEntryPrompt() {
        return skipAmountOnCardEntryPrompt;
    }

    public void setSkipAmountOnCardEntryPrompt(boolean skipAmountOnCardEntryPrompt) {
        this.skipAmountOnCardEntryPrompt = skipAmountOnCardEntryPrompt;
    }
}

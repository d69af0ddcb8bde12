/*
 * Holds the result of a card transaction (authorization code, transaction state, masked card
 * number, cardholder names, amounts and other reader and host data). It is built either from a
 * builder alone or layered over an existing parent outcome. The nested GenericBuilder gathers
 * values through chained setters that return self(), so subclass builders keep their own type.
 * Builder.build runs validateParameters and creates the object only if the amounts agree, while
 * buildBasedOn merges onto a parent without that check. Once built, getNotApprovedError maps
 * approval and state onto an error, and getCurrencyCode falls back to the amounts' currency when
 * the parent has none.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLSignatureOption;
import com.fenterio.commerce.datatype.ECLStringUtil;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;

public class ECLCardTransactionOutcome extends ECLTransactionOutcome
{
    protected String            authCode;
    protected ECLTransactionState   state;
    protected String            maskPan;
    protected ECLCardTenderScheme cardScheme;
    protected String            cardHoldersFirstName;
    protected String            cardHoldersLastName;
    protected ECLResponseCode   responseCode;
    /**
     * Drives getIccMode: when true the outcome reports fallback from chip to swipe, otherwise no
     * mode at all.
     */
    protected boolean           isFallback;
    protected String            token;
    protected ECLCardEntryType  cardEntryType;
    protected ECLCardType       cardType;
    protected ECLAccountType    debitAccountType;
    protected String            avsResponse;
    protected String            issuerResponse;
    protected boolean           keyUpdateNeeded;
    /**
     * The two amounts below take part in the builder's approval checks and in the currency
     * fallback of getCurrencyCode.
     */
    protected ECLMoney          balanceDue;
    protected ECLMoney          amountRequested;
    protected ECLLanguageInformation transactionLanguage;
    protected ECLSignatureOption signatureOption;
    /**
     * Unlike its neighbours this field is private, so subclasses reach it only through the getter
     * and the package-level setter.
     */
    private   String            tokenExpirationDate;
    protected String            octRefNumber;
    protected String            transactionLaneNumber;
    protected String            originalAuthorizationResponseData;
    protected String            ps2000Data;
    protected ECLMoney          accountBalance;
    protected String            referenceNumber;

    /**
     * Merges a parent outcome with a builder. super(parentOutcome) copies the inherited fields
     * first, then every card field is overwritten from the builder, including with null or false
     * where the builder was never set, so parent card data is not kept. Only the identifier, tip
     * amount and receipt data keep the parent's value under some conditions.
     */
    protected ECLCardTransactionOutcome(final ECLTransactionOutcome parentOutcome, final GenericBuilder builder)
    {
        // copy over components from parent class
        super(parentOutcome);

        // override with values from the builder
        if (ECLStringUtil.isNullOrEmpty(identifier, true)) {
            identifier = builder.identifier;
        }
        authCode = builder.authCode;
        state = builder.state;
        maskPan = builder.maskPan;
        cardScheme = builder.cardScheme;
        cardHoldersFirstName = builder.cardHoldersFirstName;
        cardHoldersLastName = builder.cardHoldersLastName;
        responseCode = builder.responseCode;
        isFallback = builder.isFallback;
        token = builder.token;
        cardEntryType = builder.cardEntryType;
        cardType = builder.cardType;
        debitAccountType = builder.debitAccountType;
        avsResponse = builder.avsResponse;
        issuerResponse = builder.issuerResponse;
        keyUpdateNeeded = builder.keyUpdateNeeded;
        balanceDue = builder.balanceDue;
        amountRequested = builder.amountRequested;
        transactionLanguage = builder.transactionLanguage;
        signatureOption = builder.signatureOption;
        tokenExpirationDate = builder.tokenExpirationDate;
        octRefNumber = builder.octRefNumber;
        transactionLaneNumber = builder.transactionLaneNumber;
        originalAuthorizationResponseData = builder.originalAuthorizationResponseData;
        ps2000Data = builder.ps2000Data;
        accountBalance = builder.accountBalance;
        referenceNumber = builder.referenceNumber;

        // The error is replaced unconditionally, so a builder with no error clears any error
        // carried over from the parent.
        error = builder.error;

        // Unlike the other fields, tip amount and receipt data keep the parent's values when the
        // builder leaves them null.
        if (builder.tipAmount != null) {
            tipAmount = builder.tipAmount;
        }

        if (builder.receiptData != null) {
            receiptData = builder.receiptData;
        }
    }

    /**
     * Copy constructor: each field is assigned by reference, so the ECLMoney and
     * ECLLanguageInformation objects are shared with the source rather than duplicated.
     */
    protected ECLCardTransactionOutcome(final ECLCardTransactionOutcome copy)
    {
        super(copy);

        authCode = copy.authCode;
        state = copy.state;
        maskPan = copy.maskPan;
        cardScheme = copy.cardScheme;
        cardHoldersFirstName = copy.cardHoldersFirstName;
        cardHoldersLastName = copy.cardHoldersLastName;
        responseCode = copy.responseCode;
        isFallback = copy.isFallback;
        token = copy.token;
        cardEntryType = copy.cardEntryType;
        cardType = copy.cardType;
        debitAccountType = copy.debitAccountType;
        avsResponse = copy.avsResponse;
        issuerResponse = copy.issuerResponse;
        keyUpdateNeeded = copy.keyUpdateNeeded;
        balanceDue = copy.balanceDue;
        amountRequested = copy.amountRequested;
        transactionLanguage = copy.transactionLanguage;
        signatureOption = copy.signatureOption;
        tokenExpirationDate = copy.tokenExpirationDate;
        octRefNumber = copy.octRefNumber;
        transactionLaneNumber = copy.transactionLaneNumber;
        originalAuthorizationResponseData = copy.originalAuthorizationResponseData;
        ps2000Data = copy.ps2000Data;
        accountBalance = copy.accountBalance;
        referenceNumber = copy.referenceNumber;
    }

    /**
     * Used by Builder.build after validation. super(builder) sets the inherited fields, then each
     * card field is taken from the builder as is; tipAmount is assigned here directly even when
     * null.
     */
    protected ECLCardTransactionOutcome(final GenericBuilder builder)
    {
        super(builder);

        authCode = builder.authCode;
        state = builder.state;
        maskPan = builder.maskPan;
        cardScheme = builder.cardScheme;
        cardHoldersFirstName = builder.cardHoldersFirstName;
        cardHoldersLastName = builder.cardHoldersLastName;
        responseCode = builder.responseCode;
        isFallback = builder.isFallback;
        token = builder.token;
        cardEntryType = builder.cardEntryType;
        cardType = builder.cardType;
        debitAccountType = builder.debitAccountType;
        avsResponse = builder.avsResponse;
        issuerResponse = builder.issuerResponse;
        keyUpdateNeeded = builder.keyUpdateNeeded;
        balanceDue = builder.balanceDue;
        amountRequested = builder.amountRequested;
        transactionLanguage = builder.transactionLanguage;
        signatureOption = builder.signatureOption;
        tokenExpirationDate = builder.tokenExpirationDate;
        octRefNumber = builder.octRefNumber;
        transactionLaneNumber = builder.transactionLaneNumber;
        originalAuthorizationResponseData = builder.originalAuthorizationResponseData;
        ps2000Data = builder.ps2000Data;
        tipAmount = builder.tipAmount;
        accountBalance = builder.accountBalance;
        referenceNumber = builder.referenceNumber;
    }

    /**
     * Returns null only when isApproved() holds and the state is COMMITTED, PARTIALLY_COMMITTED or
     * UNKNOWN; every other combination yields an error. When approved, the state must be non-null,
     * since switching on a null enum throws NullPointerException.
     */
    @Override
    ECCError getNotApprovedError()
    {
        if (isApproved()) {
            switch (state) {
                // Approved by the host but not yet final, so the caller is told the transaction is
                // not committed.
                case UNCOMMITTED:
                case UNDER_REVIEW:
                    return new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionNotCommitted);

                // Approved by the host but stopped by a fraud or authorization rule afterwards.
                case FAILED_DUE_TO_FRAUD_PREVENTION:
                case FAILED_DUE_TO_POST_AUTH_RULE:
                case FAILED_DUE_TO_PRE_AUTH_RULE:
                    return new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionFailedDueToRule);

                case COMMITTED:
                case PARTIALLY_COMMITTED:
                case UNKNOWN:
                    // the only states that indicate approval
                    return null;

                // An approved outcome that was voided or put on hold is reported as void rather
                // than as a success.
                case VOID:
                case HOLD:
                    return new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionVoid);
                default:
                    break;
            }
        }
        // Reached when not approved, or approved with a state the switch does not list. VOID or
        // HOLD still give the void error; anything else, including a null state, gives declined.
        // For example, a non-approved outcome in state COMMITTED returns ECLTransactionDeclined.
        if ((state == ECLTransactionState.VOID) || (state == ECLTransactionState.HOLD)) {
            return new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionVoid);
        }
        else {
            return new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionDeclined);
        }
    }

    /**
     * Completion is tied only to whether the signature has been sent, as reported by the parent's
     * isSignatureSent.
     */
    @Override
    public boolean isCompleteDuringCheckOfTransactionCompletion()
    {
        return isSignatureSent();
    }

    /**
     * Lets the reader pick its handler by outcome type; this class always routes to the mag-stripe
     * callback and passes itself.
     */
    @Override
    public void receivedOutcomeForTransaction(final ECLCardReaderTransactionInterface transactionInterface, final ECLCardReaderInterface cardReader)
    {
        cardReader.receivedMagStripeOutcomeForTransaction(transactionInterface, this);
    }

    public ECLResponseCode getResponseCode()
    {
        return responseCode;
    }

    public String getIssuerResponse()
    {
        return issuerResponse;
    }

    public String getAuthCode()
    {
        return authCode;
    }

    public ECLTransactionState getState()
    {
        return state;
    }

    public String getMaskPan()
    {
        return maskPan;
    }

    public ECLCardTenderScheme getCardScheme()
    {
        return cardScheme;
    }

    public String getCardHoldersFirstName()
    {
        return cardHoldersFirstName;
    }

    public String getCardHoldersLastName()
    {
        return cardHoldersLastName;
    }

    public boolean getIsFallback()
    {
        return isFallback;
    }

    public String getToken()
    {
        return token;
    }

    public ECLMoney getBalanceDue()
    {
        return balanceDue;
    }

    public ECLMoney getAmountRequested()
    {
        return amountRequested;
    }

    protected void setState(final ECLTransactionState state)
    {
        this.state = state;
    }

    /**
     * Returns null rather than a default mode when the fallback flag is clear, so callers must
     * handle null.
     */
    public ECLTransactionMode getIccMode()
    {
        ECLTransactionMode mode = null;

        if (isFallback) {
            mode = ECLTransactionMode.ICC_FALLBACK_TO_SWIPE_MODE;
        }

        return mode;
    }

    public ECLCardEntryType getCardEntryType()
    {
        return cardEntryType;
    }


    public ECLAccountType getDebitAccountType()
    {
        return debitAccountType;
    }


    public ECLCardType getCardType()
    {
        return cardType;
    }


    public boolean isKeyUpdateNeeded()
    {
        return keyUpdateNeeded;
    }

    public String getAVSResponse()
    {
        return avsResponse;
    }

    /**
     * Accepts only null or a single letter. Anything else leaves the previous value untouched: "Y"
     * is stored, while "", "12" and "AB" are ignored. The builder's avsResponse setter has no such
     * check.
     */
    void setAvsResponse(final String resp)
    {
        if (resp == null || (1 == resp.length() && (Character.isLetter(resp.charAt(0)))))
            this.avsResponse = resp;
    }

    public ECLLanguageInformation getTransactionLanguage()
    {
        return transactionLanguage;
    }

    public ECLSignatureOption getSignatureOption()
    {
        return signatureOption;
    }

    public String getTokenExpirationDate()
    {
        return tokenExpirationDate;
    }

    void setTokenExpirationDate(final String tokenExpirationDate)
    {
        this.tokenExpirationDate = tokenExpirationDate;
    }

    public String getOctRefNumber()
    {
        return octRefNumber;
    }

    public String getTransactionLaneNumber()
    {
        return transactionLaneNumber;
    }

    public String getOriginalAuthorizationResponseData()
    {
        return originalAuthorizationResponseData;
    }

    public String getPs2000Data()
    {
        return ps2000Data;
    }

    public ECLMoney getAccountBalance()
    {
        return accountBalance;
    }

    public String getReferenceNumber()
    {
        return referenceNumber;
    }

    /**
     * When the parent reports UNSET or UNKNOWN, the currency is taken from the first non-null of
     * amountRequested, balanceDue and accountBalance, in that order. If all three are null, the
     * parent's UNSET or UNKNOWN is returned unchanged.
     */
    @Override
    public ECLCurrencyCode getCurrencyCode()
    {
        ECLCurrencyCode currencyCode = super.getCurrencyCode();

        if (currencyCode == ECLCurrencyCode.UNSET || currencyCode == ECLCurrencyCode.UNKNOWN) {
            if (amountRequested != null) {
                currencyCode = amountRequested.getCurrencyCode();
            }
            else if (balanceDue != null) {
                currencyCode = balanceDue.getCurrencyCode();
            }
            else if (accountBalance != null) {
                currencyCode = accountBalance.getCurrencyCode();
            }

        }
        return currencyCode;
    }

    /**
     * Self-referencing generic, so each setter returns the concrete builder subtype and calls can
     * be chained without casts.
     */
    public static abstract class GenericBuilder<T extends GenericBuilder<T>> extends ECLTransactionOutcome.GenericBuilder<T>
    {
        protected   String              authCode;
        protected   ECLTransactionState       state;
        protected   String              maskPan;
        protected   ECLCardTenderScheme       cardScheme;
        protected   String              cardHoldersFirstName;
        protected   String              cardHoldersLastName;
        protected   ECLResponseCode     responseCode;
        protected   boolean             isFallback;
        protected   String              token;
        protected   ECLCardEntryType    cardEntryType;
        protected   ECLCardType         cardType;
        protected   ECLAccountType      debitAccountType;
        protected   String              avsResponse;
        protected   String              issuerResponse;
        protected   boolean             keyUpdateNeeded;
        protected   ECLMoney            balanceDue;
        protected   ECLMoney            amountRequested;
        protected   ECLLanguageInformation transactionLanguage;
        protected   ECLSignatureOption  signatureOption;
        protected   String              tokenExpirationDate;
        protected   String              octRefNumber;
        protected   String              transactionLaneNumber;
        protected   String              originalAuthorizationResponseData;
        protected   String              ps2000Data;
        protected   ECLMoney            accountBalance;
        protected   String              referenceNumber;

        public T authCode(final String authCode)
        {
            this.authCode = authCode;
            return self();
        }

        public T state(final ECLTransactionState state)
        {
            this.state = state;
            return self();
        }

        public T maskPan(final String maskPan)
        {
            this.maskPan = maskPan;
            return self();
        }

        public T cardScheme(final ECLCardTenderScheme cardScheme)
        {
            this.cardScheme = cardScheme;
            return self();
        }

        public T cardHoldersFirstName(final String cardHoldersFirstName)
        {
            this.cardHoldersFirstName = cardHoldersFirstName;
            return self();
        }

        public T cardHoldersLastName(final String cardHoldersLastName)
        {
            this.cardHoldersLastName = cardHoldersLastName;
            return self();
        }

        public T responseCode(final ECLResponseCode responseCode)
        {
            this.responseCode = responseCode;
            return self();
        }

        public T isFallback(final boolean isFallback)
        {
            this.isFallback = isFallback;
            return self();
        }

        public T token(final String token)
        {
            this.token = token;
            return self();
        }

        public T cardEntryType(final ECLCardEntryType cardEntryType)
        {
            this.cardEntryType = cardEntryType;
            return self();
        }

        public T cardType(final ECLCardType cardType)
        {
            this.cardType = cardType;
            return self();
        }

        public T debitAccountType(final ECLAccountType debitAccountType)
        {
            this.debitAccountType = debitAccountType;
            return self();
        }

        public T avsResponse(final String avsResponse)
        {
            this.avsResponse = avsResponse;
            return self();
        }

        /**
         * Returns (T)this through an unchecked cast instead of self(); for Builder both give the
         * same object, since its self() returns this.
         */
        public T issuerResponse(final String issuerResponse)
        {
            this.issuerResponse = issuerResponse;
            return (T)this;
        }

        public T keyUpdateNeeded(final boolean keyUpdateNeeded)
        {
            this.keyUpdateNeeded = keyUpdateNeeded;
            return self();
        }

        public T balanceDue(final ECLMoney balanceDue)
        {
            this.balanceDue = balanceDue;
            return self();
        }

        public T amountRequested(final ECLMoney amountRequested)
        {
            this.amountRequested = amountRequested;
            return self();
        }

        /**
         * Parses the string with ECLLanguageCode.getLanguageCodeFromString and records a raw code
         * of "1" for English, "2" for Spanish and "3" for French, or null for any other language;
         * the country is always UNSET. A null argument still creates an ECLLanguageInformation
         * with language UNSET and no raw code, so after this call the field is never null.
         */
        public T transactionLanguage(final String transactionLanguage)
        {
            ECLLanguageCode language = ECLLanguageCode.UNSET;
            String rawLanguage = null;
            if (transactionLanguage != null) {
                language = ECLLanguageCode.getLanguageCodeFromString(transactionLanguage);
                switch (language) {
                    case ENGLISH:
                        rawLanguage = "1";
                        break;
                    case SPANISH:
                        rawLanguage = "2";
                        break;
                    case FRENCH:
                        rawLanguage = "3";
                        break;
                    default:
                        break;
                }
            }
            this.transactionLanguage = new ECLLanguageInformation(language, ECLCountryCode.UNSET, rawLanguage, null);
            return self();
        }

        public T signatureOption(final ECLSignatureOption signatureOption)
        {
            this.signatureOption = signatureOption;
            return self();
        }

        public T tokenExpirationDate(final String tokenExpirationDate)
        {
            this.tokenExpirationDate = tokenExpirationDate;
            return self();
        }

        public T octRefNumber(final String octRefNumber)
        {
            this.octRefNumber = octRefNumber;
            return self();
        }

        public T transactionLaneNumber(final String transactionLaneNumber)
        {
            this.transactionLaneNumber = transactionLaneNumber;
            return self();
        }

        public T originalAuthorizationResponseData(final String originalAuthorizationResponseData)
        {
            this.originalAuthorizationResponseData = originalAuthorizationResponseData;
            return self();
        }

        public T ps2000Data(final String ps2000Data)
        {
            this.ps2000Data = ps2000Data;
            return self();
        }

        public T accountBalance(final ECLMoney accountBalance)
        {
            this.accountBalance = accountBalance;
            return self();
        }

        public T referenceNumber(final String referenceNumber)
        {
            this.referenceNumber = referenceNumber;
            return self();
        }

        /**
         * Beyond the parent's checks, only approved results are examined. amountAuthorized comes
         * from the parent builder and is dereferenced here, so it must be set whenever an approved
         * result carries a requested amount or a balance due.
         */
        @Override
        public boolean validateParameters()
        {
            if (!super.validateParameters()) {
                return false;
            }

            // Both optional amounts must share amountAuthorized's currency; a mismatch fails
            // before any amount is compared.
            if (ECLTransactionAuthorizationResult.isApproved(authorizationResult)) {
                if (amountRequested != null) {
                    if (amountRequested.getCurrencyCode() != amountAuthorized.getCurrencyCode()) {
                        return false;
                    }
                }
                if (balanceDue != null) {
                    if (balanceDue.getCurrencyCode() != amountAuthorized.getCurrencyCode()) {
                        return false;
                    }
                }

                // The requested amount must cover what was authorized. With balance due as well,
                // requested must equal authorized plus balance due: requested 100, authorized 60
                // and balance 40 passes, while balance 30 fails because 60 + 30 is not 100.
                if (amountRequested != null) {
                    if (amountRequested.getAmount() < amountAuthorized.getAmount()) {
                        return false;
                    }

                    if (balanceDue != null) {
                        // the balance due is optional, but when present it may not exceed the requested amount
                        if (balanceDue.getAmount() > amountRequested.getAmount()) {
                            return false;
                        }
                        else if (amountRequested.getAmount() != amountAuthorized.getAmount() + balanceDue.getAmount()) {
                            return false;
                        }
                    }
                }
            }

            return true;
        }

        @Override
        public abstract ECLCardTransactionOutcome build();
    }

    /**
     * Concrete builder for this class itself; subclasses of the outcome need their own
     * GenericBuilder subclass.
     */
    public static final class Builder extends GenericBuilder<Builder>
    {
        @Override
        public Builder self()
        {
            return this;
        }

        @Override
        public ECLCardTransactionOutcome build()
        {
            // A failed validation yields null, not an exception, so callers must check the result.
            return validateParameters() ? new ECLCardTransactionOutcome(this) : null;
        }

        /**
         * Skips validateParameters entirely and merges onto the given parent through the
         * two-argument constructor.
         */
        public ECLCardTransactionOutcome buildBasedOn(final ECLTransactionOutcome parentOutcome)
        {
            return new ECLCardTransactionOutcome(parentOutcome, this);
        }
    }
}

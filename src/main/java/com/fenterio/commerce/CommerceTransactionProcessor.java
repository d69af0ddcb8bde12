/*
 * Runs payment transactions for one account. It reports which transaction, tender, card and entry
 * types are supported, builds transaction objects, and moves each transaction through a staged
 * pipeline that ends in a request sent over the HTTP transport. prvProcessTransaction checks the
 * account, fetches a missing currency, and may search history for the original of a linked refund
 * or tip adjust; startTransaction then checks the currency and hands off to
 * prvContinueTransaction. That method returns early whenever a stage needs input or starts an
 * asynchronous step (information request, signature, card reader, extra-charge or BIN lookup), and
 * that step's callback resumes processing later. The account is held only through a weak
 * reference, and the card-reader listener field is shared state that later stages, cancel and
 * cleanup all read.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLExtraChargeType;
import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLMoneyUtil;
import com.fenterio.commerce.datatype.ECLServiceFeePreference;
import com.fenterio.commerce.datatype.ECLServiceFeeType;
import com.fenterio.commerce.datatype.ECLStringUtil;
import com.fenterio.commerce.datatype.ECLSurchargePreference;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;
import com.fenterio.commerce.datatype.ECLTransactionLineItem;
import com.fenterio.commerce.datatype.ECLTriState;
import com.fenterio.commerce.datatype.logging.CommerceLogger;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CommerceTransactionProcessor extends TransactionProcessor {
    /**
     * Together with MIN_WIDTH this forms the ECLDimension, width first, that createCardTender
     * passes to every new CardTender.
     */
    protected static final int MIN_HEIGHT = 25;
    protected static final int MIN_WIDTH = 150;

    /**
     * Largest scale a line-item quantity may have once trailing zeros are stripped. For example,
     * 2.50000 strips to 2.5 (scale 1) and passes, while 0.00001 has scale 5 and fails in
     * validateTransaction.
     */
    protected static final int MAX_QUANTITY_DECIMAL_PLACES = 4;
    private static final Logger LOGGER = LoggerFactory.getLogger(CommerceTransactionProcessor.class);
    private static final CommerceLogger COMMERCE_LOGGER = CommerceLogger.getLogger(LOGGER);

    /**
     * Created lazily the first time a non-tokenized card transaction needs a reader, then kept.
     * Later stages use it to route results, handle signatures, sync language and cancel. Only
     * useDefaultStrategy clears it.
     */
    private CardReaderToTransactionListener cardReaderListener;
    /**
     * Passed to handleCardReader on every reader start; it stays true unless setProduction changes
     * it.
     */
    private boolean production = true;

    /**
     * Builds every outgoing request: transaction, card lookup, extra-charge lookup, and the EMV
     * and signature outcome requests.
     */
    private final TransactionRequestFactory requestFactory;
    /**
     * Every request goes out through this transport, directly in sendRequest or through the result
     * routers and CardLookupReceiver.
     */
    private final HttpTransport transport;

    public CommerceTransactionProcessor(Account account, ECLDispatcher dispatcher, HttpTransport transport,
            Devices<ECLCardReaderInterface> cardReaders, TransactionRequestFactory requestFactory) {
        // The superclass receives the account only inside a WeakReference, so each later read of
        // accountWeakReference can return null once the account is no longer reachable. Every
        // caller in this class checks for that.
        super(dispatcher, null, cardReaders, new WeakReference<>(account));
        this.requestFactory = requestFactory;
        this.transport = transport;
    }

    @Override
    public EnumSet<ECLTenderType> getSupportedTenders() {
        // Card and cash at processor level. The per-transaction view below narrows this further.
        return EnumSet.of(ECLTenderType.CARD, ECLTenderType.CASH);
    }

    @Override
    public EnumSet<ECLTenderType> getSupportedTendersForTransaction(ECLTransactionType transaction) {
        // Only sales and standalone refunds accept cash. The listed follow-up and special types
        // are card-only, and any type not listed gets an empty set.
        switch (transaction) {
            case SALE:
            case STANDALONE_REFUND:
                return EnumSet.of(ECLTenderType.CARD, ECLTenderType.CASH);
            case LINKED_REFUND:
            case VOID:
            case PRE_AUTH:
            case PRE_AUTH_INCREMENT:
            case PRE_AUTH_COMPLETE:
            case PRE_AUTH_DELETE:
            case MONEY_TRANSFER_OCT:
            case OCT_FUNDING:
            case TIP_ADJUST:
            case BALANCE_INQUIRY:
                return EnumSet.of(ECLTenderType.CARD);
            default:
                return EnumSet.noneOf(ECLTenderType.class);
        }
    }

    @Override
    public EnumSet<ECLTransactionType> getSupportedTransactions() {
        // The set this processor advertises. MONEY_TRANSFER_OCT is not in it, and both OCT
        // creation methods below throw.
        return EnumSet.of(
                ECLTransactionType.SALE,
                ECLTransactionType.STANDALONE_REFUND,
                ECLTransactionType.LINKED_REFUND,
                ECLTransactionType.VOID,
                ECLTransactionType.PRE_AUTH,
                ECLTransactionType.PRE_AUTH_INCREMENT,
                ECLTransactionType.PRE_AUTH_COMPLETE,
                ECLTransactionType.PRE_AUTH_DELETE,
                ECLTransactionType.OCT_FUNDING,
                ECLTransactionType.TIP_ADJUST,
                ECLTransactionType.BALANCE_INQUIRY);
    }

    @Override
    public EnumSet<ECLCardType> getSupportedCardTypesForCardTransaction(ECLTransactionType transactionType) {
        // Sales, linked refunds and OCT transfers take credit or debit. Standalone refunds, voids
        // and the pre-auth family take credit only. OCT funding and balance inquiry take debit
        // only, and unlisted types get an empty set.
        switch (transactionType) {
            case SALE:
            case LINKED_REFUND:
            case MONEY_TRANSFER_OCT:
                return EnumSet.of(ECLCardType.CREDIT, ECLCardType.DEBIT);
            case STANDALONE_REFUND:
            case VOID:
            case PRE_AUTH:
            case PRE_AUTH_INCREMENT:
            case PRE_AUTH_COMPLETE:
            case PRE_AUTH_DELETE:
                return EnumSet.of(ECLCardType.CREDIT);
            case OCT_FUNDING:
            case BALANCE_INQUIRY:
                return EnumSet.of(ECLCardType.DEBIT);
            default:
                return EnumSet.noneOf(ECLCardType.class);
        }
    }

    @Override
    public EnumSet<ECLCardEntryType> getSupportedCardEntryTypesForCardTransaction(ECLTransactionType transactionType) {
        // Sale and pre-auth accept every entry method, including mobile and token. Refunds drop
        // mobile and token, OCT transfer also drops MSD proximity, and balance inquiry allows
        // swipe only. Other types, such as VOID or TIP_ADJUST, get an empty set.
        switch (transactionType) {
            case SALE:
            case PRE_AUTH:
                return EnumSet.of(ECLCardEntryType.SWIPE, ECLCardEntryType.MSD_PROXIMITY, ECLCardEntryType.EMV_CONTACT,
                        ECLCardEntryType.EMV_PROXIMITY, ECLCardEntryType.MANUALLY_ENTERED, ECLCardEntryType.MOBILE,
                        ECLCardEntryType.TOKEN);
            case STANDALONE_REFUND:
            case LINKED_REFUND:
                return EnumSet.of(ECLCardEntryType.SWIPE, ECLCardEntryType.MSD_PROXIMITY, ECLCardEntryType.EMV_PROXIMITY,
                        ECLCardEntryType.EMV_CONTACT, ECLCardEntryType.MANUALLY_ENTERED);
            case MONEY_TRANSFER_OCT:
                return EnumSet.of(ECLCardEntryType.SWIPE, ECLCardEntryType.EMV_CONTACT, ECLCardEntryType.EMV_PROXIMITY,
                        ECLCardEntryType.MANUALLY_ENTERED);
            case BALANCE_INQUIRY:
                return EnumSet.of(ECLCardEntryType.SWIPE);
            default:
                return EnumSet.noneOf(ECLCardEntryType.class);
        }
    }

    @Override
    public ECLCashTenderInterface createCashTender() {
        return new CashTender();
    }

    @Override
    public ECLCardTenderInterface createCardTender() {
        // The minimum size is handed to the tender at construction; the signature option below is
        // applied only when a terminal configuration exists.
        ECLDimension minSize = new ECLDimension(MIN_WIDTH, MIN_HEIGHT);
        CardTender cardTender = new CardTender(minSize);
        cardTender.setCanCancelSignature(true);
        ECLTerminalConfiguration terminalConfiguration = this.getTerminalConfiguration();
        // getTerminalConfiguration returns null when the account is gone or has no configuration;
        // the tender then keeps its own default signature option.
        if (terminalConfiguration != null) {
            cardTender.setSignatureOption(terminalConfiguration.getSignatureOption());
        }
        return cardTender;
    }

    @Override
    public ECLCurrencyTransactionInterface createSaleTransactionWithSubtotal(ECLMoney subtotal) {
        // The terminal configuration is read at creation time, so it is null here if the account
        // has already been released.
        return new CurrencyTransaction(subtotal, ECLTransactionType.SALE, this.getTerminalConfiguration());
    }

    @Override
    public ECLLinkedRefundTransactionInterface createLinkedRefundTransactionWithTotal(ECLMoney total,
                                                                                      String transactionID) {
        // The identifier stored here is what tryLookupLinkedRefund later searches history for when
        // no original AID has been set.
        LinkedRefundTransaction linkedRefund = new LinkedRefundTransaction(total);
        linkedRefund.setOriginalTransactionIdentifier(transactionID);
        return linkedRefund;
    }

    @Override
    public ECLStandaloneRefundTransactionInterface createStandaloneRefundTransactionWithTotal(ECLMoney total) {
        return new StandaloneRefundTransaction(total);
    }

    @Override
    public ECLVoidTransactionInterface createVoidTransactionWithTotal(ECLMoney total, String transactionID) {
        // The identifier is stored as the transaction's own identifier, not as an original
        // identifier as for linked refunds.
        VoidTransaction voidTransaction = new VoidTransaction(total);
        voidTransaction.setTransactionIdentifier(transactionID);
        return voidTransaction;
    }

    @Override
    public ECLCurrencyTransactionInterface createPreAuthTransactionWithSubtotal(ECLMoney subtotal) {
        return new CurrencyTransaction(subtotal, ECLTransactionType.PRE_AUTH, this.getTerminalConfiguration());
    }

    @Override
    public ECLCurrencyTransactionInterface createPreAuthIncrementTransactionWithSubtotal(ECLMoney subtotal,
                                                                                         String transactionID)
            throws UnsupportedOperationException {
        // A pre-auth increment is a plain CurrencyTransaction that carries the original
        // identifier, so it also goes through the tax, gratuity and BIN stages meant for currency
        // transactions.
        CurrencyTransaction preAuthIncrement = new CurrencyTransaction(subtotal,
                ECLTransactionType.PRE_AUTH_INCREMENT, this.getTerminalConfiguration());
        preAuthIncrement.setOriginalTransactionIdentifier(transactionID);
        return preAuthIncrement;
    }

    @Override
    public ECLPreAuthTransactionInterface createPreAuthCompleteTransactionWithTotal(ECLMoney total,
                                                                                    String transactionID) {
        // Completion and deletion share the PreAuthTransaction class and differ only in type.
        // requestInformationIfNeeded blocks the digital signature for both types.
        PreAuthTransaction preAuthCompletionTransaction = new PreAuthTransaction(total,
                ECLTransactionType.PRE_AUTH_COMPLETE);
        preAuthCompletionTransaction.setTransactionIdentifier(transactionID);
        return preAuthCompletionTransaction;
    }

    @Override
    public ECLPreAuthTransactionInterface createPreAuthDeleteTransactionWithTotal(ECLMoney total,
                                                                                  String transactionID) {
        PreAuthTransaction preAuthCompletionTransaction = new PreAuthTransaction(total,
                ECLTransactionType.PRE_AUTH_DELETE);
        preAuthCompletionTransaction.setTransactionIdentifier(transactionID);
        return preAuthCompletionTransaction;
    }

    @Override
    public ECLOctMoneyTransferTransactionInterface createOctMoneyTransferTransactionWithTotal(ECLMoney total,
                                                                                              String octRefNumber)
            throws ECLCommerceException {
        // This processor rejects OCT money transfers by always throwing this error code.
        throw new ECLCommerceException(ECLCommerceError.Codes.ECLTransactionMoneyTransferOctNotSupported);
    }

    @Override
    public ECLTipAdjustTransactionInterface createTipAdjustTransaction(String transactionID, ECLMoney tipAmount,
                                                                       boolean verify) throws ECLCommerceException {
        // Tip adjusts are allowed only when the account information is reachable and reports
        // gratuity support.
        ECLAccountInformation accountInformation = this.getAccountInformation();
        // Missing account information, or an unknown (null) gratuity support, is treated the same
        // as an account without gratuity support.
        if (accountInformation == null || !Boolean.TRUE.equals(accountInformation.isGratuitySupported())) {
            throw new ECLCommerceException(ECLCommerceError.Codes.ECLTransactionTipNotAllowedForAccount);
        }
        // The verify flag is passed through unchanged to the transaction.
        return new TipAdjustTransaction(transactionID, tipAmount, verify);
    }

    @Override
    public ECLBalanceInquiryTransactionInterface createBalanceInquiryTransaction() {
        return new BalanceInquiryTransaction();
    }

    @Override
    public ECLOctFundingTransactionInterface createOctFundingTransaction() throws ECLCommerceException {
        // OCT funding is rejected the same way as OCT money transfers.
        throw new ECLCommerceException(ECLCommerceError.Codes.ECLTransactionOctFundingNotSupported);
    }

    /**
     * Turns send failures into listener callbacks. A false return from the transport reports
     * ECLTransactionRequestBad, and any exception reports ECLTransactionFailure with its message
     * dropped. Callers therefore never see a throw from here.
     */
    private void sendRequest(ConvergeBaseRequest request, TransactionResultRouter listener) {
        try {
            if (!transport.sendRequest(request, listener)) {
                listener.requestNotIssued(request, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionRequestBad));
            }
        } catch (Exception ignored) {
          listener.requestNotIssued(request, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionFailure));
        }
    }

    @Override
    public void prvProcessTransaction(Transaction transaction, Tender tender, ECLTransactionProcessingListener listener) {
        COMMERCE_LOGGER.trace("prvProcessTransaction");

        // Reached only through the weak reference. A released account fails the transaction at
        // once with ECLNoAccount.
        ConvergeAccount ptrAccount = (ConvergeAccount) this.accountWeakReference.get();
        if (ptrAccount == null) {
            listener.transactionDidFail(transaction, tender, Collections.singletonList(new ECLCommerceError(ECLCommerceError.Codes.ECLNoAccount)));
            return;
        }

        // When the currency has to be fetched first, the retrieval callback resumes at
        // startTransaction, not at this method.
        if (retrieveCurrencyIfMissing(transaction, tender, listener, ptrAccount)) {
            // callback will continue processing operation
            return;
        }

        // The short-circuit starts at most one lookup. Each returns true only after it has issued
        // an asynchronous history search, whose listener resumes at startTransaction.
        if (this.tryLookupLinkedRefund(ptrAccount, transaction,tender, listener) ||
            this.tryLookupTipAdjustOriginal(ptrAccount, transaction, tender, listener)) {
            return;
        }

        this.startTransaction(transaction, tender, listener);
    }

    /**
     * Returns false, so processing continues, for anything that is not a linked refund or that
     * already has an original AID. Otherwise it starts a search and returns true.
     */
    protected boolean tryLookupLinkedRefund(ConvergeAccount ptrAccount, Transaction transaction
            , Tender tender, ECLTransactionProcessingListener listener) {
        if (!(transaction instanceof LinkedRefundTransaction)) return false;

        LinkedRefundTransaction linkedRefundTransaction = (LinkedRefundTransaction)transaction;
        String aid = linkedRefundTransaction.getOriginalTransactionAid();
        if (aid != null && !aid.isEmpty()) {
            // we already have one, no need to look it up. Continue normal processing below.
            return false;
        }

        // On success the lookup fills in the AID and narrows the tender's allowed card types to
        // match the original before it resumes.
        TransactionSearchLookup lookup = new LinkedRefundLookup(linkedRefundTransaction, this, listener, tender);
        lookup.searchForTransaction(ptrAccount, linkedRefundTransaction.getOriginalTransactionIdentifier());
        return true;
    }

    /**
     * Returns true only when a tip-adjust transaction carries a non-blank original identifier and
     * a search for it has been started.
     */
    protected boolean tryLookupTipAdjustOriginal(ConvergeAccount ptrAccount, Transaction transaction, Tender tender,
                                                 ECLTransactionProcessingListener listener) {
        if (transaction.getType() != ECLTransactionType.TIP_ADJUST) { return false; }

        TipAdjustTransaction tipAdjustTransaction = (TipAdjustTransaction)transaction;
        if (tipAdjustTransaction == null) { return false; }

        String originalTransactionIdentifier = tipAdjustTransaction.getOriginalTransactionIdentifier();
        if (ECLStringUtil.isNullOrEmpty(originalTransactionIdentifier, true)) {
            // no original transaction to look up. Continue normal processing below.
            return false;
        }

        TipAdjustLookup lookup = new TipAdjustLookup(tipAdjustTransaction, this, listener, tender);
        lookup.searchForTransaction(ptrAccount, originalTransactionIdentifier);
        return true;
    }

    /**
     * Shared resume point for the direct path, currency retrieval and both history lookups. A
     * currency mismatch fails before STARTING is reported.
     */
    protected void startTransaction(Transaction transaction, Tender tender, ECLTransactionProcessingListener listener) {
        if (failIfWrongCurrency(transaction, tender, listener)) { return; }

        listener.transactionProgress(ECLTransactionProgress.STARTING, transaction, tender);
        this.prvContinueTransaction(transaction, tender, listener);
    }

    /**
     * A transaction without a currency passes, and so does any transaction when the account has
     * been released. Otherwise the codes are compared with != against the account's currency.
     */
    protected boolean failIfWrongCurrency(Transaction transaction, Tender tender,
                                          ECLTransactionProcessingListener listener) {
        if (transaction.getCurrencyCode() != null) {
            ConvergeAccount ptrAccount = (ConvergeAccount) this.accountWeakReference.get();
            if (ptrAccount != null && (transaction.getCurrencyCode() != ptrAccount.getCurrencyCode())) {
                listener.transactionDidFail(transaction, tender, Collections.singletonList(new ECLCommerceError(
                        ECLCommerceError.Codes.ECLTransactionValidationWrongCurrency)));
                return true;
            }
        }
        return false;
    }

    /**
     * Works in two phases. A quick check of the raw transaction and tender returns false when
     * nothing at all is needed. Otherwise both are wrapped in proxies that can block individual
     * requirements, and the check runs again through the proxies. The listener is asked only if
     * something is still required, and true stops the pipeline until the information arrives.
     */
    protected boolean requestInformationIfNeeded(Transaction transaction, Tender tender,
                                                 ECLTransactionProcessingListener listener) {
        if (!(transaction.isTaxRequired() || transaction.isDiscountRequired() || transaction.isGratuityRequired() ||
                tender.isEmvApplicationSelectionRequired() || tender.isTransactionPaymentTypeSelectionRequired() ||
                tender.isTransactionAccountTypeSelectionRequired() ||
                (tender.getRequiresVoiceReferral() == ECLVoiceReferralRequirement.REQUIRED) ||
                tender.requiresSpecifyingCardPresence() || tender.requiresCardReaderConfigurationSessionKeys() || tender.requiresAvs())) {
            // no information required
            return false;
        }

        TenderRequirementsWrapper tenderRequirementsProxy = new TenderRequirementsWrapper(tender);

        TransactionRequirementsBlocker transactionRequirementsProxy = new TransactionRequirementsBlocker(transaction);
        // Non-tokenized tenders always have card data blocked. Tokenized tenders have it blocked
        // only for a credit-card linked refund, so a tokenized credit sale leaves it unblocked.
        if (tender.isTokenizedCard()) {
            if (transaction.getType() == ECLTransactionType.LINKED_REFUND && tender.isCreditCard()) {
                tenderRequirementsProxy.setBlockCardData(true);
            }
        } else {
            tenderRequirementsProxy.setBlockCardData(true);
        }
        // Marks gratuity blocked on the transaction proxy when gratuity was already requested on a
        // currency transaction.
        markGratuityRequired(transaction, transactionRequirementsProxy);

        // Pre-auth completions and deletions have their digital-signature requirement blocked on
        // the tender proxy.
        if (transaction.getType() == ECLTransactionType.PRE_AUTH_COMPLETE ||
                transaction.getType() == ECLTransactionType.PRE_AUTH_DELETE) {
            // signature not required for pre-auth completions and deletions
            tenderRequirementsProxy.setBlockDigitalSignature(true);
        }

        // Reads the requirements again through the proxies, so the block settings above decide the
        // outcome. requiresAvs is still read from the raw tender.
        if (transactionRequirementsProxy.isTaxRequired() || transactionRequirementsProxy.isDiscountRequired() ||
                transactionRequirementsProxy.isGratuityRequired() ||
                tenderRequirementsProxy.isEmvApplicationSelectionRequired() ||
                tenderRequirementsProxy.isTransactionPaymentTypeSelectionRequired() ||
                tenderRequirementsProxy.isTransactionAccountTypeSelectionRequired() ||
                (tenderRequirementsProxy.getRequiresVoiceReferral() == ECLVoiceReferralRequirement.REQUIRED) ||
                tenderRequirementsProxy.requiresSpecifyingCardPresence() ||
                tenderRequirementsProxy.requiresCardReaderConfigurationSessionKeys() ||
                tender.requiresAvs()) {
            // The listener receives the proxies, not the raw objects, as the requirement views it
            // must satisfy.
            listener.shouldProvideInformation(transaction, tender, transactionRequirementsProxy,
                    tenderRequirementsProxy);
            return true;
        }
        return false;
    }

    /**
     * Affects only CurrencyTransaction instances. When gratuity is already requested, it sets the
     * gratuity-blocked flag on the proxy.
     */
    protected void markGratuityRequired(Transaction transaction, TransactionRequirementsBlocker transactionRequirementsProxy) {
        if (!(transaction instanceof  CurrencyTransaction)) return;

        CurrencyTransaction currencyTransaction = (CurrencyTransaction)transaction;
        if (currencyTransaction.isGratuityRequested()) {
            transactionRequirementsProxy.setGratuityBlocked(true);
        }
    }

    /**
     * Entry point for an extra-charge lookup with caller-supplied data. Unlike the pipeline path,
     * the listener is used as is and is not wrapped, so no accept/decline handling is added.
     */
    @Override
    public void handleExtraChargeLookup(Transaction transaction, Tender tender,
                                        ECLExtraChargeLookupData extraChargeLookupData,
                                        final ECLTransactionProcessingListener listener) {
        COMMERCE_LOGGER.trace("prvPerformExtraChargeLookup");
        // A null transaction is only logged; the listener receives no callback.
        if (transaction == null) {
            COMMERCE_LOGGER.error("prvPerformExtraChargeLookup transaction is NULL");
            return;
        }

        // Switches to manual state before the type check, so even an UNKNOWN transaction has been
        // switched when it fails.
        transaction.useManualState();
        if (transaction.getType() == ECLTransactionType.UNKNOWN) {
            COMMERCE_LOGGER.error("prvPerformExtraChargeLookup unknown transaction type");
            ECCError error = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionFailure);
            listener.transactionDidFail(transaction, tender, Collections.singletonList(error));
            return;
        }
        this.performExtraChargeRequest(transaction, tender, listener, extraChargeLookupData);
    }

    /**
     * Main staged pipeline: type check, information request, tax-versus-base check, signature,
     * card-specific steps, BIN lookup, listener swap, language sync, card-presence check, and
     * finally the send. Each early return leaves either a failure or a pending callback that later
     * resumes processing. Flags such as didHandleExtraCharge and isBinLookupHandled keep repeated
     * passes from redoing stages that already ran.
     */
    @Override
    public void prvContinueTransaction(Transaction transaction, Tender tender, ECLTransactionProcessingListener listener) {
        COMMERCE_LOGGER.trace("prvContinueTransaction");
        // As in handleExtraChargeLookup, a null transaction is only logged and the listener hears
        // nothing.
        if (transaction == null) {
            COMMERCE_LOGGER.error("prvContinueTransaction transaction is NULL");
            return;
        }
        transaction.useManualState();
        if (transaction.getType() == ECLTransactionType.UNKNOWN) {
            COMMERCE_LOGGER.error("unknown transaction type");
            listener.transactionDidFail(transaction, tender, Collections.singletonList(new ECLCommerceError(
                    ECLCommerceError.Codes.ECLTransactionFailure)));
            return;
        }

        // True means the listener was asked for information, so this pass stops here.
        if (requestInformationIfNeeded(transaction, tender, listener)) {
            return;
        }

        // Runs after information gathering, so a tax supplied by the caller is already included in
        // the check.
        if (failIfTaxExceedsBase(transaction, tender, listener)) {
            return;
        }

        // True for every card tender that needs a signature, whether the signature was requested,
        // submitted or failed. Any of these ends this pass.
        boolean signatureRequired = this.handleCapturedSignature(transaction, tender, listener);
        if (signatureRequired) {
          return;
        }

        if (tender.isCard()) {
            if (tender.isTokenizedCard()) {
                CardTender tokenizedCardTender = (CardTender) tender;
                // With card data still missing, the listener is asked using the transaction and
                // tender themselves as requirement objects, without proxies.
                if (tokenizedCardTender.isCardDataRequired()) {
                    listener.shouldProvideInformation(transaction, tender, transaction, tender);
                    return;
                }
                // The lookup runs at most once, because resumeAfterExtraCharge sets
                // didHandleExtraCharge before resuming. The tokenized card number serves as the
                // lookup key with the TOKEN data type.
                if (ECLTransactionType.shouldPerformExtraChargeLookup(transaction.getType()) &&
                        !transaction.didHandleExtraCharge()) {
                    ECLExtraChargeType extraChargeLookupType = determineExtraChargeType();
                    if (extraChargeLookupType != ECLExtraChargeType.NONE) {
                        ECLExtraChargeLookupData extraChargeLookupData = new ECLExtraChargeLookupData(
                                ECLExtraChargeLookupData.ExtraChargeLookupDataType.TOKEN,
                                tokenizedCardTender.getTokenizedCardNumber(), extraChargeLookupType, false);
                        startExtraChargeLookup(transaction, tender, listener, true, extraChargeLookupData);
                        return;

                    }
                }
            } else {
                boolean needsCardReader = needsCardReader(transaction, tender);
                if (needsCardReader) {
                    // Created once with this transaction, tender and listener and kept in the
                    // field for later stages and later calls.
                    if (cardReaderListener == null) {
                        cardReaderListener = this.createCardReaderToTransactionListener(transaction, tender, listener);
                    }
                    // A false result stops this pass; what happens next is up to the card-reader
                    // listener.
                    if (!cardReaderListener.handleCardReader(production)) return;
                } else {
                    // Reached only when no reader is needed. The extra-charge lookup data then
                    // comes from the commerce extension factory, and a null result skips the
                    // lookup so processing continues.
                    if (!transaction.requireCardReaderByDefault() &&
                            ECLTransactionType.shouldPerformExtraChargeLookup(transaction.getType()) &&
                            !transaction.didHandleExtraCharge()) {
                        ECLExtraChargeType extraChargeLookupType = determineExtraChargeType();
                        if (extraChargeLookupType != ECLExtraChargeType.NONE) {
                            ECLExtraChargeLookupData extraChargeLookupData =
                                    ECLCommerceExtension.Instance.getCommerceFactory()
                                            .createExtraChargeLookupData(transaction, extraChargeLookupType);
                            if (extraChargeLookupData != null) {
                                startExtraChargeLookup(transaction, tender, listener, true, extraChargeLookupData);
                                return;
                            }
                        }
                    }
                }
            }
        }

        // lookupBinIfNeeded returns false when it has started a lookup or handed a stored result
        // to the listener.
        if (!this.lookupBinIfNeeded(transaction, tender, listener)) {
          // callback will continue processing operation
          return;
        }

        // From here on, results go to the card-reader listener instead of the caller's listener,
        // including the card-presence failure below.
        if (cardReaderListener != null) {
            listener = cardReaderListener;
        }

        // Runs just before the send, so the request is built with the language the reader settled
        // on.
        syncLanguage(transaction);

        // Card presence should have been supplied during the information stage; if it is still
        // required here, the transaction fails instead of sending.
        if (tender.requiresSpecifyingCardPresence()) {
            COMMERCE_LOGGER.error("card presence required but not specified");
            listener.transactionDidFail(transaction, tender, Collections.singletonList(new ECLCommerceError(
                    ECLCommerceError.Codes.ECLCardPresenceNotSpecified)));
            return;
        }

        sendTransactionRequest(transaction, tender, listener);
    }

    /**
     * Chooses the lookup key in order: token number, then mag-stripe data, then EMV data.
     * Mag-stripe and EMV both supply KSN, encrypted combined track 1 data and format. Without any
     * of these it falls back to the extension factory, which may return null; lookupBinIfNeeded
     * treats null as no lookup.
     */
    private ECLCardLookupData buildCardLookupData(Transaction transaction, CardTender cardTender) {
        if (cardTender.isTokenizedCard()) {
            return new ECLCardLookupData(cardTender.getTokenizedCardNumber());
        } else if (cardTender.hasMagStripeData()) {
            ECLMagStripeCardData data = cardTender.getMagStripeCardData();
            return new ECLCardLookupData(data.getKsn(), data.getEncryptedCombineTrack1Data(),
                    data.getTrackDataFormat());
        } else if (cardTender.hasEmvData()) {
            ECLEmvCardData data = cardTender.getEmvCardData();
            return new ECLCardLookupData(data.getKsn(), data.getEncryptedCombineTrack1Data(),
                    data.getTrackDataFormat());
        }
        return ECLCommerceExtension.Instance.getCommerceFactory()
                .createExtraChargeLookupData(transaction, ECLExtraChargeType.UNKNOWN);
    }

    /**
     * Returns true to continue. It acts only for currency card transactions on accounts whose
     * healthcare flag is YES and that have no healthcare amount yet. First pass: no result, so a
     * lookup starts and it returns false. After the callback stores a result, the next pass marks
     * it handled, calls handleBinLookupComplete and returns false. Later passes see it handled and
     * return true.
     */
    private boolean lookupBinIfNeeded(Transaction transaction, Tender tender, ECLTransactionProcessingListener listener) {
        if ((transaction instanceof CurrencyTransaction) && tender.isCard()) {
            CurrencyTransaction currencyTransaction = (CurrencyTransaction)transaction;
            ECLAccountInformation accountInformation = this.getAccountInformation();
            // Without account information the healthcare flag cannot be read, so the lookup is
            // skipped and processing continues.
            if (accountInformation == null) return true;
            ECLTriState healthcareEnabled = accountInformation.isHealthcareEnabled();
            if (healthcareEnabled == ECLTriState.YES && currencyTransaction.getHealthcareAmount() == null) {
                CardTender cardTender = (CardTender)tender;
                ECLBinLookupResult binLookupResult = cardTender.getBinLookupResult();
                if (binLookupResult == null) {
                    ECLCardLookupData cardLookupData =  buildCardLookupData(transaction, cardTender);
                    // Null lookup data falls through to true, so the transaction proceeds without
                    // BIN information.
                    if (cardLookupData != null) {
                        lookupBin(currencyTransaction, cardTender, listener, cardLookupData);
                        // callback will continue processing operation
                        return false;
                    }
                } else if (!cardTender.isBinLookupHandled()) {
                    // continue processing operation with new BIN lookup data
                    cardTender.setBinLookupHandled(true);
                    listener.handleBinLookupComplete(transaction, tender, binLookupResult);
                    return false;
                 }
            }
        }
        return true;
    }

    /**
     * Only tax-inclusive currency transactions can fail here. Example: subtotal 1000 and tax 1200
     * give -200, which fails with ECLTransactionTaxAmountExceedsBaseAmount. Equal amounts give 0
     * and pass, and a null subtraction result also fails.
     */
    protected boolean failIfTaxExceedsBase(Transaction transaction, Tender tender,
                                           ECLTransactionProcessingListener listener) {
        if (transaction instanceof CurrencyTransaction) {
            CurrencyTransaction currencyTransaction = (CurrencyTransaction) transaction;
            boolean isAmountLessThanTax = false;
            if (currencyTransaction.getIsTaxInclusive()) {
                ECLMoney amountLessTax = ECLMoneyUtil.subtract(currencyTransaction.getSubtotal(), currencyTransaction.getTax());
                if (amountLessTax==null || amountLessTax.getAmount() < 0) {
                    isAmountLessThanTax = true;
                } else {
                    isAmountLessThanTax = false;
                }
            } else {
                isAmountLessThanTax = false;
            }
            if (isAmountLessThanTax) {
                COMMERCE_LOGGER.error("tax amount exceeds tax inclusive base amount");
                listener.transactionDidFail(transaction, tender, Collections.singletonList(new ECLCommerceError
                        (ECLCommerceError.Codes.ECLTransactionTaxAmountExceedsBaseAmount)));
                return true;
            }
        }
        return false;
    }

    /**
     * Credit surcharge is reported as BIN_LOOKUP_STARTED and every other type as
     * SERVICE_FEE_LOOKUP_STARTED. The wrapper later reports the matching COMPLETED value. The
     * pipeline passes true so that an accepted charge resumes processing; calculateExtraCharge
     * passes false so that its own listener receives the raw outcome.
     */
    private void startExtraChargeLookup(Transaction transaction, Tender tender,
                                        ECLTransactionProcessingListener listener,
                                        boolean createWrapperForListener,
                                        ECLExtraChargeLookupData extraChargeLookupData) {
        ECLTransactionProgress progress;
        if (extraChargeLookupData.getExtraChargeLookupType() == ECLExtraChargeType.CREDIT_SURCHARGE) {
            progress = ECLTransactionProgress.BIN_LOOKUP_STARTED;
        } else {
            progress = ECLTransactionProgress.SERVICE_FEE_LOOKUP_STARTED;
        }
        listener.transactionProgress(progress, transaction, tender);

        ECLTransactionProcessingListener extraChargeLookupProcessingListener;
        if (createWrapperForListener) {
            extraChargeLookupProcessingListener = wrapExtraChargeListener(listener, transaction, tender);
        } else {
            extraChargeLookupProcessingListener = listener;
        }

        this.performExtraChargeRequest(transaction, tender, extraChargeLookupProcessingListener, extraChargeLookupData);
    }

    /**
     * Acts only on card tenders that need a signature. Without a captured signature it asks for
     * one. With a signature it uses the card-reader listener's outcome: an EMV outcome goes to
     * updateEmvTransaction and any other outcome goes to submitSignature, both reporting to the
     * reader listener rather than the listener passed in. A missing reader listener or outcome
     * fails the transaction.
     */
    protected boolean handleCapturedSignature(final Transaction transaction, final Tender tender,
                                              final ECLTransactionProcessingListener listener) {
        if (tender.isCard()) {
            final CardTender cardTender = (CardTender) tender;
            if (cardTender.isSignatureNeeded()) {
                ECLSignatureData signature = cardTender.getDigitalSignature();
                if (signature != null) {
                    final CardReaderToTransactionListener lsnr = this.cardReaderListener;
                    if (lsnr != null) {
                        ECLTransactionOutcome outcome = lsnr.getOutcome();
                        if (outcome != null) {
                            if (outcome instanceof ECLEmvCardTransactionOutcome) {
                                updateEmvTransaction(transaction, tender, (ECLEmvCardTransactionOutcome) outcome, lsnr);
                            } else {
                                submitSignature(transaction, tender, lsnr, signature, outcome);
                            }
                        } else {
                            COMMERCE_LOGGER.error("no outcome for signature");
                            listener.transactionDidFail(transaction, tender, Collections.singletonList(
                                    new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionFailure)));
                        }
                    } else {
                        COMMERCE_LOGGER.error("no listener for signature");
                        listener.transactionDidFail(transaction, tender, Collections.singletonList(
                                new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionFailure)));
                    }
                } else {
                    listener.shouldProvideInformation(transaction, tender, transaction, tender);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the exception class to an error code: missing credentials, vendor or configuration each
     * get their own code. Any other exception, including a ClassCastException or a null
     * dereference, is reported as ECLTransactionInvalidCredentials. Every branch logs the message
     * first.
     */
    private void failWithException(Exception exception, Transaction transaction, Tender tender, ECLTransactionProcessingListener listener) {
        if (exception instanceof MissingCredentialsException) {
            COMMERCE_LOGGER.error("exception thrown:" + exception.getMessage());
            listener.transactionDidFail(transaction, tender, Collections.singletonList(
                    new ECLCommerceError(ECLCommerceError.Codes.ECLAccountInvalidCredentials)));
        } else if (exception instanceof MissingVendorException) {
            COMMERCE_LOGGER.error("exception thrown:" + exception.getMessage());
            listener.transactionDidFail(transaction, tender, Collections.singletonList(
                    new ECLCommerceError(ECLCommerceError.Codes.ECLAccountInvalidVendorInfo)));
        } else if (exception instanceof MissingConfigurationException) {
            COMMERCE_LOGGER.error("exception thrown:" + exception.getMessage());
            listener.transactionDidFail(transaction, tender, Collections.singletonList(
                    new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionInvalidTerminalConfiguration)));
        } else {
            COMMERCE_LOGGER.error("exception thrown:" + exception.getMessage());
            listener.transactionDidFail(transaction, tender, Collections.singletonList(
                    new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionInvalidCredentials)));
        }
    }

    /**
     * Stores the lookup result on the tender, reports BIN_LOOKUP_COMPLETED and resumes processing.
     * A failed lookup substitutes an empty ECLBinLookupResult, so the tender's result is no longer
     * null. The next lookupBinIfNeeded pass therefore forwards it through handleBinLookupComplete
     * instead of looking up again.
     */
    protected void lookupBin(final CurrencyTransaction transaction, final CardTender tender,
                             final ECLTransactionProcessingListener listener,
                             final ECLCardLookupData cardLookupData) {
        try {
            final ConvergeCardLookupRequest request = this.requestFactory.createCardLookupRequest(transaction, cardLookupData);
            final CardLookupReceiver retrieval = new CardLookupReceiver(request, new CardLookupListener() {
                @Override
                public void binLookupCompleted(ECLBinLookupResult binLookupResult) {
                    tender.setBinLookupResult(binLookupResult);
                    listener.transactionProgress(ECLTransactionProgress.BIN_LOOKUP_COMPLETED, transaction, tender);
                    CommerceTransactionProcessor.this.continueProcessingTransaction(transaction, tender, listener);
                }

                @Override
                public void cardLookupFailed(ECCError error) {
                    // continue with an empty lookup result
                    ECLBinLookupResult binLookupResult = new ECLBinLookupResult();
                    binLookupCompleted(binLookupResult);
                }
            });
            // Reported before submit so that STARTED always reaches the listener before the
            // COMPLETED sent from the callback.
            listener.transactionProgress(ECLTransactionProgress.BIN_LOOKUP_STARTED, transaction, tender);
            retrieval.submit(transport);
        } catch (Exception exception) {
            failWithException(exception, transaction, tender, listener);
        }
    }

    /**
     * Casts to CurrencyTransaction. For any other transaction the cast throws, and the catch
     * reports the failure through failWithException. Any exception while building or sending is
     * handled the same way.
     */
    protected void performExtraChargeRequest(Transaction transaction, Tender tender,
                                             ECLTransactionProcessingListener listener,
                                             ECLExtraChargeLookupData extraChargeLookupData) {
        try {
            ConvergeTransactionRequest request = this.requestFactory.createExtraChargeLookupRequest(
                    (CurrencyTransaction)transaction, extraChargeLookupData);
            if (request == null) {
                COMMERCE_LOGGER.error("failed to create ExtraLookupRequest");
                listener.transactionDidFail(transaction, tender, Collections.singletonList(
                        new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionFailure)));
                return;
            }

            // SERVICE_FEE_A, the non-percentage fee type, is answered locally without a network
            // call. Example: a configured fee of 150 and ssl_amount of 2000 give base 2000, extra
            // charge 150 and total 2150, all in the fee's currency.
            if (extraChargeLookupData.getExtraChargeLookupType() == ECLExtraChargeType.SERVICE_FEE_A) {
                ECLTerminalConfiguration terminalConfiguration = this.getTerminalConfiguration();
                if ((terminalConfiguration != null) && (terminalConfiguration.getServiceFeePreference() != null)) {
                    ECLMoney serviceFeeAmount = terminalConfiguration.getServiceFeePreference().getServiceFeeAmount();
                    ECLMoney totalAmount = ECLMoneyUtil.add(serviceFeeAmount, request.ssl_amount.longValue());
                    listener.extraChargeLookupComplete(transaction, tender,
                            new ECLExtraChargeLookupOutcome.Builder()
                            .allowExtraCharge(true)
                            .extraChargeType(ECLExtraChargeType.SERVICE_FEE_A)
                            .baseAmount(new ECLMoney(serviceFeeAmount.getCurrencyCode(), request.ssl_amount.longValue()))
                            .totalAmount(totalAmount)
                            .extraChargeAmount(serviceFeeAmount)
                            .build());
                } else {
                    COMMERCE_LOGGER.error("terminal configuration invalid ");
                    listener.transactionDidFail(transaction, tender, Collections.singletonList(
                            new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionInvalidTerminalConfiguration)));
                }
                // Returns whether or not the outcome was produced; the lookup request built above
                // is never sent for this fee type.
                return;
            }

            TransactionResultRouter resultRouter;
            // Card tenders get a TransactionResultRouter and non-card tenders get a
            // CashTransaction router. Both carry the request's currency and the transport.
            if (tender.isCard()) {
                resultRouter = new TransactionResultRouter(listener, transaction, tender, request.getCurrencyCode(), transport);
            } else {
                resultRouter = new CashTransaction(listener, transaction, tender, request.getCurrencyCode(), transport);
            }
            this.sendRequest(request, resultRouter);
        } catch (Exception exception) {
            failWithException(exception, transaction, tender, listener);
        }
    }

    protected void sendTransactionRequest(Transaction transaction, Tender tender, ECLTransactionProcessingListener listener) {
        // Runs before the request is built. From this point force-cancel is disabled, which
        // doCancelTransaction passes to the reader.
        prepareForTransaction(transaction, tender);

        ECLCardReaderAttributes cardReaderAttributes = null;
        try {
            // Reader attributes are available only if a reader listener was created earlier in
            // this processor's life; otherwise null goes to the factory.
            if (this.cardReaderListener != null) {
                cardReaderAttributes = this.cardReaderListener.getCardReaderAttributes();
            }
            ConvergeTransactionRequest request = this.requestFactory.createTransactionRequest(transaction,
                    tender, cardReaderAttributes);
            // For transactions created by an extension, that extension may replace the request. A
            // null replacement keeps the factory's request.
            if (transaction.isCreatedByExtension()) {
                ConvergeTransactionRequest newRequest = ECLConvergeExtension.Instance.getConvergeFactory()
                        .createConvergeTransactionRequest(request, transaction, tender, cardReaderAttributes);
                if (newRequest != null) {
                    request = newRequest;
                }
            }

            // Also catches a null from the factory when no extension replacement was made.
            if (request == null) {
                COMMERCE_LOGGER.error("failed to create request");
                listener.transactionDidFail(transaction, tender, Collections.singletonList(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionFailure)));
                return;
            }
            TransactionResultRouter resultRouter;
            if (tender.isCard()) {
                resultRouter = new TransactionResultRouter(listener, transaction, tender, request.getCurrencyCode(), transport);
            } else {
                resultRouter = new CashTransaction(listener, transaction, tender, request.getCurrencyCode(), transport);
            }
            sendRequest(request, resultRouter);
        } catch (Exception exception) {
            failWithException(exception, transaction, tender, listener);
        }
    }

    /**
     * Besides clearing force-cancel, it moves a tokenized card in manual state to card state. All
     * other transactions keep their state.
     */
    private void prepareForTransaction(Transaction transaction, Tender tender) {
        transaction.setAllowForceCancel(false);
        if (tender.isTokenizedCard() && transaction.getState().isManual()) {
            transaction.useCardState();
        }
    }

    @Override
    ECCError doCancelTransaction(Transaction transaction, Tender tender, ECLTransactionProcessingListener listener) {
        COMMERCE_LOGGER.trace("prvCancelTransaction");
        ECCError ptrCancelResult = null;
        if (this.cardReaderListener != null) {
            ptrCancelResult = this.cardReaderListener.stopCardReader(transaction, tender, transaction.allowForceCancel());
        } else {
            listener.transactionDidCancel(transaction, tender);
        }
        return ptrCancelResult;
    }

    /**
     * Overrides only extraChargeLookupComplete and transactionDidFail. All other callbacks fall to
     * the default implementation and do not reach the original listener. The original Transaction
     * and Tender are captured so that resuming uses the concrete types, not the interfaces from
     * the callback.
     */
    private ECLTransactionProcessingListener wrapExtraChargeListener(final ECLTransactionProcessingListener listener,
                                                                   final Transaction transaction, final Tender tender) {
        final ECLTransactionProcessingListener pListener = listener;
        final Transaction pTransaction = transaction;
        final Tender pTender = tender;
        return new TransactionProcessingListenerDefaultImplementation() {
            @Override
            public void extraChargeLookupComplete(ECLTransactionInterface transaction, ECLTenderInterface tender,
                                                  final ECLExtraChargeLookupOutcome extraChargeLookupOutcome) {
                ECLTransactionProgress progress;
                if (extraChargeLookupOutcome.getExtraChargeType() == ECLExtraChargeType.CREDIT_SURCHARGE) {
                    progress = ECLTransactionProgress.BIN_LOOKUP_COMPLETED;
                } else {
                    progress = ECLTransactionProgress.SERVICE_FEE_LOOKUP_COMPLETED;
                }
                pListener.transactionProgress(progress, transaction, tender);
                // When no extra charge is allowed, processing resumes at once and the stage is
                // marked handled.
                if (!extraChargeLookupOutcome.isAllowExtraCharge()) {
                    CommerceTransactionProcessor.this.resumeAfterExtraCharge(pTransaction, pTender, pListener);
                    return;
                }
                // Otherwise the transaction waits for a decision. The callback records it, resumes
                // on ACCEPT and cancels on any other decision.
                transaction.setWaitForExtraChargeDecision(true);
                ECLTransactionProcessingCallbackListener transactionProcessingCallbackListener = new NoOpTransactionCallbackListener() {
                    @Override
                    public void setExtraChargeDecision(ECLTransactionInterface transactionInterface,
                                                       ECLTenderInterface tenderInterface,
                                                       ECLExtraChargeLookupOutcome extraChargeLookupOutcome,
                                                       ECLExtraChargeDecision decision) {
                        pTransaction.setExtraChargeDecision(decision, extraChargeLookupOutcome);
                        if (decision == ECLExtraChargeDecision.ACCEPT) {
                            CommerceTransactionProcessor.this.resumeAfterExtraCharge(pTransaction, pTender, pListener);
                        } else {
                            CommerceTransactionProcessor.this.cancelTransaction(transaction, tender, pListener);
                        }
                    }
                };
                pListener.requireExtraChargeDecision(transaction, tender, extraChargeLookupOutcome, transactionProcessingCallbackListener);
            }

            @Override
            public void transactionDidFail(ECLTransactionInterface transaction, ECLTenderInterface tender, List<ECCError> errors) {
                pListener.transactionDidFail(transaction, tender, errors);
            }
        };
    }

    /**
     * The flag is set before resuming so that the extra-charge stage is skipped on the next pass.
     */
    private void resumeAfterExtraCharge(Transaction transaction, Tender tender, ECLTransactionProcessingListener listener) {
        transaction.setDidHandleExtraCharge(true);
        this.continueProcessingTransaction(transaction, tender, listener);
    }

    /**
     * Works only when a card reader listener exists. A real language code is pushed to the reader;
     * null, UNSET or UNKNOWN resets it instead. The reader's resulting language is written back
     * whenever the language or country differs, or the transaction had none. Example: UNSET on the
     * transaction means the reader resets, and its reported language then replaces UNSET.
     */
    private void syncLanguage(Transaction transaction) {
        // keep language settings in sync
        if (this.cardReaderListener != null) {
            ECLLanguageInformation langInfo = transaction.getLanguageInformation();
            ECLLanguageInformation cardReaderLanguage;
            if (langInfo != null && langInfo.getLanguageCode() != ECLLanguageCode.UNSET
                    && langInfo.getLanguageCode() != ECLLanguageCode.UNKNOWN) {
                cardReaderLanguage = this.cardReaderListener.setCurrentLanguage(langInfo);
            } else {
                cardReaderLanguage = this.cardReaderListener.resetCurrentLanguage();
            }
            if (langInfo != null) {
                if ((langInfo.getLanguageCode() != cardReaderLanguage.getLanguageCode()) ||
                        (langInfo.getCountryCode() != cardReaderLanguage.getCountryCode())) {
                    transaction.setLanguageInformation(cardReaderLanguage);
                }
            } else {
                transaction.setLanguageInformation(cardReaderLanguage);
            }
        }
    }

    /**
     * An empty signature counts as cancelled. The outcome is marked sent with a cancelled error
     * and completed without any request. Otherwise a full outcome request carrying the signature
     * image is sent, and a null request fails the transaction.
     */
    protected void submitSignature(Transaction transaction, Tender tender, ECLTransactionProcessingListener listener,
                                   ECLSignatureData signature,
                                   ECLTransactionOutcome outcome) {
        if (signature.isEmpty()) {
            COMMERCE_LOGGER.debug("signature was cancelled");
            outcome.setSignatureSent(true);
            outcome.setSignatureError(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionSignatureCancelled));
            listener.transactionDidComplete(transaction, tender, outcome);
            return;
        }
        ConvergeBaseRequest request = this.requestFactory.createFullOutcomeRequest(new SignatureImage(signature),
                outcome);
        if (request == null) {
            listener.transactionDidFail(transaction, tender, Collections.singletonList(
                    new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionFailure)));
            return;
        }
        TransactionResultRouter resultRouter = new TransactionResultRouter(listener, transaction, tender, request.getCurrencyCode(), transport);
        this.sendRequest(request, resultRouter);
    }

    /**
     * Returns false whenever the transaction does not require a reader by default. It also returns
     * false for follow-up types and for tenders with the reader disabled. Example: VOID and credit
     * linked refunds need no reader, but a debit linked refund does.
     */
    private boolean needsCardReader(Transaction transaction, ECLTenderInterface tender) {
        if (!transaction.requireCardReaderByDefault()) return false;
        ECLTransactionType transactionType = transaction.getType();
        return !(
                (transactionType == ECLTransactionType.LINKED_REFUND && tender.isCreditCard()) ||
                transactionType == ECLTransactionType.VOID ||
                transactionType == ECLTransactionType.PRE_AUTH_INCREMENT ||
                transactionType == ECLTransactionType.PRE_AUTH_COMPLETE ||
                transactionType == ECLTransactionType.PRE_AUTH_DELETE ||
                transactionType == ECLTransactionType.TIP_ADJUST ||
                transactionType == ECLTransactionType.OCT_FUNDING ||
                (tender instanceof CardTender && ((CardTender) tender).isCardReaderDisabled())
        );
    }

    @Override
    protected void reverseEmvTransaction(ECLTransactionInterface transaction, ECLTenderInterface tender,
                                         ECLEmvCardTransactionOutcome originalOutcome,
                                         ECLTransactionProcessingListener listener) {
        // If no reversal request can be built, the original outcome is completed with
        // ECLTransactionRequestBad attached instead of being sent.
        ConvergeBaseRequest request = this.requestFactory.createDeclinedEmvOutcomeRequest(originalOutcome);
        if (request == null) {
            originalOutcome.setError(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionRequestBad));
            listener.transactionProgress(ECLTransactionProgress.TRANSACTION_COMPLETED, transaction, tender);
            listener.transactionDidComplete(transaction, tender, originalOutcome);
            return;
        }
        TransactionResultRouter resultRouter = new TransactionResultRouter(listener, transaction, tender, request.getCurrencyCode(), transport);
        this.sendRequest(request, resultRouter);
    }

    /**
     * With a signature pending: the listener is asked when a digital signature is still required.
     * When the option does not require a signature, an update is sent only if one is needed.
     * Otherwise a non-empty signature goes out in a signed outcome, and an empty one marks the
     * outcome cancelled and sends a plain update. Non-card tenders send a plain update. Whenever
     * no request results, the outcome completes directly.
     */
    @Override
    public void updateEmvTransaction(Transaction transaction, Tender tender, ECLEmvCardTransactionOutcome outcome,
                                     ECLTransactionProcessingListener listener) {
        ConvergeBaseRequest request = null;
        if (outcome.isSignatureNeeded() && !outcome.isSignatureSent()) {
            if (tender instanceof CardTender) {
                CardTender cardTender = (CardTender) tender;
                if (cardTender.isDigitalSignatureRequired()) {
                    listener.shouldProvideInformation(transaction, tender, transaction, tender);
                    return;
                } else if (!cardTender.isSignatureRequiredByOption()) {
                    COMMERCE_LOGGER.debug("signature disabled");
                    if (outcome.isUpdateRequired()) {
                        COMMERCE_LOGGER.debug("update still needed");
                        request = this.requestFactory.createEmvOutcomeRequest(outcome);
                    } else {
                        outcome.updateFinished();
                    }
                } else {
                    ECLSignatureData signature = cardTender.getDigitalSignature();
                    if (!signature.isEmpty()) {
                        request = this.requestFactory.createSignedEmvOutcomeRequest(
                                new SignatureImage(cardTender.getDigitalSignature()), outcome);
                    } else {
                        COMMERCE_LOGGER.debug("signature cancelled");
                        outcome.setSignatureSent(true);
                        outcome.setSignatureError(new ECLCommerceError(
                                ECLCommerceError.Codes.ECLTransactionSignatureCancelled));
                        COMMERCE_LOGGER.debug("update still needed");
                        request = this.requestFactory.createEmvOutcomeRequest(outcome);
                    }
                }
            } else {
                COMMERCE_LOGGER.error("signature needed for non-card");
                request = this.requestFactory.createEmvOutcomeRequest(outcome);
            }
        } else {
            if (outcome.isUpdateRequired()) {
                request = this.requestFactory.createEmvOutcomeRequest(outcome);
            } else {
                outcome.updateFinished();
            }
        }
        if (request == null) {
            listener.transactionDidComplete(transaction, tender, outcome);
            return;
        }
        TransactionResultRouter resultRouter = new TransactionResultRouter(listener, transaction, tender, request.getCurrencyCode(), transport);
        this.sendRequest(request, resultRouter);
    }

    @Override
    void useDefaultStrategy() {
        // Releases the reader listener before the superclass reset, so the next non-tokenized card
        // transaction creates a new one.
        if (cardReaderListener != null) {
            this.cardReaderListener.cleanup();
            this.cardReaderListener = null;
        }
        super.useDefaultStrategy();
    }

    @Override
    public boolean isCancelTransactionAllowed() {
        return true;
    }

    /**
     * Affects only later handleCardReader calls; a reader already started keeps the value it was
     * given.
     */
    void setProduction(boolean isProduction) {
        this.production = isProduction;
    }

    /**
     * At most one quantity error is added, however many items exceed the limit, because the loop
     * stops at the first one. Items with a null quantity are skipped.
     */
    @Override
    public ECLValidationErrors validateTransaction(ECLTransactionInterface transaction, ECLTenderInterface tender) {
        ECLValidationErrors validationErrors = super.validateTransaction(transaction, tender);
        if (transaction instanceof ECLItemizableInterface) {
            ECLItemizableInterface itemizable = (ECLItemizableInterface) transaction;
            List<ECLTransactionLineItem> lineItems = itemizable.getItems();
            if (lineItems != null && !lineItems.isEmpty()) {
                for (ECLTransactionLineItem lineItem : lineItems) {
                    BigDecimal quantity = lineItem.getQuantity();
                    if (quantity != null && quantity.stripTrailingZeros().scale() > MAX_QUANTITY_DECIMAL_PLACES) {
                        validationErrors.addErrorCode(ECLCommerceError.Codes.ECLTransactionValidationItemQuantityMaxDecimalPlacesExceeded);
                        break;
                    }
                }
            }
        }
        return validationErrors;
    }

    /**
     * Calculates a fee outside any real transaction. It builds a throwaway sale for the base
     * amount and a CardTender with a default dimension, and sends a lookup with no card data. It
     * returns ECLNone at once. The real result arrives through the notification, either as the
     * lookup outcome or as a non-allowing outcome that nests the errors.
     */
    @Override
    public ECCError calculateExtraCharge(final ECLMoney baseAmount,
                                         final ECLExtraChargeCalculationNotification extraChargeCalculationNotification) {

        ECLTransactionProcessingListener localListener = new TransactionProcessingListenerDefaultImplementation() {
            @Override
            public void extraChargeLookupComplete(ECLTransactionInterface transaction, ECLTenderInterface tender,
                                                  ECLExtraChargeLookupOutcome extraChargeLookupOutcome) {
                extraChargeCalculationNotification.completed(extraChargeLookupOutcome);
            }

            @Override
            public void transactionDidFail(ECLTransactionInterface transaction, ECLTenderInterface tender, List<ECCError> errors) {
                extraChargeCalculationNotification.completed(new ECLExtraChargeLookupOutcome.Builder()
                        .allowExtraCharge(false)
                        .operationResult(ECLCommerceError.createWithNestedErrors(
                                ECLCommerceError.Codes.ECLTransactionFailure, errors))
                        .build());
            }
        };

        this.startExtraChargeLookup((Transaction) this.createSaleTransactionWithSubtotal(baseAmount),
                new CardTender(new ECLDimension()), localListener, false,
                new ECLExtraChargeLookupData(ECLExtraChargeLookupData.ExtraChargeLookupDataType.NONE,
                        null, determineExtraChargeType(), true));
        // This return says only that the lookup was started, not that it succeeded.
        return new ECLCommerceError(ECLCommerceError.Codes.ECLNone);
    }

    /**
     * Returns null when no device collection exists; otherwise the selected device is cast to
     * CardReader.
     */
    public CardReader getSelectedCardReader() {
        CardReader cardReader = null;
        if (cardReaders != null) {
            cardReader = ((CardReader) cardReaders.getSelectedDevice());
        }
        return cardReader;
    }

    /**
     * Null whenever the weak reference has been cleared, so callers treat a missing configuration
     * and a missing account the same way.
     */
    protected ECLTerminalConfiguration getTerminalConfiguration() {
        ECLTerminalConfiguration terminalConfiguration = null;
        ConvergeAccount ptrAccount = (ConvergeAccount) this.accountWeakReference.get();
        if (ptrAccount != null) {
            terminalConfiguration = ptrAccount.getTerminalConfiguration();
        }
        return terminalConfiguration;
    }

    /**
     * Same weak-reference rule as getTerminalConfiguration: null when the account is gone or has
     * no information.
     */
    private ECLAccountInformation getAccountInformation() {
        ECLAccountInformation accountInformation = null;
        ConvergeAccount ptrAccount = (ConvergeAccount) this.accountWeakReference.get();
        if (ptrAccount != null) {
            accountInformation = ptrAccount.getAccountInformation();
        }
        return accountInformation;
    }

    /**
     * When the account has no currency yet, this starts a thread that retrieves account
     * information and returns true so the caller stops. Success starts another thread that runs
     * startTransaction; failure reports the retrieval error unchanged. Listener callbacks from
     * this path therefore run on new threads.
     */
    protected boolean retrieveCurrencyIfMissing(final Transaction transaction, final Tender tender, final ECLTransactionProcessingListener listener, final ConvergeAccount ptrAccount) {
        if (ptrAccount.getCurrencyCode() == null) {
            COMMERCE_LOGGER.info("prvProcessTransaction but default currency not retrieved. Calling to retrieve");
            Thread completeThread = new Thread(() -> {
                ptrAccount.retrieveAccountInformation(new ECLAccountInformationRetrievalListener() {
                    @Override
                    public void accountInformationRetrievalDidSucceed(ECLAccountInterface ecLAccountInterface, ECLAccountInformation ecLAccountInformation) {
                        COMMERCE_LOGGER.info("prvProcessTransaction: retrieved currency");
                        Thread processThread = new Thread(() -> {
                            startTransaction(transaction, tender, listener);
                        });
                        processThread.start();
                    }

                    @Override
                    public void accountInformationRetrievalDidFail(ECLAccountInterface ecLAccountInterface, ECCError ecError) {
                        COMMERCE_LOGGER.info("prvProcessTransaction: failed to retrieve currency");
                        listener.transactionDidFail(transaction, tender, Collections.singletonList(ecError));
                    }
                });
            });

            completeThread.start();
            return true;
        }
        return false;
    }
    /**
     * Precedence: an allowed credit surcharge wins. Otherwise an allowed service fee gives
     * SERVICE_FEE_P for a percentage type or SERVICE_FEE_A for any other type, and without either
     * the result is NONE. Example: with both surcharge and service fee allowed, the result is
     * CREDIT_SURCHARGE.
     */
    private ECLExtraChargeType determineExtraChargeType() {
        ECLExtraChargeType extraChargeLookupType = ECLExtraChargeType.NONE;
        ECLTerminalConfiguration terminalConfiguration = this.getTerminalConfiguration();
        if (terminalConfiguration != null) {
            ECLSurchargePreference surchargePreference =  terminalConfiguration.getSurchargePreference();
            if (surchargePreference != null && surchargePreference.isAllowCreditSurcharge()) {
                extraChargeLookupType = ECLExtraChargeType.CREDIT_SURCHARGE;
            } else {
                ECLServiceFeePreference serviceFeePreference = terminalConfiguration.getServiceFeePreference();
                if (serviceFeePreference != null && serviceFeePreference.isAllowServiceFee()) {
                    extraChargeLookupType = (serviceFeePreference.getServiceFeeType() == ECLServiceFeeType.PERCENTAGE) ?
                            ECLExtraChargeType.SERVICE_FEE_P : ECLExtraChargeType.SERVICE_FEE_A;
                }
            }
        }
        return extraChargeLookupType;
    }

    /**
     * Checks only the first search result: it must be an approved SALE, or the tip adjust fails.
     * Processing continues on a new thread at startTransaction. The query-complete progress is
     * reported with a null tender.
     */
    static class TipAdjustLookup extends TransactionSearchLookup {
        TipAdjustLookup(TipAdjustTransaction tipAdjustTransaction, CommerceTransactionProcessor transactionProcessor, ECLTransactionProcessingListener listener, Tender tender) {
            super(tipAdjustTransaction, transactionProcessor, listener, tender);
        }

        @Override
        public void transactionSearchDidSucceed(ECLTransactionSearchCriteriaInterface criteria, List<ECLTransactionSearchResult> results) {
            // No match for the identifier is reported as ECLTransactionRequestBad.
            if (results == null || results.size() == 0) {
                ECCError error = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionRequestBad);
                listener.transactionDidFail(transaction, tender, Collections.singletonList(error));
                return;
            }

            ECLTransactionSearchResult result = results.get(0);
            if (result.getType() != ECLTransactionType.SALE ||
                result.getAuthorizationResult() != ECLTransactionAuthorizationResult.APPROVED) {
                ECCError error = new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderTransactionTypeNotSupported);
                listener.transactionDidFail(transaction, tender, Collections.singletonList(error));
                return;
            }

            listener.transactionProgress(ECLTransactionProgress.TRANSACTION_QUERY_COMPLETE, transaction, null);
            Thread continueTipAdjustTransactionThread = new Thread(() -> {
                processor.startTransaction(transaction, tender, listener);
            });
            continueTipAdjustTransactionThread.start();
        }
    }

    /**
     * Checks only the first search result. It must be refundable and have a positive refundable
     * amount, and the refund must fit within that amount. Only a null result or an
     * IllegalArgumentException from the subtraction counts as exceeding it.
     */
    static class LinkedRefundLookup extends TransactionSearchLookup {
        LinkedRefundLookup(LinkedRefundTransaction linkedRefundTransaction, CommerceTransactionProcessor
                transactionProcessor, ECLTransactionProcessingListener listener, Tender tender) {
            super(linkedRefundTransaction, transactionProcessor, listener, tender);
        }

        @Override
        public void transactionSearchDidSucceed(ECLTransactionSearchCriteriaInterface ecltsci,
                                                List<ECLTransactionSearchResult> list) {
            if (list == null || list.isEmpty()) {
              failWithCode(ECLCommerceError.Codes.ECLTransactionRequestBad);
              return;
            }
            ECLTransactionSearchResult result = list.get(0);
            if (!result.isRefundable()) {
                ECCError e = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionNotRefundable);
                listener.transactionDidFail(transaction, tender, Collections.singletonList(e));
                return;
            }

            ECLMoney amountRefundable = result.getAmountRefundable();
            if (amountRefundable == null || amountRefundable.getAmount() <= 0) {
              failWithCode(ECLCommerceError.Codes.ECLTransactionRefundExceedsAmountAllowed);
              return;
            }

            LinkedRefundTransaction linkedRefund = (LinkedRefundTransaction)transaction;
            try {
              if (ECLMoneyUtil.subtract(amountRefundable, linkedRefund.getAmount()) == null) {
                failWithCode(ECLCommerceError.Codes.ECLTransactionRefundExceedsAmountAllowed);
                return;
              }
            } catch(IllegalArgumentException e) {
              failWithCode(ECLCommerceError.Codes.ECLTransactionRefundExceedsAmountAllowed);
              return;
            }

            listener.transactionProgress(ECLTransactionProgress.TRANSACTION_QUERY_COMPLETE, linkedRefund, null);
            // The original's ICC application ID is copied, and a card tender is narrowed to the
            // original's card type before processing resumes.
            linkedRefund.setOriginalTransactionAid(result.getIccApplicationId());
            if (tender instanceof ECLCardTenderInterface) {
              ((ECLCardTenderInterface)tender).setAllowedCardTypes(EnumSet.of(result.getCardType()));
            }
            // Resumes at startTransaction on a new thread, like the tip-adjust lookup.
            new Thread(() -> { processor.startTransaction(linkedRefund, tender, listener); }).start();
        }
    }

    /**
     * Holds the transaction context for a history search and acts as that search's listener.
     * Subclasses decide how success continues, while any search failure is passed to the listener
     * unchanged.
     */
    abstract static class TransactionSearchLookup implements ECLTransactionSearchListener {
        protected final Transaction transaction;
        protected final CommerceTransactionProcessor processor;
        protected final ECLTransactionProcessingListener listener;
        protected final Tender tender;

        TransactionSearchLookup(Transaction transaction, CommerceTransactionProcessor transactionProcessor,
                ECLTransactionProcessingListener listener, Tender tender) {
            this.transaction = transaction;
            this.processor = transactionProcessor;
            this.listener = listener;
            this.tender = tender;
        }

        /**
         * Only the transaction identifier is set on the criteria, with null as its second
         * argument. This lookup object itself receives the results.
         */
        void searchForTransaction(ConvergeAccount account, String transactionIdentifier) {
            ECLTransactionSearchCriteriaInterface criteria = account.getHistorian().transactionSearchCriteria();
            criteria.setTransactionIdentifier(transactionIdentifier, null);
            account.getHistorian().search(criteria, this);
        }

        @Override
        public void transactionSearchDidFail(ECLTransactionSearchCriteriaInterface criteria, ECCError error) {
            listener.transactionDidFail(transaction, tender, Collections.singletonList(error));
        }

        protected void failWithCode(ECLCommerceError.Codes errorCode) {
          ECCError error = new ECLCommerceError(errorCode);
          listener.transactionDidFail(transaction, tender, Collections.singletonList(error));
        }
    }
}

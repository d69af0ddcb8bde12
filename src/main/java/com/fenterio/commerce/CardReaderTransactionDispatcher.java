/*
 * Moves every transaction callback a card reader raises onto the ECLDispatcher. Each method
 * captures its arguments in a lambda, posts it and returns, and the runnable later calls the same
 * method on the one wrapped listener. The callbacks cover card data, signature, gratuity,
 * language, selection prompts, session key requests, progress, start, completion and errors. No
 * argument is copied or checked, so the listener receives the exact references passed in. The
 * listener field is read when each runnable runs, not when the event is posted.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLPaymentType;
import com.fenterio.commerce.datatype.ECLSessionKeyType;

import java.util.EnumSet;
import java.util.List;

class CardReaderTransactionDispatcher implements ECLCardReaderTransactionListener {

    ECLDispatcher dispatcher;
    ECLCardReaderTransactionListener listener;

    /**
     * Arguments are stored as given; a null listener is not rejected here and would only fail when
     * a posted runnable runs.
     */
    CardReaderTransactionDispatcher(ECLCardReaderTransactionListener listener, ECLDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        this.listener = listener;
    }

    /**
     * Swipe data arrives tied to the transaction it belongs to, and both references are passed
     * through unchanged.
     */
    public void cardReaderProvidedSwipeData(final ECLCardReaderInterface cardReader,
                                            final ECLCardReaderTransactionInterface transaction,
                                            final ECLMagStripeCardData swipeData) {
        dispatcher.postRunnable(() -> listener.cardReaderProvidedSwipeData(cardReader,
                transaction, swipeData));
    }

    public void cardReaderProvidedEmvData(final ECLCardReaderInterface cardReader,
                                          final ECLCardReaderTransactionInterface transaction,
                                          final ECLEmvCardData cardData) {
        dispatcher.postRunnable(() -> listener.cardReaderProvidedEmvData(cardReader, transaction,
                cardData));
    }

    /**
     * Both the outcome and the request reason are forwarded, so the listener receives the state
     * the reader reported when it asked for a signature.
     */
    public void cardReaderSignatureRequired(final ECLCardReaderInterface cardReader,
                                            final ECLCardReaderTransactionInterface transaction,
                                            final ECLTransactionOutcome outcome,
                                            final ECLSignatureRequestReason signatureRequestReason) {
        dispatcher.postRunnable(() -> listener.cardReaderSignatureRequired(cardReader, transaction,
                outcome, signatureRequestReason));
    }

    /**
     * Delivers the captured signature together with the outcome it was given for.
     */
    public void cardReaderSignatureProvided(final ECLCardReaderInterface cardReader,
                                            final ECLCardReaderTransactionInterface transaction,
                                            final ECLTransactionOutcome outcome,
                                            final ECLSignatureData signatureData) {
        dispatcher.postRunnable(() -> listener.cardReaderSignatureProvided(cardReader, transaction,
                outcome, signatureData));
    }

    /**
     * amount is an ECLMoney reference forwarded as is; no currency or range check happens here.
     */
    public void cardReaderGratuityAmountProvided(final ECLCardReaderInterface cardReader,
                                                 final ECLCardReaderTransactionInterface transaction,
                                                 final ECLTransactionOutcome outcome,
                                                 final ECLMoney amount) {
        dispatcher.postRunnable(() -> listener.cardReaderGratuityAmountProvided(cardReader,
                transaction, outcome, amount));
    }

    /**
     * Errors are posted like any other event rather than thrown back to the caller of this method.
     */
    public void cardReaderTransactionError(final ECLCardReaderInterface cardReader,
                                           final ECLCardReaderTransactionInterface transaction,
                                           final ECCError error) {
        dispatcher.postRunnable(() -> listener.cardReaderTransactionError(cardReader, transaction,
                error));
    }

    /**
     * Unlike most methods here, the language change carries no transaction reference.
     */
    public void cardReaderLanguageChanged(final ECLCardReaderInterface cardReader,
                                          final ECLLanguageInformation language) {
        dispatcher.postRunnable(() -> listener.cardReaderLanguageChanged(cardReader, language));
    }

    /**
     * Completion carries the final outcome. Nothing in this class tracks whether a transaction has
     * already completed, so repeated calls are all forwarded.
     */
    public void cardReaderTransactionCompleted(final ECLCardReaderInterface cardReader,
                                               final ECLCardReaderTransactionInterface transaction,
                                               final ECLTransactionOutcome outcome) {
        dispatcher.postRunnable(() -> listener.cardReaderTransactionCompleted(cardReader,
                transaction, outcome));
    }

    public void cardReaderProgress(final ECLCardReaderInterface cardReader,
                                   final ECLTransactionProgress progress) {
        dispatcher.postRunnable(() -> listener.cardReaderProgress(cardReader, progress));
    }

    /**
     * This class keeps no per-transaction state, so start, progress and completion events are
     * forwarded independently of one another.
     */
    public void cardReaderTransactionStarted(final ECLCardReaderInterface cardReader,
                                             final ECLCardReaderTransactionInterface transaction) {
        dispatcher.postRunnable(() -> listener.cardReaderTransactionStarted(cardReader,
                transaction));
    }

    /**
     * The applications list is forwarded by reference, so if the caller changes it before the
     * runnable runs, the listener sees the changed list.
     */
    public void cardReaderNeedsApplicationSelection(final ECLCardReaderInterface cardReader,
                                                    final ECLCardReaderTransactionInterface transaction,
                                                    final List<ECLEmvApplication> applications) {
        dispatcher.postRunnable(() -> listener.cardReaderNeedsApplicationSelection(cardReader,
                transaction, applications));
    }

    /**
     * The EnumSet of payment types is shared with the listener, not copied.
     */
    public void cardReaderNeedsPaymentTypeSelection(final ECLCardReaderInterface cardReader,
                                                    final ECLCardReaderTransactionInterface transaction,
                                                    final EnumSet<ECLPaymentType> types) {
        dispatcher.postRunnable(() -> listener.cardReaderNeedsPaymentTypeSelection(cardReader,
                transaction, types));
    }

    /**
     * As with payment types, the account types EnumSet reaches the listener by reference.
     */
    public void cardReaderNeedsAccountTypeSelection(final ECLCardReaderInterface cardReader,
                                                    final ECLCardReaderTransactionInterface transaction,
                                                    final EnumSet<ECLAccountType> types) {
        dispatcher.postRunnable(() -> listener.cardReaderNeedsAccountTypeSelection(cardReader,
                transaction, types));
    }

    /**
     * lookupData is forwarded untouched; this dispatcher computes no extra charge itself.
     */
    public void cardReaderNeedsExtraChargeLookup(final ECLCardReaderInterface cardReader,
                                                 final ECLCardReaderTransactionInterface transaction,
                                                 final ECLExtraChargeLookupData lookupData) {
        dispatcher.postRunnable(() -> listener.cardReaderNeedsExtraChargeLookup(cardReader,
                transaction, lookupData));
    }

    @Override
    public void cardReaderConfigurationNeedsSessionKeys(ECLCardReaderInterface cardReader, ECLCardReaderTransactionInterface transaction, EnumSet<ECLSessionKeyType> sessionKeyTypes) {
        dispatcher.postRunnable(() -> listener.cardReaderConfigurationNeedsSessionKeys(cardReader, transaction, sessionKeyTypes));
    }
}

/*
 * Bridges card reader events to a host transaction listener and to the TransactionProcessor, and
 * also acts as the processor's listener so processor results flow back to the reader.
 * handleCardReader is the entry point: it reuses a selected and initialized reader to resume a
 * pending selection or start a reader transaction, connects an uninitialized one, or searches for
 * devices and lets the host choose. Reader callbacks such as card data, selection prompts,
 * signature, completion and errors turn into host prompts, progress reports or processor calls,
 * and continuations are posted through the dispatcher. Several fields are shared across these
 * paths: transaction and tender, which are nulled when the transaction succeeds or fails so that
 * most later callbacks only log; cardReader and readerDisconnected, which track the bound reader;
 * awaitingCallback, which marks an unanswered host prompt; and cachedAccountType, which carries a
 * debit choice from the payment prompt to the account prompt.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAVSField;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLDeviceConnectionChangeReason;
import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLExtraChargeConfirmationOption;
import com.fenterio.commerce.datatype.ECLExtraChargeInfo;
import com.fenterio.commerce.datatype.ECLExtraChargeType;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLPaymentType;
import com.fenterio.commerce.datatype.ECLServiceFeePreference;
import com.fenterio.commerce.datatype.ECLServiceFeeType;
import com.fenterio.commerce.datatype.ECLSessionKeyType;
import com.fenterio.commerce.datatype.ECLSignatureOption;
import com.fenterio.commerce.datatype.ECLStringUtil;
import com.fenterio.commerce.datatype.ECLSurchargePreference;
import com.fenterio.commerce.datatype.ECLTransactionPaymentAndAccountType;
import com.fenterio.commerce.datatype.ECLTriState;
import com.fenterio.commerce.datatype.logging.CommerceLogger;

import nornelin.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extending the processing listener lets this object be passed to TransactionProcessor calls as
 * their listener, while the two reader interfaces deliver connection and transaction events; one
 * instance serves one transaction and tender until clearTransaction nulls them.
 */
class CardReaderToTransactionListener extends ECLTransactionProcessingListener
        implements ECLCardReaderListener, ECLCardReaderTransactionListener {

    /**
     * Search timeout passed to cardReaders.findDevices when handleCardReader has no usable
     * selected reader.
     */
    protected static final int TIMEOUT_IN_SECONDS = 120;

    protected static final Logger slf4jlogger = LoggerFactory.getLogger(CardReaderToTransactionListener.class);
    /**
     * Both loggers are static and shared by every instance; the CommerceLogger wraps the slf4j
     * logger.
     */
    protected static final CommerceLogger logger = CommerceLogger.getLogger(slf4jlogger);
    /**
     * Reader bound for this transaction; set by selectCardReader, and nulled by
     * selectCardReader(null) or resetCardReader.
     */
    protected CardReader cardReader;
    /**
     * Outcome held while the host is asked for a signature; getOutcome returns it, and it stays
     * null until a signature case stores one.
     */
    private ECLTransactionOutcome pendingOutcome;
    /**
     * Debit account chosen at the payment type prompt (CHECKING or SAVINGS);
     * cardReaderNeedsAccountTypeSelection consumes and clears it so the reader's follow-up account
     * prompt is answered without asking the host again. A CREDIT choice leaves it unchanged.
     */
    private ECLAccountType cachedAccountType;
    /**
     * True from the moment a host prompt is issued until its callback runs; volatile because the
     * host may answer on another thread. stopCardReader forces cancellation while it is true.
     */
    private volatile boolean awaitingCallback;
    /**
     * Set when the reader disconnects while still transacting, so the reader is kept until the
     * transaction ends; releaseCardReaderIfNeeded and the extra charge decision callback act on
     * it.
     */
    private boolean readerDisconnected;
    /**
     * Ensures cardReaderInitialized posts prvContinueTransaction at most once; nothing in this
     * class sets it back to false, so a later re-initialization does not post again.
     */
    private boolean continuationPosted = false;
    /**
     * Dispatcher taken from the commerce factories at construction; continuations and key updates
     * are posted to it instead of running on the calling thread.
     */
    private final ECLDispatcher dispatcher = ECLCommerce.commerceFactories.getDispatcher();

    /**
     * Device registry used to check the current selection, select a device by name, clear the
     * selection and search for devices.
     */
    protected final Devices<ECLCardReaderInterface> cardReaders;

    protected Tender tender;
    private final TransactionProcessor transactionProcessor;
    protected Transaction transaction;
    /**
     * Host listener that receives progress, prompts and final results; updateListener can swap it
     * during the transaction.
     */
    protected ECLTransactionProcessingListener gclListener;
    /**
     * Weak reference so this listener does not keep the account alive; every use calls get() and
     * skips the work when it returns null.
     */
    private final WeakReference<ECLAccountInterface> accountRef;

    /**
     * Only stores the collaborators; no reader is bound until handleCardReader calls
     * selectCardReader.
     */
    public CardReaderToTransactionListener(Devices<ECLCardReaderInterface> cardReaders, ECLTransactionProcessingListener listenerParam, Transaction transactionParam,
                                           Tender tenderParam, TransactionProcessor vmTransactionsParam, WeakReference<ECLAccountInterface> account) {
        this.cardReaders = cardReaders;
        this.tender = tenderParam;
        this.transactionProcessor = vmTransactionsParam;
        this.transaction = transactionParam;
        this.gclListener = listenerParam;
        this.accountRef = account;
    }

    /**
     * Callbacks already issued read the field when they run, so they also report to the
     * replacement listener.
     */
    public void updateListener(ECLTransactionProcessingListener listener) {
        this.gclListener = listener;
    }

    /**
     * Returns null when no reader is bound or it disconnected mid-transaction, so callers must
     * handle a missing attributes object.
     */
    public ECLCardReaderAttributes getCardReaderAttributes() {
        if (this.cardReader != null && !this.readerDisconnected) {
            return this.cardReader.getImpl().getAttributesForInitializedCardReader(true, false);
        } else {
            return null;
        }
    }

    /**
     * Non-null only after a signature case in cardReaderTransactionCompleted stored an outcome.
     */
    public ECLTransactionOutcome getOutcome() {
        return pendingOutcome;
    }

    @Override
    public void cardReaderTransactionError(ECLCardReaderInterface cardReader, ECLCardReaderTransactionInterface transactionParam, ECCError error) {
        // Reader errors are ignored once the transaction has been cleared, since the host was
        // already told of success or failure.
        if (this.transaction != null) {
            this.handleCardReaderError(cardReader, error);
        } else {
            logger.debug("cardReaderTransactionError: no txn");
        }
    }

    @Override
    public void cardReaderLanguageChanged(ECLCardReaderInterface cardReader, ECLLanguageInformation language) {
        // Keeps the transaction language aligned with a change made on the reader during the
        // transaction.
        if (this.transaction != null) {
            logger.debug("Language changed on card reader (" + language.valueAsString() + "). Updating txn language.");
            this.transaction.setLanguageInformation(language);
        } else {
            logger.debug("cardReaderLanguageChanged: no txn");
        }
    }

    @Override
    public void cardReaderTransactionCompleted(ECLCardReaderInterface cardReader, ECLCardReaderTransactionInterface cardReaderTransaction, ECLTransactionOutcome outcome) {
        if (this.transaction != null) {
            // EMV outcomes go back to the processor: reversed ones trigger SMARTCARD_REVERSING
            // progress and a reversal; otherwise an outstanding digital signature is first
            // requested from the host, and only then is the EMV update sent.
            if (outcome instanceof ECLEmvCardTransactionOutcome) {
                ECLEmvCardTransactionOutcome emvOutcome = (ECLEmvCardTransactionOutcome) outcome;
                if (emvOutcome.isReversed()) {
                    gclListener.transactionProgress(ECLTransactionProgress.SMARTCARD_REVERSING, this.transaction, this.tender);
                    transactionProcessor.reverseEmvTransaction(this.transaction, this.tender, emvOutcome, this);
                } else {
                    CardTender cardTender = (CardTender) tender;
                    // Signature is requested only when all three hold, e.g. needed true, sent
                    // false, digital required true; if the tender does not require a digital
                    // signature, the update goes out without one.
                    if (outcome.isSignatureNeeded() && !outcome.isSignatureSent() && cardTender.isDigitalSignatureRequired()) {
                        pendingOutcome = outcome;
                        gclListener.shouldProvideInformation(this.transaction, this.tender, this.transaction, this.tender);
                    } else {
                        transactionProcessor.updateEmvTransaction(this.transaction, this.tender, emvOutcome, this);
                    }
                }
            } else {
                // Non-EMV outcomes with a signature needed on a card tender whose card presence is
                // not NO go through signature handling; all other outcomes succeed at once.
                if (outcome.isSignatureNeeded() && this.tender instanceof CardTender && ((CardTender) this.tender).getCardPresent() != ECLTriState.NO) {
                    // A signature error does not block the transaction; it succeeds with the
                    // outcome as is.
                    if (outcome.getSignatureError() != null) {
                        transactionSucceeded(this.transaction, this.tender, outcome);
                        return;
                    }
                    // With no captured signature the outcome is parked and the host is asked for
                    // information; with a signature already sent the transaction succeeds; with a
                    // signature captured but not sent, the processor continues so it can be
                    // submitted.
                    if (((CardTender) this.tender).getDigitalSignature() == null) {
                        this.pendingOutcome = outcome;
                        gclListener.shouldProvideInformation(this.transaction, this.tender, this.transaction, this.tender);
                    } else if (outcome.isSignatureSent()) {
                        transactionSucceeded(this.transaction, this.tender, outcome);
                    } else {
                        this.pendingOutcome = outcome;
                        transactionProcessor.continueProcessingTransaction(this.transaction, this.tender, this);
                    }
                } else {
                    transactionSucceeded(this.transaction, this.tender, outcome);
                }
            }
        } else {
            logger.debug("cardReaderTransactionCompleted: no txn");
        }
    }

    @Override
    public void cardReaderDisconnected(ECLCardReaderInterface cardReader, boolean isStillTransacting, ECLDeviceConnectionChangeReason reason) {
        if (transaction != null) {
            // A reader that is no longer transacting cannot finish, so it is dropped and the
            // transaction fails; one still transacting is kept and only marked, letting the
            // in-flight transaction finish.
            if (!isStillTransacting) {
                this.resetCardReader();
                failWithError(new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderCannotConnect));
            } else {
                readerDisconnected = true;
            }
        } else {
            // With no transaction the reader reference is dropped without unregistering the
            // listener.
            this.resetCardReader();
            logger.debug("cardReaderDisconnected: no txn");
        }
    }

    @Override
    public void cardReaderReconnect(ECLCardReaderInterface cardReader) {
        // A reconnect is reported to the host as PIN_PAD_RECONNECT progress only while a
        // transaction is active.
        if (transaction != null) {
            if (gclListener != null) {
                gclListener.transactionProgress(ECLTransactionProgress.PIN_PAD_RECONNECT, transaction, tender);
            }
        } else {
            logger.debug("cardReaderProgress: no txn for {}", ECLTransactionProgress.PIN_PAD_RECONNECT.name());
        }
    }

    @Override
    public void cardReaderUpdateError(ECLCardReaderInterface cardReader, ECCError error) {
        // Unlike the other error callbacks, this one has no transaction guard, so failTransaction
        // runs even after the transaction was cleared and reports null transaction and tender.
        this.handleCardReaderError(cardReader, error);
    }

    @Override
    public void cardReaderUpdateSucceeded(ECLCardReaderInterface cardReader) {
    }

    @Override
    public void cardReaderProgress(ECLCardReaderInterface cardReader, ECLTransactionProgress progress) {
        // Progress is forwarded with the transaction and tender while active; afterwards it is
        // still forwarded with nulls so the host sees reader progress outside a transaction.
        if (transaction != null) {
            if (gclListener != null) {
                gclListener.transactionProgress(progress, transaction, tender);
            }
        } else if (progress != null) {
            logger.debug("cardReaderProgress: no txn for {}", progress.name());
            if (gclListener != null) {
                gclListener.transactionProgress(progress, null, null);
            }
        }
    }

    @Override
    public void cardReaderTransactionStarted(ECLCardReaderInterface cardReader, ECLCardReaderTransactionInterface transaction) {
        // The reader transaction handle is kept on the tender; handleCardReader,
        // extraChargeLookupComplete, transactionDidComplete and transactionDidFail read it back to
        // address the reader.
        if (this.transaction != null) {
            if (tender instanceof CardTender) {
                ((CardTender) tender).setCardReaderTransaction(transaction);
            }
        } else {
            logger.debug("cardReaderTransactionStarted: no txn");
        }
    }

    @Override
    public void cardReaderNeedsApplicationSelection(ECLCardReaderInterface cardReader, ECLCardReaderTransactionInterface transactionInterface, List<ECLEmvApplication> emvApplications) {
        // The application list is stored on the tender and the host is asked to choose; the host's
        // choice returns through handleCardReader, which sends the selected application to the
        // reader.
        if (this.transaction != null) {
            if (tender instanceof CardTender) {
                CardTender swipedTender = (CardTender) tender;
                swipedTender.setEmvApplications(emvApplications);
                gclListener.shouldProvideInformation(this.transaction, this.tender, this.transaction, this.tender);
            } else {
                logger.debug("cardReaderNeedsApplicationSelection: valid txn and !(tender instanceof CardTender) - shouldn't happen");
            }
        } else {
            logger.debug("cardReaderNeedsApplicationSelection: no txn");
        }
    }

    @Override
    public void cardReaderNeedsPaymentTypeSelection(ECLCardReaderInterface cardReader, ECLCardReaderTransactionInterface transactionInterface, EnumSet<ECLPaymentType> paymentTypes) {
        if (this.transaction != null) {
            if (tender instanceof CardTender) {
                // The reader is captured at prompt time, so the callback answers the reader that
                // was selected when the prompt was raised.
                final ECLCardReaderInterface reader = cardReaders.getSelectedDevice();
                ECLTransactionProcessingCallbackListener transactionProcessingCallbackListener = new NoOpTransactionCallbackListener() {
                    @Override
                    public void setTransactionPaymentAndAccountInfo(ECLTransactionInterface transaction, ECLTenderInterface tender,
                                                                    ECLTransactionPaymentAndAccountType paymentAndAccountType) {
                        // Cleared first so a stop issued while the answer is being applied is no
                        // longer forced.
                        awaitingCallback = false;
                        // A null answer is treated as CREDIT.
                        if (paymentAndAccountType == null) {
                            paymentAndAccountType = ECLTransactionPaymentAndAccountType.CREDIT;
                        }
                        // Debit choices are cached for the reader's later account prompt; e.g.
                        // DEBIT_SAVINGS caches SAVINGS and the reader is told DEBIT, while CREDIT
                        // caches nothing and the reader is told CREDIT.
                        switch (paymentAndAccountType) {
                            case CREDIT:
                                break;
                            case DEBIT_CHECKING:
                                cachedAccountType = ECLAccountType.CHECKING;
                                break;
                            case DEBIT_SAVINGS:
                                cachedAccountType = ECLAccountType.SAVINGS;
                                break;
                        }
                        reader.paymentTypeSelectedForTransaction(transactionInterface,
                                (paymentAndAccountType == ECLTransactionPaymentAndAccountType.CREDIT) ? ECLPaymentType.CREDIT : ECLPaymentType.DEBIT);
                    }
                };
                EnumSet<ECLTransactionPaymentAndAccountType> paymentAndAccountTypes = EnumSet.noneOf(ECLTransactionPaymentAndAccountType.class);

                if (paymentAndAccountTypes != null) {
                    // Each reader payment type maps to host choices; e.g. {CREDIT, DEBIT} becomes
                    // {CREDIT, DEBIT_CHECKING, DEBIT_SAVINGS}, so the host picks the debit account
                    // in the same prompt.
                    for (ECLPaymentType paymentType : paymentTypes) {
                        switch (paymentType) {
                            case CREDIT:
                                paymentAndAccountTypes.add(ECLTransactionPaymentAndAccountType.CREDIT);
                                break;
                            case DEBIT:
                                paymentAndAccountTypes.add(ECLTransactionPaymentAndAccountType.DEBIT_CHECKING);
                                paymentAndAccountTypes.add(ECLTransactionPaymentAndAccountType.DEBIT_SAVINGS);
                                break;
                        }
                    }
                }
                // Set before calling the host, so an answer delivered synchronously inside the
                // call still leaves the flag false afterwards.
                awaitingCallback = true;
                gclListener.needsPaymentAccountTypeSelection(this.transaction, this.tender, paymentAndAccountTypes, transactionProcessingCallbackListener);
            } else {
                logger.debug("cardReaderNeedsPaymentTypeSelection: valid txn and !(tender instanceof CardTender) - shouldn't happen");
            }
        } else {
            logger.debug("cardReaderNeedsPaymentTypeSelection: no txn");
        }
    }

    @Override
    public void cardReaderNeedsAccountTypeSelection(ECLCardReaderInterface cardReader, ECLCardReaderTransactionInterface transactionInterface, EnumSet<ECLAccountType> accountTypes) {
        if (this.transaction != null) {
            if (tender instanceof CardTender) {
                // Without a cached choice the allowed types are stored on the tender and the host
                // is asked; its answer comes back through handleCardReader.
                if (cachedAccountType == null) {
                    CardTender swipedTender = (CardTender) tender;
                    swipedTender.setTransactionAccountTypesAllowed(accountTypes);
                    gclListener.shouldProvideInformation(this.transaction, this.tender, this.transaction, this.tender);
                } else {
                    ECLCardReaderInterface reader = cardReaders.getSelectedDevice();
                    // The cached value is copied and the field cleared before the reader call, so
                    // a later account prompt in the same or a re-entrant call goes to the host
                    // instead of reusing the old choice.
                    ECLAccountType localReferenceForCachedAccountTypeFromTransactionProcessingCallbackListener = cachedAccountType;
                    cachedAccountType = null;
                    reader.accountTypeSelectedForTransaction(transactionInterface, localReferenceForCachedAccountTypeFromTransactionProcessingCallbackListener);
                }
            } else {
                logger.debug("cardReaderNeedsAccountTypeSelection: valid txn and !(tender instanceof CardTender) - shouldn't happen");
            }
        } else {
            logger.debug("cardReaderNeedsAccountTypeSelection: no txn");
        }
    }

    @Override
    public void cardReaderNeedsExtraChargeLookup(ECLCardReaderInterface cardReader, ECLCardReaderTransactionInterface transactionInterface, ECLExtraChargeLookupData extraChargeLookupData) {
        if (this.transaction != null) {
            if (tender instanceof CardTender) {
                // A lookup requested by the reader itself reports to this object, so the result
                // reaches extraChargeLookupComplete and is forwarded to the reader.
                transactionProcessor.handleExtraChargeLookup(transaction, tender, extraChargeLookupData, this);
            } else {
                logger.debug("cardReaderNeedsBinLookup: valid txn and !(tender instanceof CardTender) - shouldn't happen");
            }
        } else {
            logger.debug("cardReaderNeedsBinLookup: no txn");
        }
    }

    @Override
    public void cardReaderConfigurationNeedsSessionKeys(ECLCardReaderInterface cardReader, ECLCardReaderTransactionInterface transactionInterface, EnumSet<ECLSessionKeyType> sessionKeyTypes) {
        // Keys are requested only while a reader is bound and not disconnected; otherwise the
        // request is just logged.
        if (isCardReaderConnected()) {
            ECLCardReaderLoadSessionKeysListener cardReaderLoadSessionKeysListener = new ECLCardReaderLoadSessionKeysListener() {
                @Override
                public void cardReaderLoadedSessionKeys(ECLCardReaderInterface cardReader) {

                }

                @Override
                public void cardReaderLoadSessionKeysError(ECLCardReaderInterface cardReader, ECCError error) {
                    handleCardReaderError(cardReader, error);
                }

                @Override
                public void cardReaderProgress(ECLCardReaderInterface cardReader, ECLTransactionProgress progress) {
                    CardReaderToTransactionListener.this.cardReaderProgress(cardReader, progress);
                }
            };
            logger.debug("Card Reader Requested Session Keys for Transaction");
            // Retrieval runs on the dispatcher, so the account and reader connection are checked
            // again at run time, because either may have gone away since the request was posted.
            dispatcher.postRunnable(() -> {
                ECLAccountInterface ptrAccount = accountRef.get();
                if (ptrAccount != null && isCardReaderConnected()) {
                    ptrAccount.retrieveAccountSessionKeys(sessionKeyTypes, new ECLAccountRetrieveSessionKeysListener() {
                        @Override
                        public void accountRetrieveSessionKeysDidSucceed(ECLAccountInterface account, List<ECLSessionKey> sessionKeys) {
                            /*
                            Load the session keys into the card reader.
                            */
                            cardReader.retrievedAccountSessionKeysForTransaction(transactionInterface, sessionKeys);
                        }

                        @Override
                        public void accountRetrieveSessionKeysDidFail(ECLAccountInterface account, ECCError error) {
                            // A failed key retrieval ends the reader transaction with the
                            // account's error.
                            cardReader.stopTransactionDueToError(transactionInterface, error);
                        }
                    });
                }
            });
        } else {
            logger.error("Card reader requested account session keys, but no card reader is currently available.");
        }
    }

    @Override
    public void cardReaderConnectedAndWillInitialize(ECLCardReaderInterface cardReader) {
        // NOOP
    }

    /**
     * A connection is treated as lost when the error is a commerce disconnect error, or when a
     * reader not already marked disconnected reports that the error means it cannot connect.
     */
    private boolean isConnectionLost(ECLCardReaderInterface cardReader, ECCError error) {
        if ((error instanceof ECLCommerceError) && ((ECLCommerceError) error).isCardReaderDisconnectError()) {
            return true;
        } else {
            return (cardReader != null)
                    && !this.readerDisconnected && cardReader.indicatesCannotConnect(error);
        }
    }

    @Override
    public void cardReaderConnectionOrInitializationError(ECLCardReaderInterface cardReader, ECCError error) {
        if (this.transaction != null) {
            // On a lost connection the reader is unbound first, which removes this listener and
            // releases its language, and the device selection is cleared so the next
            // handleCardReader searches again.
            if (isConnectionLost(cardReader, error)) {
                selectCardReader(null, null);
                cardReaders.setSelectedDevice(null);
            }
            this.handleCardReaderError(cardReader, error);
        } else {
            logger.debug("cardReaderConnectionOrInitializationError: no txn");
        }
    }

    @Override
    public void cardReaderWillUpdateConfiguration(ECLCardReaderInterface cardReader) {
    }

    @Override
    public void cardReaderInitialized(ECLCardReaderInterface cardReader, ECLDeviceConnectionChangeReason connectedReason) {
        // Continue with any transaction that was begun prior to connection of the reader.
        if (transaction != null) {
            if (!continuationPosted) {
                continuationPosted = true;
                dispatcher.postRunnable(() ->
                        transactionProcessor.prvContinueTransaction(transaction, tender, this.gclListener));
            }
        } else {
            logger.debug("cardReaderInitialized: no txn");
        }
    }

    /**
     * Not marked as an override; it follows the same guard as the other error callbacks and fails
     * the transaction through handleCardReaderError.
     */
    public void cardReaderDidFailToInitialize(ECLCardReaderInterface cardReader, ECCError error) {
        if (transaction != null) {
            handleCardReaderError(cardReader, error);
        } else {
            logger.debug("cardReaderDidFailToInitialize: no txn");
        }
    }

    @Override
    public void cardReaderWillReboot(ECLCardReaderInterface cardReader) {
    }

    @Override
    public void cardReaderShouldManuallyReboot(ECLCardReaderInterface cardReader, boolean didUpdate) {
        if (this.transaction != null) {
            // After an update the reboot request is only logged and the transaction continues;
            // otherwise the transaction fails with ECLCardReaderRebootRequired.
            if (didUpdate) {
                logger.info("reader requires manual reboot after update");
            } else {
                failWithError(new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderRebootRequired));
            }
        } else {
            logger.debug("cardReaderShouldManuallyReboot: no txn");
        }
    }

    @Override
    public void cardReaderRebootError(ECLCardReaderInterface cardReader, ECCError error) {
    }

    @Override
    public void cardReaderWillReset(ECLCardReaderInterface cardReader) {
    }

    @Override
    public void cardReaderDidReset(ECLCardReaderInterface cardReader) {
    }

    @Override
    public void cardReaderResetError(ECLCardReaderInterface cardReader, ECCError error) {
    }

    /**
     * Returns the current host listener, which updateListener may have replaced.
     */
    public ECLTransactionProcessingListener getOriginalListener() {
        return gclListener;
    }

    /**
     * Unlike cardReaderProgress, this does not check gclListener for null and does not report
     * progress without a transaction.
     */
    void notifyProgress(ECLTransactionProgress progress) {
        if (transaction != null) {
            gclListener.transactionProgress(progress, transaction, tender);
        } else {
            logger.debug("cardReaderProgress: no txn");
        }
    }

    @Override
    public void cardReaderProvidedSwipeData(ECLCardReaderInterface cardReaderInterface, ECLCardReaderTransactionInterface cardReaderTransactionInterface, ECLMagStripeCardData data) {
        // Swipe data is passed on as magnetic stripe data (emv false) once any extra charge step
        // has finished.
        TransactionContinuation continueTransactionPipeLineForSwipeData = new TransactionContinuation() {
            @Override
            public void onContinue(ECLCardReaderTransactionInterface cardReaderTransactionInterface, ECLCardData data, ECLExtraChargeLookupOutcome extraChargeLookupOutcome) {
                applyCardData(cardReaderTransactionInterface, data, false, extraChargeLookupOutcome);
            }

            @Override
            public void onNoTransaction() {
                logger.debug("cardReaderProvidedSwipeData: no txn");
            }
        };
        handleExtraCharge(cardReaderTransactionInterface, data, continueTransactionPipeLineForSwipeData);
    }

    @Override
    public void cardReaderProvidedEmvData(ECLCardReaderInterface cardReaderInterface, ECLCardReaderTransactionInterface cardReaderTransactionInterface, ECLEmvCardData data) {
        // Same flow as swipe data, but applyCardData stores the data as EMV card data (emv true).
        TransactionContinuation continueTransactionPipeLineForEmvData = new TransactionContinuation() {
            @Override
            public void onContinue(ECLCardReaderTransactionInterface cardReaderTransactionInterface, ECLCardData data, ECLExtraChargeLookupOutcome extraChargeLookupOutcome) {
                applyCardData(cardReaderTransactionInterface, data, true, extraChargeLookupOutcome);
            }

            @Override
            public void onNoTransaction() {
                logger.debug("cardReaderProvidedEmvData: no txn");
            }
        };
        handleExtraCharge(cardReaderTransactionInterface, data, continueTransactionPipeLineForEmvData);
    }

    /**
     * Runs the extra charge lookup and confirmation when one applies, then continues the pipeline.
     */

    private void handleExtraCharge(final ECLCardReaderTransactionInterface cardReaderTransactionInterface, final ECLCardData data, final TransactionContinuation continueTransactionPipeLine) {
        // Without a transaction the continuation only logs; with lookup type NONE the pipeline
        // continues at once with a null lookup outcome; otherwise the type is written into the
        // card's lookup data and lookup-needed progress is reported before the processor runs the
        // lookup.
        if (transaction != null) {
            final ECLExtraChargeType extraChargeLookupType = determineExtraChargeType(data);
            if (extraChargeLookupType != ECLExtraChargeType.NONE) {
                data.getExtraChargeLookupData().setExtraChargeLookupType(extraChargeLookupType);
                gclListener.transactionProgress(extraChargeLookupType == ECLExtraChargeType.CREDIT_SURCHARGE ?
                        ECLTransactionProgress.BIN_LOOKUP_NEEDED : ECLTransactionProgress.SERVICE_FEE_LOOKUP_NEEDED, transaction, tender);
                // Captured because inside the anonymous classes this refers to the inner object,
                // while restartCardRead needs this listener to keep receiving reader events.
                final CardReaderToTransactionListener listener = this;
                // Only extraChargeLookupComplete is overridden, so this lookup's result drives
                // confirmation here instead of reaching this class's own
                // extraChargeLookupComplete.
                ECLTransactionProcessingListener localTransactionProcessingListener = new TransactionProcessingListenerDefaultImplementation() {
                    @Override
                    public void extraChargeLookupComplete(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLExtraChargeLookupOutcome extraChargeLookupOutcome) {
                        gclListener.transactionProgress(extraChargeLookupType == ECLExtraChargeType.CREDIT_SURCHARGE ?
                                ECLTransactionProgress.BIN_LOOKUP_COMPLETED : ECLTransactionProgress.SERVICE_FEE_LOOKUP_COMPLETED, transaction, tender);
                        // An allowed charge needs the host's confirmation; a disallowed one
                        // continues straight away, and applyTransactionDetails then adds no charge
                        // from that outcome.
                        if (extraChargeLookupOutcome.isAllowExtraCharge()) {
                            gclListener.transactionProgress(extraChargeLookupType == ECLExtraChargeType.CREDIT_SURCHARGE ?
                                    ECLTransactionProgress.SURCHARGE_CONFIRMATION_STARTED : ECLTransactionProgress.SERVICE_FEE_CONFIRMATION_STARTED, transaction, tender);
                            ECLTransactionProcessingCallbackListener transactionProcessingCallbackListener = new NoOpTransactionCallbackListener() {
                                @Override
                                public void setExtraChargeDecision(ECLTransactionInterface transactionInterface, ECLTenderInterface tenderInterface,
                                                                   ECLExtraChargeLookupOutcome lookupOutcome,
                                                                   ECLExtraChargeDecision decision) {
                                    awaitingCallback = false;
                                    // A reader that disconnected while the host was deciding
                                    // cannot continue, so the reader is dropped and the
                                    // transaction fails whatever the decision was.
                                    if (readerDisconnected) {
                                        resetCardReader();
                                        failWithError(new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderCannotConnect));
                                        return;
                                    }
                                    if (decision != null) {
                                        // ACCEPT continues with the outcome the host passed back;
                                        // DECLINE stops the reader with force; CHANGE_CARD
                                        // restarts the card read only for a credit surcharge, and
                                        // a service fee fails with
                                        // ECLTransactionServiceFeeNotSupportChangeCard.
                                        switch (decision) {
                                            case ACCEPT:
                                                gclListener.transactionProgress(extraChargeLookupType == ECLExtraChargeType.CREDIT_SURCHARGE ? ECLTransactionProgress.SURCHARGE_CONFIRMATION_ACCEPTED : ECLTransactionProgress.SERVICE_FEE_CONFIRMATION_ACCEPTED, transaction, tender);
                                                continueTransactionPipeLine.onContinue(cardReaderTransactionInterface, data, lookupOutcome);
                                                break;

                                            case DECLINE:
                                                stopCardReader(transactionInterface, tenderInterface, true);

                                                break;

                                            case CHANGE_CARD:
                                                if (lookupOutcome.getExtraChargeType() == ECLExtraChargeType.CREDIT_SURCHARGE) {
                                                    gclListener.transactionProgress(ECLTransactionProgress.SURCHARGE_CONFIRMATION_CHANGE_CARD, transaction, tender);
                                                    cardReader.restartCardRead(ECLCardReaderInterface.RestartCardReadReason.SURCHARGE_CONFIRMATION_IN_POS_CHANGE_CARD, listener, cardReaderTransactionInterface);
                                                } else {
                                                    resetCardReader();
                                                    failWithError(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionServiceFeeNotSupportChangeCard));
                                                }
                                                break;
                                        }
                                    } else {
                                        // A missing decision is handled like DECLINE.
                                        stopCardReader(transactionInterface, tenderInterface, true);
                                    }
                                }
                            };
                            // Set before the confirmation prompt so a cancellation issued while
                            // waiting is forced.
                            awaitingCallback = true;
                            gclListener.transactionRequiresExtraChargeConfirmation(transaction, tender, extraChargeLookupOutcome, transactionProcessingCallbackListener);
                        } else {
                            continueTransactionPipeLine.onContinue(cardReaderTransactionInterface, data, extraChargeLookupOutcome);
                        }
                    }
                };
                // The lookup reports to the local listener above, not to this object.
                transactionProcessor.handleExtraChargeLookup(this.transaction, this.tender, data.getExtraChargeLookupData(), localTransactionProcessingListener);
            } else {
                continueTransactionPipeLine.onContinue(cardReaderTransactionInterface, data, null);
            }
        } else {
            continueTransactionPipeLine.onNoTransaction();
        }
    }

    /**
     * Yields NONE unless the account and its listener exist, the transaction is SALE or PRE_AUTH,
     * the terminal config exists with a country other than CA, confirmation is IN_POS and lookup
     * data is present. Credit surcharge takes priority when allowed and the card accepts it;
     * otherwise an allowed service fee yields SERVICE_FEE_P for PERCENTAGE type and SERVICE_FEE_A
     * for any other type. Example: surcharge not allowed, service fee allowed with PERCENTAGE
     * gives SERVICE_FEE_P.
     */
    private ECLExtraChargeType determineExtraChargeType(ECLCardData data) {
        ECLExtraChargeType extraChargeLookupType = ECLExtraChargeType.NONE;
        ECLAccountInterface ptrAccount = accountRef.get();
        if (ptrAccount != null && ptrAccount.getListener() != null) {
            if (transaction != null && (transaction.getType() == ECLTransactionType.SALE || transaction.getType() == ECLTransactionType.PRE_AUTH)) {
                ECLTerminalConfiguration termConfig = ptrAccount.getTerminalConfiguration();
                if (termConfig != null && termConfig.getCountryCode() != ECLCountryCode.CA
                        && data.getExtraChargeConfirmationOption() == ECLExtraChargeConfirmationOption.IN_POS
                        && data.getExtraChargeLookupData() != null) {
                    ECLSurchargePreference surchargePreference = termConfig.getSurchargePreference();
                    if (surchargePreference != null && surchargePreference.isAllowCreditSurcharge()
                            && data.canApplySurcharge()) {
                        extraChargeLookupType = ECLExtraChargeType.CREDIT_SURCHARGE;
                    } else {
                        ECLServiceFeePreference serviceFeePreference = termConfig.getServiceFeePreference();
                        if (serviceFeePreference != null && serviceFeePreference.isAllowServiceFee()) {
                            extraChargeLookupType = (serviceFeePreference.getServiceFeeType() == ECLServiceFeeType.PERCENTAGE) ?
                                    ECLExtraChargeType.SERVICE_FEE_P : ECLExtraChargeType.SERVICE_FEE_A;
                        }
                    }
                }
            }
        }
        return extraChargeLookupType;
    }

    private void applyCardData(ECLCardReaderTransactionInterface transactionInterface, ECLCardData cardData, boolean emv, ECLExtraChargeLookupOutcome extraChargeLookupOutcome) {
        // The field is copied because a failure on another path can null it while this method
        // runs; the copy is used for the rest of the method.
        final Transaction localTxnRef = this.transaction;
        if (localTxnRef == null) {
            logger.debug("applyCardData: no txn");
            return;
        }
        // Transaction details are copied from the reader before the tender receives the card data.
        applyTransactionDetails(transactionInterface, extraChargeLookupOutcome, localTxnRef);

        if (emv) {
            ((CardTender) tender).setEmvCardData((ECLEmvCardData) cardData);
        } else {
            ((CardTender) tender).setMagStripeCardData((ECLMagStripeCardData) cardData);
        }
        boolean continueTransaction = true;
        ECLExtraChargeInfo extraChargeInfo = localTxnRef.getExtraChargeInfo();
        // Service fee transactions need a cardholder ZIP: a blank tender ZIP is filled from the
        // extra charge info, and when that is blank too the host is asked and the continuation is
        // left to requestZipCode.
        if (extraChargeInfo != null && ECLExtraChargeType.isServiceFeeType(extraChargeInfo.getType())) {
            if (ECLStringUtil.isNullOrEmpty(tender.getAVSFieldValue(ECLAVSField.CARDHOLDER_ZIP), true)) {
                String avsZipFromExtraChargeInfo = extraChargeInfo.getAvsZip();
                if (ECLStringUtil.isNullOrEmpty(avsZipFromExtraChargeInfo, true)) {
                    continueTransaction = false;
                    requestZipCode(transaction); // will loop till we get it
                } else {
                    tender.setAVSField(ECLAVSField.CARDHOLDER_ZIP, avsZipFromExtraChargeInfo);
                }
            }
        }
        // The continuation runs on the dispatcher so processing resumes outside the reader
        // callback.
        if (continueTransaction) {
            dispatcher.postRunnable(() -> transactionProcessor.prvContinueTransaction(localTxnRef, tender, gclListener));
        }
    }

    /**
     * The host is asked for CARDHOLDER_ZIP; a null or whitespace-only answer asks again with the
     * same transaction, and any other answer is stored under the field the host named before
     * processing continues.
     */
    private void requestZipCode(final Transaction transaction) {
        final CardReaderToTransactionListener listener = this;
        ECLTransactionProcessingCallbackListener callbackListenerImplementation = new NoOpTransactionCallbackListener() {
            @Override
            public void setAvsFieldContent(ECLTransactionInterface transactionInterface, ECLTenderInterface tenderInterface,
                                           ECLAVSField eclAvsField, String value) {
                awaitingCallback = false;
                if (value == null || value.trim().isEmpty()) {
                    listener.requestZipCode(transaction);
                } else {
                    tender.setAVSField(eclAvsField, value);
                    dispatcher.postRunnable(() -> transactionProcessor.prvContinueTransaction(transaction, tender, gclListener));
                }
            }
        };
        // Set before the prompt so a stop issued while waiting for the ZIP is forced.
        awaitingCallback = true;
        gclListener.requireAvsFieldInformation(transaction, tender, ECLAVSField.CARDHOLDER_ZIP, callbackListenerImplementation);
    }

    /**
     * Reader-provided extra charge info wins when its type is known; otherwise an allowed lookup
     * outcome becomes the transaction's extra charge with its type and amount; if neither applies,
     * the transaction's existing extra charge info is left as it was.
     */
    private void applyTransactionDetails(ECLCardReaderTransactionInterface transactionInterface, ECLExtraChargeLookupOutcome extraChargeLookupOutcome, Transaction transaction) {
        ECLCardReaderTransactionDetails cardReaderTransactionDetails = transactionInterface.getDetails();

        transaction.setLanguageInformation(transactionInterface.getDetails().getTransactionLanguage());

        ECLExtraChargeInfo extraChargeInfo = cardReaderTransactionDetails.getExtraChargeInfo();
        if (extraChargeInfo != null && ECLExtraChargeType.isKnownType(extraChargeInfo.getType())) {
            transaction.setExtraChargeInfo(extraChargeInfo);
        } else if (extraChargeLookupOutcome != null && extraChargeLookupOutcome.isAllowExtraCharge()) {
            transaction.setExtraChargeInfo(new ECLExtraChargeInfo(extraChargeLookupOutcome.getExtraChargeType(), extraChargeLookupOutcome.getExtraChargeAmountValue()));
        }
        // The surcharge bypass flag is always copied from the reader details, whether or not an
        // extra charge was set.
        transaction.setBypassCreditSurcharge(transactionInterface.getDetails().getBypassCreditSurcharge());
    }

    @Override
    public void cardReaderSignatureRequired(ECLCardReaderInterface cardReader, ECLCardReaderTransactionInterface transaction, ECLTransactionOutcome outcome, ECLSignatureRequestReason signatureRequestReason) {
        if (this.transaction != null) {
            if (tender instanceof CardTender) {
                CardTender cardTender = (CardTender) tender;
                // An optional signature cancelled on the reader is recorded on the outcome instead
                // of being required; any other request marks the signature needed on both tender
                // and outcome, which cardReaderTransactionCompleted reads.
                if (cardTender.getSignatureOption() == ECLSignatureOption.OPTIONAL
                        && signatureRequestReason == ECLSignatureRequestReason.CVM_REQUIRED_DEVICE_CAPTURE_CANCELLED) {
                    outcome.setSignatureActionOnCardReader(signatureRequestReason);
                    logger.debug("cardReaderSignatureRequired: optional signature cancelled on card reader");
                } else {
                    cardTender.setSignatureNeeded(true);
                    outcome.setSignatureNeeded(true);
                }
            }
        } else {
            logger.debug("cardReaderSignatureRequired: no txn");
        }
    }

    @Override
    public void cardReaderSignatureProvided(ECLCardReaderInterface cardReader, ECLCardReaderTransactionInterface transaction, ECLTransactionOutcome outcome, ECLSignatureData signatureData) {
        if (this.transaction != null) {
            if (tender instanceof CardTender) {
                CardTender cardTender = ((CardTender) tender);
                // Marking the signature needed and storing it lets cardReaderTransactionCompleted
                // find a digital signature and then either succeed or continue processing to
                // submit it.
                cardTender.setSignatureNeeded(true);
                cardTender.setDigitalSignature(signatureData);
                outcome.setSignatureNeeded(true);
            }
        } else {
            logger.debug("cardReaderSignatureProvided: no txn");
        }
    }

    @Override
    public void cardReaderGratuityAmountProvided(ECLCardReaderInterface cardReader, ECLCardReaderTransactionInterface transaction, ECLTransactionOutcome outcome, ECLMoney gratuityAmount) {
        // Copied so a concurrent clear cannot null the reference between the check and the use;
        // gratuity is recorded only on currency transactions.
        Transaction currentTransaction = this.transaction;
        if (currentTransaction != null) {
            if (currentTransaction instanceof CurrencyTransaction) {
                ((CurrencyTransaction) currentTransaction).setGratuityOnCardReader(gratuityAmount);
            }
        } else {
            logger.debug("cardReaderGratuityAmountProvided: no txn");
        }
    }

    /**
     * With a reader it binds it, clears the disconnect mark, registers this as connection
     * listener, applies the production flag when given, and pushes the transaction language or
     * resets the language; with null it unregisters, releases the language and drops the bound
     * reader.
     */
    protected void selectCardReader(CardReader reader, Boolean isProduction) {
        if (reader != null) {
            this.cardReader = reader;
            this.readerDisconnected = false;
            reader.addConnectionListener(this);
            if (isProduction != null) {
                this.cardReader.setProduction(isProduction);
            }
            ECLLanguageInformation language;
            if (this.transaction != null) {
                language = cardReader.setLanguage(this.transaction.getLanguageInformation());
            } else {
                language = cardReader.resetLanguage();
            }
            // When the language returned by the reader differs in language or country code from
            // the transaction's, the transaction adopts the returned one so both sides agree.
            if (this.transaction != null && this.transaction.getLanguageInformation() != null && (language.getLanguageCode() != this.transaction.getLanguageInformation().getLanguageCode() || language.getCountryCode() != this.transaction.getLanguageInformation().getCountryCode())) {
                this.transaction.setLanguageInformation(language);
            }
        } else if (cardReader != null) {
            cardReader.removeConnectionListener(this);
            cardReader.releaseLanguage();
            cardReader = null;
        }
    }

    /**
     * Returns true only when an initialized reader is bound and there is nothing to send to it:
     * the tender is not a card tender, or it has no pending selection and needs no card data.
     * Every path that sends a selection, starts a reader transaction, connects or searches returns
     * false.
     */
    public boolean handleCardReader(boolean isProduction) {
        // A selected device is reused only when the connection criteria still match; otherwise a
        // new search starts.
        boolean cardReaderFound = cardReaders.isSameConnectionCriteria();
        if (cardReaderFound && cardReaders.hasDevice()) {
            logger.info("card reader already selected");
            selectCardReader((CardReader) cardReaders.getSelectedDevice(), isProduction);
            // An uninitialized reader is connected first, and cardReaderInitialized posts the
            // continuation once it is ready.
            if (this.cardReader.isConnectedAndInitialized()) {
                if (tender instanceof CardTender) {
                    CardTender cardTender = (CardTender) tender;
                    ECLCardReaderTransactionInterface cardReaderTransaction = cardTender.getCardReaderTransaction();
                    ECLCardReaderInterface reader = cardReaders.getSelectedDevice();
                    // Host answers are resumed in this order: application, payment type, account
                    // type; each is cleared from the tender after sending so the same answer is
                    // not sent again.
                    if (cardTender.isEmvApplicationSelectionComplete()) {
                        reader.applicationSelectedForTransaction(cardReaderTransaction, cardTender.getSelectedEmvApplication());
                        cardTender.clearEmvApplications();
                        return false;
                    } else if (cardTender.isTransactionPaymentTypeSelectionComplete()) {
                        reader.paymentTypeSelectedForTransaction(cardReaderTransaction, cardTender.getTransactionPaymentTypeSelected());
                        cardTender.clearPaymentTypeSelection();
                        return false;
                    } else if (cardTender.isTransactionAccountTypeSelectionComplete()) {
                        reader.accountTypeSelectedForTransaction(cardReaderTransaction, cardTender.getTransactionAccountTypeSelected());
                        cardTender.clearAccountTypeSelection();
                        return false;
                    } else if (cardTender.isCardDataRequired()) {
                        ECLMoney total;
                        // The amount comes from the first matching type in this order, so a type
                        // that is both a CurrencyTransaction and another kind uses getTotal;
                        // anything else gets zero in UNKNOWN currency.
                        if (this.transaction instanceof CurrencyTransaction) {
                            total = ((CurrencyTransaction) this.transaction).getTotal();
                        } else if (this.transaction instanceof AmountBearingTransaction) {
                            total = ((AmountBearingTransaction) this.transaction).getAmount();
                        } else if (this.transaction instanceof AmountTransaction) {
                            total = ((AmountTransaction) this.transaction).getAmount();
                        } else {
                            logger.warn("\n NOT CURRENCY or REFUND \n\n");
                            total = new ECLMoney(ECLCurrencyCode.UNKNOWN, 0L);
                        }
                        ECLCardReaderTransactionDetails details =
                                new ECLCardReaderTransactionDetails(this.transaction.getType(), total);

                        EnumSet<ECLCardEntryType> supportedCardEntryTypes = transactionProcessor.getSupportedCardEntryTypesForCardTransaction(this.transaction.getType());
                        EnumSet<ECLCardEntryType> finalCardEntryTypes = cardTender.filterCardEntryTypes(supportedCardEntryTypes);
                        ECLAccountInterface ptrAccount = accountRef.get();
                        if (ptrAccount != null && ptrAccount.getListener() != null) {
                            ECLTerminalConfiguration termConfig = ptrAccount.getTerminalConfiguration();
                            // Canadian terminals get a generated system trace audit number, and
                            // any terminal config supplies the cardholder input mode.
                            if (termConfig != null && termConfig.getCountryCode() == ECLCountryCode.CA) {
                                details.generateSystemTraceAuditNumber();
                            }
                            if (termConfig != null) {
                                details.setTerminalCardholderInputMode(termConfig.getTerminalCardholderInputMode());
                            }
                        }
                        details.clearCardEntryTypes();
                        // Manual entry is exclusive: e.g. {MANUALLY_ENTERED, EMV_CONTACT} yields
                        // only MANUALLY_ENTERED, while a set without it is copied whole.
                        if (finalCardEntryTypes.contains(ECLCardEntryType.MANUALLY_ENTERED)) {
                            details.addCardEntryType(ECLCardEntryType.MANUALLY_ENTERED);
                        } else {
                            finalCardEntryTypes.remove(ECLCardEntryType.MANUALLY_ENTERED);
                            details.addCardEntryTypes(finalCardEntryTypes);
                        }

                        // A required voice referral limits the card to credit and removes EMV
                        // contact, EMV proximity and MSD proximity entry, leaving the other entry
                        // types.
                        if (cardTender.getVoiceReferralRequirement() == ECLVoiceReferralRequirement.REQUIRED) {
                            details.setAllowedPaymentTypes(EnumSet.of(ECLCardType.CREDIT));
                            details.removeCardEntryType(ECLCardEntryType.EMV_CONTACT);
                            details.removeCardEntryType(ECLCardEntryType.EMV_PROXIMITY);
                            details.removeCardEntryType(ECLCardEntryType.MSD_PROXIMITY);
                        } else {
                            details.setAllowedPaymentTypes(cardTender.filterCardTypes(transactionProcessor.getSupportedCardTypesForCardTransaction(this.transaction.getType())));
                        }
                        // Gratuity on a SALE needs all three of host request, account support and
                        // the reader GRATUITY option; e.g. requested and account-supported but no
                        // reader option gives false, and no quick values or custom entry are set.
                        if (this.transaction instanceof CurrencyTransaction && this.transaction.getType() == ECLTransactionType.SALE) {
                            boolean isGratuityRequested = ((CurrencyTransaction) this.transaction).isGratuityRequested();
                            boolean doesAccountSupportGratuity = isGratuitySupportedByAccount(accountRef.get());
                            ECLCardReaderAttributes cardReaderAttributes = this.cardReader.getImpl().getAttributesForInitializedCardReader(true, false);
                            if (cardReaderAttributes != null) {
                                // The reader's entry modes are stored on the tender while its
                                // attributes are read for the gratuity check.
                                cardTender.setSupportedCardEntryModes(cardReaderAttributes.getEntryModes());
                            }
                            boolean doesReaderSupportGratuity = cardReaderAttributes != null && cardReaderAttributes.getOptions().contains(ECLCardReaderOption.GRATUITY);
                            boolean isGratuitySupported = isGratuityRequested && doesAccountSupportGratuity && doesReaderSupportGratuity;
                            details.setGratuitySupported(isGratuitySupported);
                            if (isGratuitySupported) {
                                details.setGratuityCustomAmountAllowed(((CurrencyTransaction) this.transaction).isGratuityCustomAmountEntryAllowed());
                                details.setGratuityQuickValues(((CurrencyTransaction) this.transaction).getGratuityQuickValues());
                            }
                        }
                        if (transaction instanceof LinkedRefundTransaction) {
                            details.setOriginalTransactionAid(((LinkedRefundTransaction) transaction).getOriginalTransactionAid());
                        }
                        details.setIsNonEmvCreditSignatureRequired(true);
                        details.setSignatureOption(cardTender.getSignatureOption());
                        details.setCardPresent(cardTender.getCardPresent());
                        details.setAvsZipCode(cardTender.getAVSFieldValue(ECLAVSField.CARDHOLDER_ZIP));
                        // The transaction may adjust the details with the account before the
                        // reader starts, and this object receives the reader's transaction events.
                        this.transaction.updateCardReaderTransactionDetails(details, accountRef.get());
                        reader.startTransaction(this, details);
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            } else {
                this.cardReader.connectAndInitialize(true);
                return false;
            }
        } else {
            logger.info(cardReaderFound ? "no card reader selected so findDevices" : "Looking for a new device because config changed");
            ECLFindDevicesListener findDevicesListener = new ECLFindDevicesListener() {

                @Override
                public Context getApplicationContext() {
                    // No application context is supplied to the device search.
                    return null;
                }

                @Override
                public void uponSearchingDevices(EnumSet<ECLConnectionType> connectionTypes) {
                    gclListener.uponSearchingDevices(connectionTypes);
                    // forward callback to listener
                }

                @Override
                public void devicesSearchFound(String s, ECLConnectionType connectionType) {

                }

                @Override
                public void devicesSearchDone(final List<ECLFindDevicesSearchResult> deviceSearchResults) {
                    // Results are handled on a new thread: no results fail with
                    // ECLTransactionCardReaderNoneAvailable, several put the transaction into
                    // manual state and send the names to the host, and exactly one is selected and
                    // connected.
                    new Thread(() -> {
                            if (deviceSearchResults.size() == 0) {
                                logger.info("no card readers found");
                                if (gclListener != null) {
                                    gclListener.transactionDidFail(transaction, tender, Collections.singletonList(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionCardReaderNoneAvailable)));
                                }
                            } else if (deviceSearchResults.size() > 1) {
                                // if more than one then set to know about a manual selection
                                transaction.useManualState();
                                List<String> onlyNames = new ArrayList<>();
                                for (ECLFindDevicesSearchResult searchResult : deviceSearchResults) {
                                    onlyNames.add(searchResult.getName());
                                }
                                logger.info("multiple card readers found so calling listener to select one");
                                if (gclListener != null) {
                                    gclListener.shouldSetCardReaderToUse(transaction, tender, onlyNames);
                                }
                            } else {
                                // connect
                                ECLFindDevicesSearchResult result = deviceSearchResults.get(0);
                                logger.info("found one card reader so setting to use: {}", result.getName());
                                // If selectDevice returns null, selectCardReader does not bind it,
                                // and the following connect call can raise the
                                // NullPointerException caught below when no reader was bound
                                // before.
                                CardReaderToTransactionListener.this.selectCardReader((CardReader) cardReaders.selectDevice(result.getName(), result.getConnectionTypes()), isProduction);
                                try {
                                    CardReaderToTransactionListener.this.cardReader.connectAndInitialize(true);
                                } catch (NullPointerException e) {
                                    logger.info("lost connected card reader");
                                    if (gclListener != null) {
                                        gclListener.transactionDidFail(transaction, tender, Collections.singletonList(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionCardReaderNoneAvailable)));
                                    }
                                }
                            }
                    }).start();
                }
            };
            // actually start searching and connection
            ECCError error = cardReaders.findDevices(findDevicesListener, false, TIMEOUT_IN_SECONDS);
            // An error returned synchronously by the search fails the transaction at once; later
            // results arrive through devicesSearchDone.
            if (error != null) {
                gclListener.transactionDidFail(transaction, tender, Collections.singletonList(error));
            }
        }
        return false;
    }

    @Override
    public void extraChargeLookupComplete(ECLTransactionInterface transactionInterface, ECLTenderInterface tender, ECLExtraChargeLookupOutcome extraChargeLookupOutcome) {
        // Results of reader-initiated lookups are forwarded to the bound reader; a null outcome or
        // missing reader sends nothing.
        if (extraChargeLookupOutcome != null) {
            ECLCardReaderTransactionInterface transaction = ((CardTender) tender).getCardReaderTransaction();
            if (this.cardReader != null) {
                this.cardReader.receivedExtraChargeLookupOutcomeForTransaction(transaction, extraChargeLookupOutcome);
            }
        }
    }

    /**
     * Prompts of this kind from the processor are not forwarded; the host receives payment and
     * account prompts from cardReaderNeedsPaymentTypeSelection.
     */
    @Override
    public void needsPaymentAccountTypeSelection(ECLTransactionInterface transaction, ECLTenderInterface tender, EnumSet<ECLTransactionPaymentAndAccountType> paymentAndAccountTypes, ECLTransactionProcessingCallbackListener transactionProcessingCallbackListener) {
    }

    @Override
    public void uponSearchingDevices(EnumSet<ECLConnectionType> connectionTypes) {
        // Forwards search notifications to the host when one is set.
        if (gclListener != null) {
            gclListener.uponSearchingDevices(connectionTypes);
        }
    }

    /**
     * A plain cancel is not forced unless a host prompt is still outstanding.
     */
    void cancelTransaction(ECLTransactionInterface transaction, ECLTenderInterface tender) {
        this.stopCardReader(transaction, tender, false);
    }

    /**
     * The reader is copied because releaseCardReaderIfNeeded may null the field; cancellation is
     * forced when asked or while a host prompt is open, and the reader's error is returned. With
     * no reader the transaction fails as canceled and null is returned.
     */
    ECCError stopCardReader(ECLTransactionInterface transaction, ECLTenderInterface tender, boolean force) {
        if (cardReader != null) {
            CardReader activeReader = cardReader;
            releaseCardReaderIfNeeded();
            return activeReader.cancelActiveTransactionOrPending(false, force || awaitingCallback);
        } else {
            // was canceled basically before it started
            ECCError error = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionCanceled);
            transactionDidFail(transaction, tender, Collections.singletonList(error));
            return null;
        }
    }

    @Override
    public void transactionDidComplete(ECLTransactionInterface completedTransaction, ECLTenderInterface completedTender, ECLTransactionOutcome outcome) {
        // Results for any other transaction object are ignored; the check is by identity.
        if (transaction != completedTransaction) {
            logger.warn("transaction completed, but doesn't match");
            return;
        }
        if (tender instanceof CardTender) {
            // Card outcomes already complete finish here; otherwise the outcome is handed to the
            // reader transaction, which later reports through cardReaderTransactionCompleted.
            if (outcome.isCompleteDuringCheckOfTransactionCompletion()) {
                transactionSucceeded(transaction, tender, outcome);
            } else {
                ECLCardReaderTransactionInterface transactionInterface = ((CardTender) tender).getCardReaderTransaction();
                outcome.receivedOutcomeForTransaction(transactionInterface, this.cardReader);
            }
        } else {
            // Non-card tenders succeed immediately and skip the release step below.
            transactionSucceeded(transaction, tender, outcome);
            return;
        }
        releaseCardReaderIfNeeded();
    }

    protected void transactionSucceeded(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLTransactionOutcome outcome) {
        final ECLTransactionProcessingListener listener;
        final CardReader copyOfCardReader;
        final boolean copyOfDidCardReaderDisconnectDuringTransaction;
        // Listener, reader and disconnect mark are copied before clearTransaction, because it
        // nulls the transaction state and unbinds the reader.
        listener = gclListener;
        copyOfCardReader = cardReader;
        copyOfDidCardReaderDisconnectDuringTransaction = readerDisconnected;
        clearTransaction();
        if (listener != null) {
            // The host receives TRANSACTION_COMPLETED progress before the completion call, both
            // with the transaction and tender passed in.
            listener.transactionProgress(ECLTransactionProgress.TRANSACTION_COMPLETED, transaction, tender);
            listener.transactionDidComplete(transaction, tender, outcome);
        }
        if (outcome instanceof ECLCardTransactionOutcome) {
            ECLCardTransactionOutcome cardOutcome = (ECLCardTransactionOutcome) outcome;
            // A key update runs only with a reader that was bound and did not disconnect; the
            // dispatcher is restarted, the update is posted, and the dispatcher is cleaned up
            // after it runs.
            if (cardOutcome.isKeyUpdateNeeded()) {
                if (copyOfCardReader != null && !copyOfDidCardReaderDisconnectDuringTransaction) {
                    logger.debug("card outcome indicated a key update is needed");
                    dispatcher.restart();
                    dispatcher.postRunnable(() -> {
                        ECLAccountInterface ptrAccount = accountRef.get();
                        if (ptrAccount != null) {
                            ptrAccount.updateKeys(copyOfCardReader);
                        }
                        dispatcher.cleanup();
                    });
                } else {
                    logger.debug("card outcome indicated a key update was needed but we don't have a card reader anymore");
                }
            }
        }
    }

    @Override
    public void transactionDidCancel(ECLTransactionInterface transaction, ECLTenderInterface tender) {
        cancelTransaction(transaction, tender);
    }

    private void handleCardReaderError(ECLCardReaderInterface cardReader, ECCError error) {
        if (error != null) {
            logger.debug("transactionFailedDueToCardReader: error={}", error.getDebugDescription());
        } else {
            logger.debug("transactionFailedDueToCardReader");
        }
        // A lost connection also clears the registry's selected device so the next transaction
        // searches again; the transaction fails in either case.
        if (isConnectionLost(cardReader, error)) {
            logger.debug("error means we lost connection so setSelectedDevice to null");
            cardReaders.setSelectedDevice(null);
        }
        failWithError(error);
    }

    private void failWithError(ECCError error) {
        failTransaction(Collections.singletonList(error));
    }

    @Override
    public void transactionDidFail(ECLTransactionInterface transaction, ECLTenderInterface tender, List<ECCError> errors) {
        if (tender instanceof CardTender) {
            ECLCardReaderTransactionInterface transactionInterface = ((CardTender) tender).getCardReaderTransaction();
            // The reader is stopped with only the first error, so a card tender with a bound
            // reader needs a non-empty list.
            if (cardReader != null) {
                cardReader.stopTransactionDueToError(transactionInterface, errors.get(0));
            }
        }
        // The host is notified before a disconnected reader is released.
        failTransaction(errors);
        releaseCardReaderIfNeeded();
    }

    private void failTransaction(List<ECCError> errors) {
        // Transaction and tender are captured before clearing so the host is told which
        // transaction failed.
        final ECLTransactionInterface failingTransaction = this.transaction;
        final ECLTenderInterface failingTender = this.tender;
        final ECLTransactionProcessingListener listener;

        // The listener is read and the state cleared under the lock, and the host is called
        // outside it.
        synchronized (this) {
            listener = this.gclListener;
            clearTransaction();
        }
        if (listener != null) {
            listener.transactionDidFail(failingTransaction, failingTender, errors);
        }
    }

    /**
     * After this, the guarded reader callbacks only log, and the reader is unregistered and its
     * language released.
     */
    private void clearTransaction() {
        logger.debug("clearTransaction");
        transaction = null;
        tender = null;
        selectCardReader(null, null);
    }

    protected void releaseCardReaderIfNeeded() {
        // Only a reader that disconnected during the transaction is dropped here; a connected
        // reader stays bound.
        if (readerDisconnected) {
            resetCardReader();
        }
    }

    /**
     * Drops the reference and clears the mark without unregistering the listener or releasing the
     * language, unlike selectCardReader(null).
     */
    private void resetCardReader() {
        this.cardReader = null;
        this.readerDisconnected = false;
    }

    private boolean isCardReaderConnected() {
        return cardReader != null && !readerDisconnected;
    }

    private boolean isGratuitySupportedByAccount(ECLAccountInterface account) {
        boolean isGratuitySupported = false;
        if (account != null) {
            ECLAccountInformation accountInformation = account.getAccountInformation();
            if (accountInformation != null) {
                // A null answer from the account counts as no gratuity support.
                isGratuitySupported = Boolean.TRUE.equals(accountInformation.isGratuitySupported());
            }
        }
        return isGratuitySupported;
    }

    @Override
    public void shouldProvideInformation(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLTransactionRequirementsInterface transactionRequires, ECLTenderRequirementsInterface tenderRequires) {
        // The following overrides forward processor callbacks to the host listener without a null
        // check.
        gclListener.shouldProvideInformation(transaction, tender, transactionRequires, tenderRequires);
    }

    @Override
    public void shouldSetCardReaderToUse(ECLTransactionInterface transaction, ECLTenderInterface tender, List<String> cardReadersReadyForUse) {
        gclListener.shouldSetCardReaderToUse(transaction, tender, cardReadersReadyForUse);
    }

    /**
     * Left empty because extra charge confirmation is requested through handleExtraCharge's own
     * callback.
     */
    @Override
    public void requireExtraChargeDecision(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLExtraChargeLookupOutcome binLookupOutcome, ECLTransactionProcessingCallbackListener transactionProcessingCallbackListener) {
    }

    @Override
    public void transactionProgress(ECLTransactionProgress progress, ECLTransactionInterface transaction, ECLTenderInterface tender) {
        gclListener.transactionProgress(progress, transaction, tender);
    }

    /**
     * Left empty because the ZIP prompt is raised by requestZipCode directly.
     */
    @Override
    public void requireAvsFieldInformation(ECLTransactionInterface readerTransaction, ECLTenderInterface tender, ECLAVSField eclAvsField, ECLTransactionProcessingCallbackListener eclTransactionProcessingCallbackListener) {
    }

    @Override
    public void handleBinLookupComplete(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLBinLookupResult binLookupResult) {
        gclListener.handleBinLookupComplete(transaction, tender, binLookupResult);
    }

    /**
     * Requires a bound reader; it dereferences cardReader without a check.
     */
    public ECLLanguageInformation setCurrentLanguage(ECLLanguageInformation language) {
        return cardReader.setLanguage(language);
    }

    public ECLLanguageInformation resetCurrentLanguage() {
        return cardReader.resetLanguage();
    }

    /**
     * Cleans up the dispatcher shared by the continuations and key updates above.
     */
    public void cleanup() {
        dispatcher.cleanup();
    }

    /**
     * Lets the swipe and EMV paths share handleExtraCharge while each supplies its own final step
     * and its own log for a missing transaction.
     */
    private interface TransactionContinuation {

        void onNoTransaction();

        void onContinue(ECLCardReaderTransactionInterface cardReaderTransaction, ECLCardData cardData, ECLExtraChargeLookupOutcome extraChargeLookupOutcome);
    }
}

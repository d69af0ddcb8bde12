/*
 * Simulates a payment card reader for the commerce state machine: each operation answers its
 * listener with fixed or file-supplied results, mostly from tasks posted with a delay to the
 * shared dispatcher. initialize builds the reader attributes and loads the reader options. Those
 * options later decide whether an approved credit swipe gets a drawn signature or a signature
 * request. startTransaction runs a timed chain of progress events that ends in magnetic-stripe
 * card data, taken from an HTTP(S) URL, then a local JSON file, then built-in values. The static
 * optionsFile and magCardFile settings, shared by all instances, choose those sources, and the
 * card JSON can also clear amountConfirmed so that the transaction fails as cancelled.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLCardEncryptionFormat;
import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLDeviceConnectionChangeReason;
import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLEmvApplicationProviderRid;
import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLPaymentType;
import com.fenterio.commerce.datatype.ECLPosEntryCapability;
import com.fenterio.commerce.datatype.ECLPosEntryMode;
import com.fenterio.commerce.datatype.ECLTime;
import com.fenterio.commerce.datatype.ECLTriState;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimulatedCardReader extends CardReaderImplInterfaceDefaultImplementation {

    private static final Logger logger = LoggerFactory.getLogger(SimulatedCardReader.class);
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);

    private static String optionsFile = null;
    /**
     * Source for swiped card JSON, read again for each transaction by the same URL-or-path rule.
     * Null or unusable input falls back to hardCodedMagStripeData.
     */
    private static String magCardFile = null;

    /**
     * Null until initialize's posted task runs, and null again after disconnect.
     * handleMagStripeTransactionOutcome reads its options, so an approved credit outcome needs an
     * initialized reader.
     */
    private ECLCardReaderAttributes cardReaderAttributes;

    /**
     * Set back to true at the start of every card JSON parse and cleared only by an
     * amountConfirmed field of false in that JSON. startTransaction reads it right after resolving
     * card data to choose between delivering the data and failing as cancelled.
     */
    private boolean amountConfirmed = true;

    /**
     * Card data last delivered by startTransaction. It is cleared at the start of each card read
     * and stays null when the read fails. isCreditOrUnknownCard uses it to decide whether a
     * signature step runs.
     */
    private ECLMagStripeCardData magStripeCardData = null;

    /**
     * Starts as UNSET language and country, and resetCurrentLanguage returns it to that pair.
     */
    private ECLLanguageInformation currentLanguage = new ECLLanguageInformation(ECLLanguageCode.UNSET, ECLCountryCode.UNSET);

    /**
     * Every delayed or posted callback in this class goes through this dispatcher, so those
     * listener calls come from dispatcher tasks and not from inside the calling method.
     */
    private final ECLDispatcher dispatcher;
    /**
     * Notified after disconnect and after reboot, in the order the listeners were added.
     */
    private List<CardReaderImplInterface.DisconnectListener> disconnectListeners;

    SimulatedCardReader(ECLDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        this.disconnectListeners = new ArrayList<CardReaderImplInterface.DisconnectListener>();
    }

    @Override
    public void deviceWillBeReleased() {

    }

    @Override
    public void addDisconnectListener(CardReaderImplInterface.DisconnectListener listener) {
        // A listener already present (by equals) is not added again, so it gets one callback per
        // disconnect.
        if (disconnectListeners.contains(listener)) {
            return;
        }
        disconnectListeners.add(listener);
    }

    @Override
    public ECLDeviceConnectionChangeReason getConnectedReason() {
        return ECLDeviceConnectionChangeReason.CONNECTED_UNKNOWN;
    }

    @Override
    public boolean supportStatusDuringCardRead() {
        return false;
    }

    @Override
    public boolean isConnectionSecured() {
        return true;
    }

    @Override
    public void removeDisconnectListener(CardReaderImplInterface.DisconnectListener listener) {
        disconnectListeners.remove(listener);
    }

    @Override
    public String getName() {
        return "Test";
    }

    @Override
    public String getSerialNumber() {
        return "TestSerial";
    }

    @Override
    public boolean indicatesCannotConnect(ECCError error) {
        return false;
    }

    @Override
    public void connect(final StateMachineStateListener listener) {
        // Nothing is opened; the state machine just sees connect succeed after a 500 delay.
        dispatcher.postRunnableDelayed(listener::completed, 500);
    }

    @Override
    public void initialize(final StateMachineStateListener listener) {
        // The attributes are built inside the delayed task, so
        // getAttributesForInitializedCardReader still returns null until this task runs.
        dispatcher.postRunnableDelayed(() -> {
            commerceLogger.info("+++++++++++++ SIM initialize ++++++++++++++");
            cardReaderAttributes = new ECLCardReaderAttributes();
            cardReaderAttributes.setManufacturer("Manufacturer");
            cardReaderAttributes.setModel("Model");
            // Advertised entry modes. MOBILE is not among them, although retrieveCardData can
            // answer for it.
            cardReaderAttributes.setEntryModes(EnumSet.of(
                            ECLCardEntryType.EMV_CONTACT,
                            ECLCardEntryType.EMV_PROXIMITY,
                            ECLCardEntryType.SWIPE,
                            ECLCardEntryType.MSD_PROXIMITY)
            );
            cardReaderAttributes.setSerialNumber("0123456789");
            cardReaderAttributes.setSdkVersion("1.0");
            cardReaderAttributes.setOsVersion("2.1");
            cardReaderAttributes.setName("SimulatedCardReader");
            // loadCardReaderOptions may make a blocking OkHttp request inside this dispatcher
            // task, before completed is called.
            cardReaderAttributes.setOptions(loadCardReaderOptions());
            commerceLogger.info("+++++++++++++ SIM initialize done ++++++++++++++");
            listener.completed();
        }, 500);
    }

    @Override
    public void disconnect(final StateMachineStateListener listener) {
        // Cleared before the task is posted, so attributes read right after disconnect returns are
        // already null.
        cardReaderAttributes = null;
        // The caller's listener completes before the disconnect listeners are told, all within one
        // dispatcher task.
        dispatcher.postRunnable(() -> {
            listener.completed();
            for (CardReaderImplInterface.DisconnectListener disconnectListener : disconnectListeners) {
                disconnectListener.onDisconnect(ECLDeviceConnectionChangeReason.DISCONNECTED_UNKNOWN);
            }
        });
    }

    @Override
    public boolean isUpToDate() {
        return true;
    }

    @Override
    public void update(final CardReaderStateMachine.UpdateListener listener, final boolean force) {
        // force is ignored; update always completes after a 500 delay and changes no state.
        dispatcher.postRunnableDelayed(listener::completed, 500);
    }

    @Override
    public void reset(final StateMachineStateListener listener) {
        dispatcher.postRunnableDelayed(listener::completed, 500);
    }

    @Override
    public void reboot(final StateMachineStateListener listener) {
        // Unlike disconnect, reboot keeps cardReaderAttributes, so the reader stays initialized
        // after the disconnect notifications.
        dispatcher.postRunnableDelayed(() -> {
            listener.completed();
            for (CardReaderImplInterface.DisconnectListener disconnectListener : disconnectListeners) {
                disconnectListener.onDisconnect(ECLDeviceConnectionChangeReason.DISCONNECTED_UNKNOWN);
            }
        }, 500);
    }

    @Override
    public void startTransaction(
            final CardReader cardReader,
            final StateMachineTransactionStateListener listener,
            final ECLCardReaderTransactionDetails details) {

        final CardReaderTransaction transaction = new CardReaderTransaction(details);
        // transactionStarted is called synchronously, before any dispatcher task, so the listener
        // already holds the transaction when the first progress event arrives.
        listener.transactionStarted(transaction);
        dispatcher.postRunnable(() -> {

            // The gratuity steps follow the transaction details, not the GRATUITY reader option.
            // The tip is a fixed ECLMoney of 400 in USD, passed with null as the second argument.
            if (details.isGratuitySupported()) {
                listener.progress(ECLTransactionProgress.GRATUITY_ENTRY_STARTED);
                ECLMoney tip = new ECLMoney(ECLCurrencyCode.USD, 400L);
                listener.progress(ECLTransactionProgress.GRATUITY_VALUE_VERIFICATION_STARTED);
                listener.gratuityAmountProvided(transaction, null, tip);
                listener.progress(ECLTransactionProgress.GRATUITY_ENTRY_COMPLETED);
            }
            listener.progress(ECLTransactionProgress.CARD_ENTRY_PROMPTED);
            // The nested delays of 5500, 2000, 3000 and 1000 stack, so card data is resolved 11500
            // after CARD_ENTRY_PROMPTED is sent.
            dispatcher.postRunnableDelayed(() -> {
                listener.progress(ECLTransactionProgress.CARD_SWIPED);

                listener.progress(ECLTransactionProgress.PAYMENT_TYPE_SELECTION_STARTED);
                dispatcher.postRunnableDelayed(() -> {
                    listener.progress(ECLTransactionProgress.PAYMENT_TYPE_SELECTION_COMPLETED);
                    listener.progress(ECLTransactionProgress.AMOUNT_CONFIRMATION_STARTED);
                    dispatcher.postRunnableDelayed(() -> {
                        listener.progress(ECLTransactionProgress.AMOUNT_CONFIRMATION_COMPLETED);
                        dispatcher.postRunnableDelayed(() -> {
                            // Cleared first so that a failed confirmation leaves no card data from
                            // an earlier transaction for isCreditOrUnknownCard to find.
                            magStripeCardData = null;
                            // Resolving always runs parseMagStripeFromParser at least once, which
                            // resets amountConfirmed and may clear it. The check below therefore
                            // sees the value from this read's JSON, not from an earlier one.
                            ECLMagStripeCardData data = resolveMagStripeData();
                            // When amountConfirmed is true, the data is kept and handed to the
                            // listener, and this branch does not call completed. Otherwise the
                            // transaction fails with ECLCardReaderCanceled and the step completes
                            // here.
                            if (amountConfirmed) {
                                magStripeCardData = data;
                                listener.providedMagStripeCardData(transaction, data);
                            } else {
                                listener.transactionFailed(transaction, new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderCanceled));
                                listener.completed();
                            }
                        }, 1000);
                    }, 3000);
                }, 2000);
            }, 5500);

        });
    }

    @Override
    public void handleExtraChargeLookupOutcome(
            final StateMachineTransactionStateListener listener,
            final CardReaderTransaction cardReaderTransaction,
            final ECLExtraChargeLookupOutcome binLookupOutcome) {
    }

    /**
     * Tries the HTTP source, then the file source, then built-in data, so the result is never
     * null. When magCardFile is a URL whose fetch or parse yields nothing, the same string is then
     * tried as a file path before the built-in data is used.
     */
    private ECLMagStripeCardData resolveMagStripeData() {
        ECLMagStripeCardData magData;
        magData = loadMagDataOverHttp();
        if (magData == null) {
            magData = loadMagDataFromFile();
            if (magData == null) {
                commerceLogger.info("****** Use hard coded MagStripeData ******");
                magData = hardCodedMagStripeData();
            }
        }
        return magData;
    }

    /**
     * Built-in swipe data for when neither source yields a card. Its cardType is CREDIT, so an
     * approved outcome takes the signature branch of handleMagStripeTransactionOutcome.
     */
    private ECLMagStripeCardData hardCodedMagStripeData() {
        ECLMagStripeCardData data = new ECLMagStripeCardData(ECLCardEntryType.SWIPE,
                ECLPosEntryCapability.EMV_CHIP_DUAL_INTERFACE,
                ECLPosEntryMode.SWIPED,
                ECLTriState.YES);
        data.setEncryptedCombineTrack1Data("EB7CF6B961CF05B82933266D9EB52A1EBD9AD67125EE5B908AD06EC89218117CA70BDF7D34004EB42956ED34EF87FC632047641C48015461618DFB44A7A832E436D631AF68649CFD5BB6F652DEE907CE");
        data.setExpirationDate("NONE");
        data.setFirstName("TESTCARD");
        data.setLastName("EXAMPLETEST");
        data.setKsn("FFFF445566001840000D");
        data.setMaskedPan("4159280000002221");
        data.setServiceCode("000");
        data.setCardType(ECLCardType.CREDIT);
        data.setSource(ECLCardEntryType.SWIPE);
        return data;
    }

    @Override
    public void handleErrorBeforeInteraction(
            final StateMachineTransactionStateListener listener,
            final CardReaderTransaction cardReaderTransaction,
            final ECCError error) {
        // The error is not reported to the transaction; the step only completes.
        listener.completed();
    }

    @Override
    public void handleEmvTransactionOutcome(
            final StateMachineTransactionStateListener listener,
            final CardReaderTransaction cardReaderTransaction,
            final ECLEmvCardTransactionOutcome outcome) {
        // EMV outcomes are answered as an unsupported feature. transactionFailed comes before
        // completed, as in the other unsupported handlers below.
        listener.transactionFailed(cardReaderTransaction,
                new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderUnsupportedFeature));
        listener.completed();
    }

    @Override
    public void handleEmvTransactionOutcomeError(
            final StateMachineTransactionStateListener listener,
            final CardReaderTransaction cardReaderTransaction,
            final ECCError error) {
        // Like the other error variants of these handlers, this only completes the step and
        // reports nothing to the transaction.
        listener.completed();
    }

    @Override
    public void handleEmvTransactionTransportCommunicationError(
            final StateMachineTransactionStateListener listener,
            final CardReaderTransaction cardReaderTransaction,
            final ECCError error) {
        // A transport error is reported as ECLTransportCommunicationFailure before the step
        // completes.
        listener.transactionFailed(cardReaderTransaction,
                new ECLCommerceError(ECLCommerceError.Codes.ECLTransportCommunicationFailure));
        listener.completed();
    }

    /**
     * Fixed SIG_BIN_2 signature payload, built anew on each call and used by the signature branch
     * of handleMagStripeTransactionOutcome.
     */
    private ECLSignatureData hardCodedSignatureData() {
        return new ECLSignatureData(ECLSignatureData.Format.SIG_BIN_2,
                        "` *( ]&  ,  '_ \\_ ^  /  9 _4 _, _4 _4 _;_ W !\"  ,  : _> _, _, _, _4 _, _5 _, _<p`#)L _6 _4 _; _Gp`$*___[__X__\\ _!__Y _( _2p`'&S  ._ \\ !$  ,  < _\" _, _+ _, _; _4 _?  ;  3 !\" !(_ _p`,'M_ A_ 2__O__E _$ _=  P  > _  _5  A  Sp`-'< _! _6 !!_ ]  @ _4 _, _4  6  > _; _, _, _Ep`0'C  Z  4_ S__6__L__U _! _> _F! !  A  Zp`5'5 _4 _(p`5)6p`7(U__=__M _=  J _C _(__C_ A_ B_ ;p`:)Z ^% _4_ [_ T_ T_ [_ V  3  C  K  Y _?p`:(7  Y  A _Np`9&?\" 0  Yp`=** _! _+ _$ _+ _4 _-p`?(T_ D__D__\\ _;  S  =  3 _! _, _3p`A(6 ^& _, _=  R  <  4  5  +  &p`E(=__.__U__] _, _6  H  ;  3  ,_ \\_ @__N__Tp`F'>__\\ _!  @  4  ._ \\_ ^  A _5 _5 _* _. _+p`H+R  2 _, _, _4 _4 _4 _. _+p`I&\\  0p`M+;__]__R  & _- _,p`N+R__]__S__\\  :  4_ U _!p`M((__F  B__E  Cp`K(<__U__T _\" _5 _5 _E  Y  :  9  A  C  3  ,  <p");
    }

    /**
     * Blocks the calling thread. An interrupt only ends the wait early and is not passed on.
     */
    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * True when no card data was kept (null) or the kept data is CREDIT. Suppose the card JSON has
     * a cardType such as "abc" that matches no ECLCardType: it becomes UNKNOWN, the data is
     * non-null, the result is false, and no signature step runs.
     */
    private boolean isCreditOrUnknownCard () {
        return (magStripeCardData == null) || (ECLCardType.CREDIT == magStripeCardData.getCardType());
    }

    @Override
    public void handleMagStripeTransactionOutcome(
            final StateMachineTransactionStateListener listener,
            final CardReaderTransaction cardReaderTransaction,
            final ECLCardTransactionOutcome outcome) {
        // Only approved outcomes for credit or unrecorded cards get a signature step; other
        // outcomes go straight to transactionCompleted.
        if (outcome.isApproved() && isCreditOrUnknownCard()) {
            // cardReaderAttributes must be set here, so initialize must have finished since the
            // last disconnect. With SIGNATURE among the options a drawn signature is supplied;
            // without it the listener is told a signature is required with
            // CVM_REQUIRED_DEVICE_CAPTURE_NOT_SUPPORTED.
            if (cardReaderAttributes.getOptions().contains(ECLCardReaderOption.SIGNATURE)) {
                listener.progress(ECLTransactionProgress.ONLINE_AUTHORISATION);
                // These sleeps block whichever thread called this method, 2500 each and 5000 in
                // total, instead of posting to the dispatcher. All events and callbacks here
                // therefore arrive before the method returns.
                sleepQuietly(2500);
                listener.progress(ECLTransactionProgress.SIGNATURE_VERIFICATION_STARTED);
                listener.progress(ECLTransactionProgress.PIN_PAD_SIGNATURE_DRAWING_STARTED);
                sleepQuietly(2500);
                ECLSignatureData sigData = hardCodedSignatureData();
                listener.progress(ECLTransactionProgress.PIN_PAD_SIGNATURE_DRAWING_COMPLETED);
                listener.progress(ECLTransactionProgress.SIGNATURE_VERIFICATION_COMPLETED);
                listener.signatureProvided(cardReaderTransaction, outcome, sigData);
            } else {
                listener.signatureRequired(cardReaderTransaction, outcome,
                        ECLSignatureRequestReason.CVM_REQUIRED_DEVICE_CAPTURE_NOT_SUPPORTED);
            }
        }
        // Every path reaches transactionCompleted and then completed, including after a signature
        // request.
        listener.transactionCompleted(cardReaderTransaction, outcome);
        listener.completed();
    }

    @Override
    public void handleMagStripeTransactionOutcomeError(
            final StateMachineTransactionStateListener listener,
            final CardReaderTransaction cardReaderTransaction,
            final ECCError error) {
        listener.completed();
    }

    @Override
    public void handleEmvApplicationSelection(
            final StateMachineTransactionStateListener listener,
            final CardReaderTransaction cardReaderTransaction,
            final ECLEmvApplication emvApplication) {
        listener.transactionFailed(cardReaderTransaction,
                new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderUnsupportedFeature));
        listener.completed();
    }

    @Override
    public void handleEmvApplicationSelectionError(
            final StateMachineTransactionStateListener listener,
            final CardReaderTransaction cardReaderTransaction,
            final ECCError error) {
        listener.completed();
    }

    @Override
    public void handlePaymentTypeSelection(
            final StateMachineTransactionStateListener listener,
            final CardReaderTransaction cardReaderTransaction,
            final ECLPaymentType paymentType) {
        listener.transactionFailed(cardReaderTransaction,
                new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderUnsupportedFeature));
        listener.completed();
    }

    @Override
    public void handlePaymentTypeSelectionError(
            final StateMachineTransactionStateListener listener,
            final CardReaderTransaction cardReaderTransaction,
            final ECCError error) {
        listener.completed();
    }

    @Override
    public void handleAccountTypeSelection(
            final StateMachineTransactionStateListener listener,
            final CardReaderTransaction cardReaderTransaction,
            final ECLAccountType accountType) {
        listener.transactionFailed(cardReaderTransaction,
                new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderUnsupportedFeature));
        listener.completed();
    }

    @Override
    public void handleAccountTypeSelectionError(
            final StateMachineTransactionStateListener listener,
            final CardReaderTransaction cardReaderTransaction,
            final ECCError error) {
        listener.completed();
    }

    @Override
    public void cancelTransactionWaitingForStartOnCardReader(
            final StateMachineTransactionStateListener listener,
            final CardReaderTransaction cardReaderTransaction) {
        // Each cancel variant completes at once and synchronously. It does not remove tasks
        // already posted by startTransaction, and those still fire.
        listener.completed();
    }

    @Override
    public void cancelTransactionWaitingOnBinLookupOutcome(
            final StateMachineTransactionStateListener listener,
            final CardReaderTransaction cardReaderTransaction,
            final boolean cancelWithoutWaitingForResponse) {
        listener.completed();
    }

    @Override
    public void cancelTransactionWaitingOnEmvOutcome(
            final StateMachineTransactionStateListener listener,
            final CardReaderTransaction cardReaderTransaction,
            final boolean cancelWithoutWaitingForResponse) {
        listener.completed();
    }

    @Override
    public void cancelTransactionWaitingOnMagStripeOutcome(
            final StateMachineTransactionStateListener listener,
            final CardReaderTransaction cardReaderTransaction,
            final boolean cancelWithoutWaitingForResponse) {
        listener.completed();
    }

    @Override
    public boolean canCancelTransactionWaitingOnMagStripeOutcome(
            final CardReaderTransaction cardReaderTransaction,
            final boolean cancelWithoutWaitingForResponse) {
        // Returns the flag unchanged: cancelling is allowed only when the caller will not wait for
        // a response.
        return cancelWithoutWaitingForResponse;
    }

    @Override
    public void cancelTransactionAfterEmvAuthorization(
            final StateMachineTransactionStateListener listener,
            final CardReaderTransaction cardReaderTransaction) {
        // Delegates with a null outcome, so both cancel-after-authorization entry points behave
        // the same.
        cancelTransactionAfterEmvAuthorizationWithOutcome(listener, cardReaderTransaction, null);
    }

    @Override
    public void cancelTransactionAfterEmvAuthorizationWithOutcome(
            final StateMachineTransactionStateListener listener,
            final CardReaderTransaction cardReaderTransaction,
            final ECLTransactionOutcome outcome) {
        listener.completed();
    }

    @Override
    public void cancelEmvApplicationSelection(
            final StateMachineTransactionStateListener listener,
            final CardReaderTransaction cardReaderTransaction) {
        listener.completed();
    }

    @Override
    public void cancelRetrieveCardData(CardReaderStateMachine.RetrieveCardDataStateListener listener) {
        // Fails synchronously, without the dispatcher, with ECLCardReaderUnsupportedFeature.
        listener.failed(new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderUnsupportedFeature));
    }

    @Override
    public void retrieveCardData(final CardReaderStateMachine.RetrieveCardDataStateListener listener,
                                 final EnumSet<ECLCardEntryType> cardEntries) {
        // Entry types are checked in a fixed priority: SWIPE, EMV_CONTACT, EMV_PROXIMITY, MOBILE.
        // Only the first one present gets data, so for {EMV_PROXIMITY, SWIPE} only swipe data is
        // sent. A set with none of these, including an empty set, gets only completed, 3000 after
        // the call.
        dispatcher.postRunnableDelayed(() -> {
            if (cardEntries.contains(ECLCardEntryType.SWIPE)) {
                ECLMagStripeCardData data = new ECLMagStripeCardData(
                        ECLCardEntryType.SWIPE,
                        ECLPosEntryCapability.EMV_CHIP_DUAL_INTERFACE,
                        ECLPosEntryMode.SWIPED,
                        ECLTriState.YES);
                data.setEncryptedTrack1Data("4849B632E901ABB11A0FB1580B26CA85699E977E9F9C294518D07CE6CE0BD6B337071851A552344721136B6F8F58FD27E6D1F981744185AF261417BFCBF8F9E0BBD07C6A68483A396F4E3E742A32C8EE");
                data.setEncryptedTrack2Data("B75421032C983E2397CE5764158105BAFB2558524026F5F2B476C9B2A9B5EA41951E5C6BB1A52944");
                data.setExpirationDate("2812");
                data.setFirstName("EXAMPLE");
                data.setKsn("02820620140062E00002");
                data.setLastName("CARD");
                data.setMaskedPan("4005550000000001");
                listener.providedMagStripeCardData(data);
            } else if (cardEntries.contains(ECLCardEntryType.EMV_CONTACT)) {
                // The three EMV branches differ only in entry type and entry mode; each passes the
                // literal "tlv" and an empty map.
                ECLEmvCardData data = new ECLEmvCardData(
                        ECLEmvApplicationProviderRid.VISA,
                        ECLCardEntryType.EMV_CONTACT,
                        ECLPosEntryCapability.EMV_CHIP_DUAL_INTERFACE,
                        ECLPosEntryMode.EMV_CHIP_WITH_CVV_OR_ICVV,
                        "tlv",
                        new HashMap<>());
                listener.providedEMVCardData(data);
            } else if (cardEntries.contains(ECLCardEntryType.EMV_PROXIMITY)) {
                ECLEmvCardData data = new ECLEmvCardData(
                        ECLEmvApplicationProviderRid.VISA,
                        ECLCardEntryType.EMV_PROXIMITY,
                        ECLPosEntryCapability.EMV_CHIP_DUAL_INTERFACE,
                        ECLPosEntryMode.EMV_CHIP_PROXIMITY,
                        "tlv",
                        new HashMap<>());
                listener.providedEMVCardData(data);
            } else if (cardEntries.contains(ECLCardEntryType.MOBILE)) {
                ECLEmvCardData data = new ECLEmvCardData(
                        ECLEmvApplicationProviderRid.VISA,
                        ECLCardEntryType.MOBILE,
                        ECLPosEntryCapability.EMV_CHIP_DUAL_INTERFACE,
                        ECLPosEntryMode.EMV_CHIP_WITH_CVV_OR_ICVV,
                        "tlv",
                        new HashMap<>());
                listener.providedEMVCardData(data);
            }
            listener.completed();
        }, 3000);
    }

    @Override
    public void loadSessionKeys(
            final List<ECLSessionKey> sessionKeys,
            final CardReaderStateMachine.LoadSessionKeysStateListener listener) {
        dispatcher.postRunnableDelayed(() -> {
            // The session keys are not stored. The task reports them loaded and then completes.
            listener.loadedSessionKeys();
            listener.completed();
        }, 100);
    }

    @Override
    public void retrievePin(final CardReaderStateMachine.RetrievePinStateListener listener, final ECLMagStripeCardData cardData) {
        dispatcher.postRunnableDelayed(() -> {
            // The card data argument is ignored; every request yields an identical pin object.
            listener.providedPin(new ECLCardReaderPin(ECLEncryptionMethod.UNKNOWN, "ksn", "1234"));
            listener.completed();
        }, 5500);
    }

    @Override
    public void retrieveSignature(final CardReaderStateMachine.RetrieveSignatureStateListener listener) {
        dispatcher.postRunnableDelayed(() -> {
            ECLSignatureData data = new ECLSignatureData(ECLSignatureData.Format.SIG_BIN_2,
                    "` *( ]&  ,  '_ \\_ ^  /  9 _4 _, _4 _4 _;_ W !\"  ,  : _> _, _, _, _4 _, _5 _, _<p`#)L _6 _4 _; _Gp`$*___[__X__\\ _!__Y _( _2p`'&S  ._ \\ !$  ,  < _\" _, _+ _, _; _4 _?  ;  3 !\" !(_ _p`,'M_ A_ 2__O__E _$ _=  P  > _  _5  A  Sp`-'< _! _6 !!_ ]  @ _4 _, _4  6  > _; _, _, _Ep`0'C  Z  4_ S__6__L__U _! _> _F! !  A  Zp`5'5 _4 _(p`5)6p`7(U__=__M _=  J _C _(__C_ A_ B_ ;p`:)Z ^% _4_ [_ T_ T_ [_ V  3  C  K  Y _?p`:(7  Y  A _Np`9&?\" 0  Yp`=** _! _+ _$ _+ _4 _-p`?(T_ D__D__\\ _;  S  =  3 _! _, _3p`A(6 ^& _, _=  R  <  4  5  +  &p`E(=__.__U__] _, _6  H  ;  3  ,_ \\_ @__N__Tp`F'>__\\ _!  @  4  ._ \\_ ^  A _5 _5 _* _. _+p`H+R  2 _, _, _4 _4 _4 _. _+p`I&\\  0p`M+;__]__R  & _- _,p`N+R__]__S__\\  :  4_ U _!p`M((__F  B__E  Cp`K(<__U__T _\" _5 _5 _E  Y  :  9  A  C  3  ,  <p");
            listener.providedSignature(data);
            listener.completed();
        }, 5500);
    }

    @Override
    public void confirmAmount(
            final CardReaderStateMachine.ConfirmAmountStateListener listener,
            final ECLMoney amount,
            final ECLTransactionType transactionType,
            final boolean resetCardReader) {
        dispatcher.postRunnableDelayed(() -> {
            // Amount, transaction type and reset flag are ignored, and confirmation always
            // succeeds after 5500. This is separate from the amountConfirmed field that
            // startTransaction reads.
            listener.providedResult(true);
            listener.completed();
        }, 5500);
    }

    @Override
    public void showForm(final StateMachineStateListener listener,
                          final ECLCardReaderInterface.Form form) {
        dispatcher.postRunnableDelayed(listener::completed, 500);
    }

    @Override
    public void updateKeys(final CardReaderStateMachine.UpdateKeysStateListener listener,
                           final List<ECLPublicKeyData> keysData,
                           final String emvKeyDate) {
        dispatcher.postRunnableDelayed(() -> {
            // The result carries the current local date, formatted with a four-digit year and
            // two-digit month and day. keysData and emvKeyDate are not used.
            final String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            listener.updatedKeys(new ECLCardReaderKeysResult(date));
            listener.completed();
        }, 5500);
    }

    @Override
    public void calculateMacValue(final ECLMacValueData.MacType macType,
                                  final ECCSensitiveData macData,
                                  final boolean isDataPreEncoded,
                                  final CardReaderStateMachine.CalculateMacValueStateListener listener) {
        dispatcher.postRunnableDelayed(() -> {
            // Inputs are ignored: the result is always type CANADA with the fixed string that
            // validateMacValue accepts, so a value from here always validates.
            ECLMacValueData macValueData = new ECLMacValueData(ECLMacValueData.MacType.CANADA, new ECCSensitiveData("ASDF1234"));
            listener.calculatedMacValue(macValueData);
            listener.completed();
        }, 100);
    }

    @Override
    public void validateMacValue(final ECLMacValueData.MacType macType,
                                 final ECCSensitiveData macData,
                                 final boolean isDataPreEncoded,
                                 final ECCSensitiveData originalMacValue,
                                 final CardReaderStateMachine.ValidateMacValueStateListener listener) {
        dispatcher.postRunnableDelayed(() -> {
            // Valid only when the given value's data equals the fixed string that
            // calculateMacValue returns. originalMacValue must be non-null, or this task throws
            // when it runs.
            listener.validatedMacValue("ASDF1234".equals(originalMacValue.getData()));
            listener.completed();
        }, 100);
    }

    @Override
    public void setDailyRebootTime(final ECLTime rebootTime, final StateMachineStateListener listener) {
        // The given time is not stored; the step just completes after a 100 delay.
        dispatcher.postRunnableDelayed(listener::completed, 100);
    }

    @Override
    public ECLTime getDailyRebootTime() {
        return new ECLTime(4,0);
    }

    @Override
    public void refreshStatus(CardReaderStateMachine.DeviceStatusStateListener listener) {
        dispatcher.postRunnableDelayed(listener::completed, 500);
    }

    @Override
    public ECLLanguageInformation setCurrentLanguage(ECLLanguageInformation language) {
        // Any value, null included, is stored and returned unchanged.
        currentLanguage = language;
        return language;
    }

    @Override
    public ECLLanguageInformation resetCurrentLanguage() {
        return currentLanguage = new ECLLanguageInformation(ECLLanguageCode.UNSET, ECLCountryCode.UNSET);
    }

    @Override
    public boolean canUpdateWhileDisconnected() {
        return false;
    }

    @Override
    public ECLCardReaderAttributes getAttributesForInitializedCardReader(final boolean reconnectCardReaderIfNeeded,
                                                                         final boolean versionInfoOnly) {
        // Both flags are ignored. The result is null before initialize's task has run and after
        // disconnect.
        return cardReaderAttributes;
    }

    @Override
    public void pair(StateMachineStateListener listener) {
        // A null listener makes pairing do nothing. Otherwise the failure is posted to the
        // dispatcher, never called inline.
        if (listener == null) {
            return;
        }
        dispatcher.postRunnable(() -> listener.failed(new ECLCommerceError(ECLCommerceError.Codes.ECLDevicePairingNotSupported)));
    }

    @Override
    public boolean isCapableOfPairing() {
        return false;
    }

    /**
     * Static, so the setting applies to every instance. It is read only during initialize, so it
     * takes effect at the next initialize.
     */
    public static void setOptionsFile(final String filename) {
        optionsFile = filename;
    }

    public static String getOptionsFile() {
        return optionsFile;
    }

    /**
     * Static, and read again for each transaction's card data, so a change applies to the next
     * card read without reinitializing.
     */
    public static void setMagCardFile(final String filename) {
        magCardFile = filename;
    }

    public static String getMagCardFile() {
        return magCardFile;
    }

    /**
     * HTTP is tried first. A null result (not a URL, or a failed request) falls through to the
     * file loader, which never returns null because parseCardReaderOptions starts from defaults.
     */
    private EnumSet<ECLCardReaderOption> loadCardReaderOptions() {
        EnumSet<ECLCardReaderOption> opts = loadOptionsOverHttp();
        if (opts == null) {
            opts = loadOptionsFromFile();
        }
        return opts;
    }

    private EnumSet<ECLCardReaderOption> loadOptionsOverHttp() {
        // A non-URL value, including null, returns null so that the caller tries the file path.
        if (!isHttpUrl(optionsFile)) {
            return null;
        }

        EnumSet<ECLCardReaderOption> opts;
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(optionsFile).build();
            Response resp = client.newCall(request).execute();
            // A response without a body gives an empty set, which turns every option off. This
            // differs from the defaults that the file path falls back to.
            if (resp.body() != null) {
                byte[] data = resp.body().bytes();
                ObjectMapper mapper = new ObjectMapper();
                JsonFactory factory = mapper.getFactory();
                JsonParser parser = factory.createParser(data);
                opts = parseCardReaderOptions(parser);
            } else {
                opts = EnumSet.noneOf(ECLCardReaderOption.class);
            }
        } catch(Exception ioe) {
            commerceLogger.error("ViaHTTP " + ioe.toString());
            opts = null;
        }
        return opts;
    }

    private EnumSet<ECLCardReaderOption> loadOptionsFromFile() {
        ObjectMapper mapper = new ObjectMapper();
        JsonFactory factory = mapper.getFactory();
        // createParserForFile returns null for a null or unreadable path, and
        // parseCardReaderOptions then keeps its defaults.
        JsonParser parser = createParserForFile(factory, optionsFile);
        return parseCardReaderOptions(parser);
    }

    /**
     * Starts from SIGNATURE and GRATUITY. The defaults are kept when the parser is null, the root
     * is not an object, the first field is not cardReaderOptions (matched in any case), or reading
     * fails before the array. Once that field is found, the array result replaces the defaults
     * entirely: {"cardReaderOptions": ["signature"]} yields only SIGNATURE, and an empty array
     * yields no options. The parser is closed whenever one exists.
     */
    private EnumSet<ECLCardReaderOption> parseCardReaderOptions(JsonParser parser) {
        EnumSet<ECLCardReaderOption> opts = EnumSet.of(ECLCardReaderOption.SIGNATURE,
                ECLCardReaderOption.GRATUITY);
        if (parser != null) {
            try {
                JsonToken token = parser.nextToken();
                if (token != null) {
                    if (JsonToken.START_OBJECT == token) {
                        token = parser.nextToken();
                        if (token != null &&
                                JsonToken.FIELD_NAME == token &&
                                "cardReaderOptions".equalsIgnoreCase(parser.getCurrentName())) {
                            opts = parseOptionArray(parser);
                        } else {
                            commerceLogger.info("Expected cardReaderOptions");
                        }
                    }
                }
            } catch (Exception iOException) {
                commerceLogger.error("parseCardReaderOptions", iOException);
            } finally {
                try {
                    parser.close();
                } catch (IOException ioe) {
                    commerceLogger.error("parser close", ioe);
                }
            }
        }
        return opts;
    }

    /**
     * Expects the next token to open an array; any other token yields an empty set, not the
     * defaults. Each element's text is compared ignoring case, unknown entries are skipped and
     * duplicates collapse in the set, so ["Gratuity", "foo", "GRATUITY"] gives just GRATUITY. A
     * read error keeps whatever was collected so far.
     */
    private EnumSet<ECLCardReaderOption> parseOptionArray(JsonParser parser) {
        EnumSet<ECLCardReaderOption> opts = EnumSet.noneOf(ECLCardReaderOption.class);
        try {
            JsonToken token = parser.nextToken();
            if (token != null && JsonToken.START_ARRAY == token) {
                while ((token = parser.nextToken()) != null && JsonToken.END_ARRAY != token) {
                    if ("SIGNATURE".equalsIgnoreCase(parser.getText())) {
                        opts.add(ECLCardReaderOption.SIGNATURE);
                    } else if ("GRATUITY".equalsIgnoreCase(parser.getText())) {
                        opts.add(ECLCardReaderOption.GRATUITY);
                    }
                }
            }
        } catch (Exception e) {
            commerceLogger.error("parseCardReaderOptions " + e.toString(), e);
        }
        return opts;
    }

    /**
     * Uses the same URL check and request as loadOptionsOverHttp. A missing body or any failure
     * returns null, so resolveMagStripeData moves on to the next source.
     */
    private ECLMagStripeCardData loadMagDataOverHttp() {
        if (!isHttpUrl(magCardFile)) {
            return null;
        }

        ECLMagStripeCardData rv = null;
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(magCardFile).build();
            Response resp = client.newCall(request).execute();
            if (resp.body() != null) {
                byte[] data = resp.body().bytes();
                ObjectMapper mapper = new ObjectMapper();
                JsonFactory factory = mapper.getFactory();
                JsonParser parser = factory.createParser(data);
                rv = parseMagStripeFromParser(parser);
            }
        } catch(Exception ioe) {
            commerceLogger.error("ViaHTTP " + ioe.toString());
            rv = null;
        }
        return rv;
    }

    private boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    private ECLMagStripeCardData loadMagDataFromFile() {
        ObjectMapper mapper = new ObjectMapper();
        JsonFactory factory = mapper.getFactory();
        JsonParser parser = createParserForFile(factory, magCardFile);
        return parseMagStripeFromParser(parser);
    }

    private ECLMagStripeCardData parseMagStripeFromParser(JsonParser parser) {
        ECLMagStripeCardData magData = null;
        // Reset before anything else, even for a null parser, so a false value from an earlier
        // card JSON never carries over. Only setMagStripeBooleanField can clear it again during
        // this parse.
        amountConfirmed = true;
        if (parser != null) {
            try {
                JsonToken token = parser.nextToken();
                if (token != null) {
                    // parseMagStripeData always returns an object, so an object root yields card
                    // data even when later fields fail to parse. A missing or non-object root, or
                    // an early read error, yields null so the next source is tried.
                    if (JsonToken.START_OBJECT == token) {
                        magData = parseMagStripeData(parser);
                        if (magData != null) {
                            commerceLogger.info("Successfully parse JSON");
                            logObjectAsJSON(magData);
                        }
                    } else {
                        commerceLogger.info("JSON missing START_OBJECT");
                    }
                } else {
                    commerceLogger.info("JSON missing tokens");
                }
            } catch (Exception iOException) {
                commerceLogger.error("getMagStripeFromFile", iOException);
            } finally {
                // Closed on every path once a parser exists.
                try {
                    parser.close();
                } catch (IOException ioe) {
                    commerceLogger.error("parser close", ioe);
                }
            }
        } else {
            commerceLogger.error("getMagStripeFromParser null parser");
        }
        return magData;
    }

    /**
     * Returns the first constant whose toString equals the input ignoring case, or UNKNOWN when
     * none does. The converters below use the same pattern, each with its own fallback.
     */
    private ECLCardType toCardType(String in) {
        for (ECLCardType type : ECLCardType.values()) {
            if (in.equalsIgnoreCase(type.toString())) {
                return type;
            }
        }
        return ECLCardType.UNKNOWN;
    }

    private ECLCardEntryType toCardEntryType(String in) {
        for (ECLCardEntryType type : ECLCardEntryType.values()) {
            if (in.equalsIgnoreCase(type.toString())) {
                return type;
            }
        }
        return ECLCardEntryType.UNKNOWN;
    }

    private ECLEncryptionMethod toEncryptionMethod(String name) {
        for(ECLEncryptionMethod met : ECLEncryptionMethod.values()) {
             if (name.equalsIgnoreCase(met.toString())) {
                 return met;
             }
        }
        return ECLEncryptionMethod.UNKNOWN;
    }

    private ECLAccountType toAccountType(String name) {
        for(ECLAccountType at : ECLAccountType.values()) {
            if (name.equalsIgnoreCase(at.toString())) {
                return at;
            }
        }
        return ECLAccountType.UNKNOWN;
    }

    /**
     * Falls back to UNSPECIFIED when no constant matches.
     */
    private ECLTrackDataFormat toTrackDataFormat(String name) {
        for(ECLTrackDataFormat at : ECLTrackDataFormat.values()) {
            if (name.equalsIgnoreCase(at.toString())) {
                return at;
            }
        }
        return ECLTrackDataFormat.UNSPECIFIED;
    }

    /**
     * Falls back to NONE when no constant matches.
     */
    private ECLCardEncryptionFormat toCardEncryptionFormat(String name) {
        for(ECLCardEncryptionFormat at : ECLCardEncryptionFormat.values()) {
            if (name.equalsIgnoreCase(at.toString())) {
                return at;
            }
        }
        return ECLCardEncryptionFormat.NONE;
    }

    private ECLPosEntryCapability toPosEntryCapability(String name) {
        for(ECLPosEntryCapability at : ECLPosEntryCapability.values()) {
            if (name.equalsIgnoreCase(at.toString())) {
                return at;
            }
        }
        return null;
    }

     private ECLPosEntryMode toPosEntryMode(String name) {
        for(ECLPosEntryMode at : ECLPosEntryMode.values()) {
            if (name.equalsIgnoreCase(at.toString())) {
                return at;
            }
        }
        return null;
    }

    /**
     * Maps a JSON string field onto magData by name, ignoring case. source, cardType, accountType,
     * trackDataFormat and cardEncryptionFormat go through the enum converters, and the other
     * fields are stored as text. Unrecognised names leave magData unchanged.
     */
    private boolean setMagStripeField(String name, String value, ECLMagStripeCardData magData) {
        boolean ok = true;
        if (name.equalsIgnoreCase("lastName")) {
            magData.setLastName(value);
        } else if (name.equalsIgnoreCase("expirationDate")) {
            magData.setExpirationDate(value);
        } else if (name.equalsIgnoreCase("firstName")) {
            magData.setFirstName(value);
        } else if (name.equalsIgnoreCase("ksn")) {
            magData.setKsn(value);
        } else if (name.equalsIgnoreCase("encryptedCombineTrack1Data")) {
            magData.setEncryptedCombineTrack1Data(value);
        } else if (name.equalsIgnoreCase("encryptedTrack1Data")) {
            magData.setEncryptedTrack1Data(value);
        } else if (name.equalsIgnoreCase("encryptedTrack2Data")) {
            magData.setEncryptedTrack2Data(value);
        } else if (name.equalsIgnoreCase("maskedPan")) {
            magData.setMaskedPan(value);
        } else if (name.equalsIgnoreCase("source")) {
            magData.setSource(toCardEntryType(value));
        } else if (name.equalsIgnoreCase("cardType")) {
            magData.setCardType(toCardType(value));
        } else if (name.equalsIgnoreCase("accountType")) {
            magData.setAccountType(toAccountType(value));
        } else if (name.equalsIgnoreCase("formatCode")) {
            magData.setFormatCode(value);
        } else if (name.equalsIgnoreCase("serviceCode")) {
            magData.setServiceCode(value);
        } else if (name.equalsIgnoreCase("trackDataFormat")) {
            magData.setTrackDataFormat(toTrackDataFormat(value));
        } else if (name.equalsIgnoreCase("cardEncryptionFormat")) {
            magData.setCardEncryptionFormat(toCardEncryptionFormat(value));
        }
        return ok;
    }

    /**
     * Called with the parser on the pin object's START_OBJECT. It consumes tokens through that
     * object's END_OBJECT, so the outer loop resumes at the next field. Only string values for
     * ksn, pin and encryptionMethod count, with names matched ignoring case. All three must be
     * present: an unknown method name still counts because it becomes UNKNOWN, but a missing field
     * leaves the card without a pin.
     */
    private void addCardReaderPin(JsonParser parser, ECLMagStripeCardData magData) {
        String ksn = null;
        String pin = null;
        ECLEncryptionMethod encMethod = null;
        String current;

        try{
            JsonToken token;
            while ((token = parser.nextToken()) != null && JsonToken.END_OBJECT != token) {
                current = parser.getCurrentName();
                if (JsonToken.VALUE_STRING == token) {
                    if ("ksn".equalsIgnoreCase(current)) {
                        ksn = parser.getText();
                    } else if ("pin".equalsIgnoreCase(current)) {
                        pin = parser.getText();
                    } else if ("encryptionMethod".equalsIgnoreCase(current)) {
                        encMethod = toEncryptionMethod(parser.getText());
                    }
                }
            }
            if (encMethod != null && pin != null && ksn != null) {
                magData.setCardReaderPin(new ECLCardReaderPin(encMethod, ksn, pin));
            } else {
                commerceLogger.info("addCardReaderPin: missing parameters");
            }
        } catch (Exception e) {
            commerceLogger.error("addCardReaderPin", e);
        }
    }

    private boolean setMagStripeLongField(String name, long val, ECLMagStripeCardData magData) {
        boolean ok = false;
        return ok;
    }

    /**
     * fallback is set on the card data, but amountConfirmed is set on this reader instead. A card
     * JSON such as {"amountConfirmed": false} therefore makes the transaction that reads it fail
     * as cancelled. Other names return false and change nothing.
     */
    private boolean setMagStripeBooleanField(String name, boolean val, ECLMagStripeCardData magData) {
        boolean ok = true;
        if (name.equalsIgnoreCase("fallback")) {
            magData.setFallback(val);
        } else if (name.equalsIgnoreCase("amountConfirmed")) {
            amountConfirmed = val;
        } else {
            ok = false;
        }
        return ok;
    }

    /**
     * Reads the fields of the object whose START_OBJECT the caller has just consumed, stopping at
     * its END_OBJECT. String, true and false values are applied by field name, nested objects are
     * handled by name, and integer values and FIELD_NAME tokens change nothing.
     */
    private ECLMagStripeCardData parseMagStripeData(JsonParser parser) {
        JsonToken token;
        String current;
        ECLMagStripeCardData magData = new ECLMagStripeCardData(
                ECLCardEntryType.UNKNOWN,
                ECLPosEntryCapability.EMV_CHIP_DUAL_INTERFACE,
                ECLPosEntryMode.SWIPED,
                ECLTriState.YES);

        try{
            // getCurrentName on a value token returns that value's field name, so each value is
            // matched to its key without tracking FIELD_NAME tokens separately.
            while ((token = parser.nextToken()) != null && JsonToken.END_OBJECT != token) {
                current = parser.getCurrentName();
                if (JsonToken.VALUE_STRING == token) {
                    setMagStripeField(current, parser.getText(), magData);
                } else if (JsonToken.VALUE_NUMBER_INT == token) {
                    // integer values are ignored
                } else if (JsonToken.VALUE_FALSE == token) {
                    setMagStripeBooleanField(current, false, magData);
                } else if (JsonToken.VALUE_TRUE == token) {
                    setMagStripeBooleanField(current, true, magData);
                } else if (JsonToken.START_OBJECT == token) {
                    // Any other nested object is skipped whole.
                    if ("cardReaderPin".equalsIgnoreCase(current)) {
                        addCardReaderPin(parser, magData);
                    } else {
                        parser.skipChildren();
                    }
                }
            }

        } catch (Exception e) {
            // A read error stops the loop but still returns the partly filled card data, so
            // resolveMagStripeData does not fall back to another source.
            commerceLogger.error("parseMagStripeData " + e.toString(), e);
        }
        return magData;
    }

    /**
     * Serializes the object with Jackson's default pretty printer. Any failure is logged at info
     * level and never rethrown.
     */
    static void logObjectAsJSON(Object mag) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.writerWithDefaultPrettyPrinter().writeValueAsString(mag);
        } catch(IOException e) {
            commerceLogger.info(String.format("logObject IOExcept %s", e.toString()));
        } catch(Exception e) {
            commerceLogger.info(String.format("logObject Except %s", e.toString()));
        }
    }

    /**
     * A null filename gives a null parser without logging. An unreadable file is logged and also
     * gives null, which the parse methods turn into defaults or a fallback.
     */
    private JsonParser createParserForFile(JsonFactory factory, String filename) {
        JsonParser parser = null;
        if (filename != null) {
            try {
                File file = new File(filename);
                parser = factory.createParser(file);
            } catch (Exception e) {
                commerceLogger.error(String.format("createParser %s", e.toString()), e);
            }
        }
        return parser;
    }

    @Override
    public void setIsProduction(boolean isProduction) {
        // No-op
    }

    @Override
    public void clearSessionKeys() {
        // No-op
    }

    @Override
    public void currentLanguageNotNeededAnymore() {
    }

    @Override
    public void restartCardRead(
            final ECLCardReaderInterface.RestartCardReadReason restartCardReadReason,
            final StateMachineTransactionStateListener listener,
            final CardReaderTransaction cardReaderTransaction) {
    }

}

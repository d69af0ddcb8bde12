/*
 * Drives the SDK end to end against a GatewayStub in Robolectric tests. start brings up the stub
 * and initializes the SDK, optionally with the simulated reader limited to USB card readers. It
 * then creates a Converge account through Listener and blocks until both account creation and
 * account information retrieval have reported; processor and run depend on that account. The SDK's
 * callbacks are posted to the main looper through dispatcher, so none arrives until await idles
 * that looper. Every wait goes through await, which has a 30-second wall-clock limit.
 */
package com.fenterio.commerce;

import android.app.Application;
import android.os.Looper;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.common.ECLServerType;
import com.fenterio.commerce.datatype.ECLAVSField;
import com.fenterio.commerce.datatype.ECLConnectionCriteria;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLDeviceProviderType;
import com.fenterio.commerce.datatype.ECLDeviceType;
import com.fenterio.commerce.datatype.ECLTransactionPaymentAndAccountType;
import com.fenterio.commerce.datatype.ECLTriState;
import com.fenterio.gatewaystub.GatewayStub;

import nornelin.android.os.AndroidHandler;
import nornelin.content.Context;
import nornelin.content.android.AndroidContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared by the gateway job tests (Robolectric): starts the gateway stand-in on DEV's port 8080,
 * initializes the SDK as the app does, creates a Converge account on server type DEV with the
 * stand-in's credentials and waits for it; runs transactions to their end. Call stop() in @After.
 */
public final class GatewayJobSupport {

    public static final String SETTINGS_FILE = "stubs/java/com/fenterio/gatewaystub/gateway-stub.properties";
    /**
     * Wall-clock limit for each await call, in milliseconds; it counts real time, not the looper's
     * advanced clock.
     */
    public static final long TIMEOUT_MS = 30000;

    public final GatewayStub stub;
    /**
     * Holds the created account and the credentials the SDK asks for; start returns only after its
     * account field is set.
     */
    public final Listener listener;

    private GatewayJobSupport(GatewayStub stub, Listener listener) {
        this.stub = stub;
        this.listener = listener;
    }

    /** The stand-in's default settings; change a copy (e.g. "profile.CreditSurcharge") and pass it to start. */
    public static Properties settings() throws IOException {
        return GatewayStub.loadSettings(SETTINGS_FILE);
    }

    public static GatewayJobSupport start() throws IOException {
        return start(settings());
    }

    /** Starts the stand-in, the SDK and the account; returns once the account information retrieval ended. */
    public static GatewayJobSupport start(Properties settings) throws IOException {
        return start(settings, false);
    }

    /**
     * With simulator, the SDK starts as the app does when the simulated card reader is chosen
     * (set SimulatedCardReader.setMagCardFile/setOptionsFile first) and USB readers are enabled.
     */
    public static GatewayJobSupport start(Properties settings, boolean simulator) throws IOException {
        // The stub starts outside the try, so nothing needs stopping if starting it fails. Every
        // failure after this point stops the stub, so a failed start does not leave it running for
        // the next test.
        GatewayStub stub = GatewayStub.start(GatewayStub.DEFAULT_PORT, settings);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Both calls report success as null. Any error becomes an AssertionError, and the
            // catch below stops the stub before rethrowing it.
            ECCError error = simulator ? ECLCommerceAndroid.initializeSimulator(app) : ECLCommerceAndroid.initialize(app, new HashMap<>());
            if (error != null) {
                throw new AssertionError("SDK initialization failed: " + error);
            }
            if (simulator) {
                ECLConnectionConfiguration.getInstance().setConnectionCriteria(new ECLConnectionCriteria.Builder()
                        .setEnabledDeviceProviderTypes(EnumSet.of(ECLDeviceProviderType.INGENICO_RBA_UPP))
                        .setEnabledDeviceTypes(EnumSet.of(ECLDeviceType.CARD_READER))
                        .setEnabledConnectionTypes(EnumSet.of(ECLConnectionType.USB)).build());
            }
            Listener listener = new Listener(new AndroidContext(app), settings);
            // The dispatcher posts the account's callbacks to the main looper, so they only arrive
            // during the await calls that follow.
            ECLCommerce.createAccount(listener, dispatcher());
            // Either callback ends the wait; the check right after tells failure from success.
            await(() -> listener.account != null || listener.initError != null, "account creation");
            if (listener.account == null) {
                throw new AssertionError("account creation failed: " + listener.initError);
            }
            // A retrieval failure also ends this wait, and start still returns normally. The error
            // is left in listener.retrievalError for the test to inspect.
            await(() -> listener.information != null || listener.retrievalError != null, "account information");
            return new GatewayJobSupport(stub, listener);
        } catch (ECLCommerceException e) {
            stub.stop();
            throw new AssertionError(e);
        } catch (RuntimeException | Error e) {
            stub.stop();
            throw e;
        }
    }

    public void stop() {
        stub.stop();
    }

    public ECLAccountInterface account() {
        return listener.account;
    }

    public ECLTransactionProcessorInterface processor() {
        return listener.account.getTransactionProcessor();
    }

    /** The SDK's callback queue as the app builds it: a handler on the main looper. */
    public static ECLDispatcher dispatcher() {
        return new ECLDispatcher(new AndroidHandler(new android.os.Handler(Looper.getMainLooper())));
    }

    /**
     * Runs the main looper (where the SDK posts its callbacks) until done holds, moving its clock
     * on faster than real time, since the simulated reader waits seconds between its steps.
     */
    public static void await(BooleanSupplier done, String what) {
        // The deadline uses the real clock, while idleMainLooper advances the looper's own clock.
        // The 30 seconds therefore bound the real running time, however far the looper's clock
        // moves.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            // Runs the tasks due within the next 50 ms of looper time, which is where SDK
            // callbacks and delayed steps execute.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // done is tested after idling, so a condition met by the callbacks just run returns at
            // once. A condition that was already true still costs one idle step.
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // A short real pause between turns lets work outside the main looper advance
                // before the next check.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Processes the transaction through the account's processor and waits for complete, fail or cancel. */
    public Run run(ECLTransactionInterface transaction, ECLTenderInterface tender) {
        // The plain Run cancels every request it cannot answer, so this form suits transactions
        // that need no decisions from the app, such as a cash sale.
        return run(transaction, tender, new Run(processor()));
    }

    public Run run(ECLTransactionInterface transaction, ECLTenderInterface tender, Run run) {
        // This call only starts the transaction; the wait below drives the main looper, so its
        // callbacks can arrive and it can finish.
        processor().processTransaction(transaction, tender, run);
        try {
            await(() -> run.done, "transaction " + transaction.getType());
        } catch (AssertionError e) {
            // The timeout message is extended with the run's text, so a stuck transaction shows
            // the requests and progress steps it reached.
            throw new AssertionError(e.getMessage() + ": " + run, e);
        }
        return run;
    }

    /** Validation as the app's credentials dialog starts it (propertiesDidChange); returns null or the error. */
    public ECCError validate() {
        // Single-element arrays let the anonymous listener store results that this method reads,
        // since captured locals must be effectively final.
        final boolean[] done = {false};
        final ECCError[] failure = {null};
        account().propertiesDidChange(new ECLAccountValidationListener() {
            public void accountDidValidate(ECLAccountInterface account) {
                done[0] = true;
            }

            public void accountDidFailToValidate(ECLAccountInterface account, ECCError error) {
                // Failure stores its error; success leaves failure[0] null, which is what validate
                // then returns.
                failure[0] = error;
                done[0] = true;
            }
        });
        await(() -> done[0], "account validation");
        return failure[0];
    }

    /**
     * Records how a transaction ends. A request for information the test does not give cancels the
     * transaction unless provide() is overridden to answer it and return true (then it continues).
     */
    public static class Run extends ECLTransactionProcessingListener {
        /**
         * Every handler below continues or cancels through this processor, and each call passes
         * this Run back as the listener.
         */
        protected final ECLTransactionProcessorInterface processor;
        /**
         * Volatile because await's condition reads it. Each of the three end callbacks stores its
         * own result before setting it.
         */
        public volatile boolean done;
        public ECLTransactionOutcome outcome;
        public List<ECCError> errors;
        public boolean cancelled;
        public final List<String> requests = new ArrayList<>();

        public Run(ECLTransactionProcessorInterface processor) {
            this.processor = processor;
        }

        /** Answer to a card presence request; null leaves it unanswered (the transaction is cancelled). */
        public ECLTriState cardPresent;

        /** Gratuity is answered as the app does (none); card presence from cardPresent. */
        protected boolean provide(ECLTransactionInterface transaction, ECLTenderInterface tender,
                ECLTransactionRequirementsInterface transactionRequirements, ECLTenderRequirementsInterface tenderRequirements) {
            // Tax, discount and a signature have no answer here, and card presence has none while
            // cardPresent is null. Any of them makes the request unanswerable, and the caller
            // cancels.
            if (transactionRequirements.isTaxRequired() || transactionRequirements.isDiscountRequired()
                    || tenderRequirements.isDigitalSignatureRequired()
                    || (tenderRequirements.requiresSpecifyingCardPresence() && cardPresent == null)) {
                return false;
            }
            // The cast assumes the transaction is a currency transaction whenever gratuity is
            // asked for.
            if (transactionRequirements.isGratuityRequired()) {
                ((ECLCurrencyTransactionInterface) transaction).setGratuity(null);
            }
            // The cast assumes only card tenders ask for card presence. The preset value is passed
            // on, for example NO for a keyed card.
            if (tenderRequirements.requiresSpecifyingCardPresence()) {
                ((ECLCardTenderInterface) tender).setCardPresent(cardPresent);
            }
            return true;
        }

        @Override
        public void shouldProvideInformation(ECLTransactionInterface transaction, ECLTenderInterface tender,
                ECLTransactionRequirementsInterface transactionRequirements, ECLTenderRequirementsInterface tenderRequirements) {
            // Records every flag of both requirement sets, including card data and AVS, which
            // provide does not act on, so a failure message shows exactly what was asked.
            requests.add("shouldProvideInformation tax=" + transactionRequirements.isTaxRequired()
                    + " gratuity=" + transactionRequirements.isGratuityRequired() + " discount=" + transactionRequirements.isDiscountRequired()
                    + " cardData=" + tenderRequirements.isCardDataRequired() + " signature=" + tenderRequirements.isDigitalSignatureRequired()
                    + " cardPresence=" + tenderRequirements.requiresSpecifyingCardPresence() + " avs=" + tenderRequirements.requiresAvs());
            // If provide returns true, processing continues with the values it set; if it returns
            // false, the transaction is cancelled.
            if (provide(transaction, tender, transactionRequirements, tenderRequirements)) {
                processor.continueProcessingTransaction(transaction, tender, this);
            } else {
                processor.cancelTransaction(transaction, tender, this);
            }
        }

        @Override
        public void transactionProgress(ECLTransactionProgress progress, ECLTransactionInterface transaction, ECLTenderInterface tender) {
            requests.add(String.valueOf(progress));
        }

        @Override
        public void uponSearchingDevices(EnumSet<ECLConnectionType> connectionTypes) {
            requests.add("uponSearchingDevices");
        }

        @Override
        public void needsPaymentAccountTypeSelection(ECLTransactionInterface transaction, ECLTenderInterface tender,
                EnumSet<ECLTransactionPaymentAndAccountType> availableAccountTypes, ECLTransactionProcessingCallbackListener callbackListener) {
            requests.add("needsPaymentAccountTypeSelection");
            // Account type selection has no answer here, so the transaction is cancelled; a test
            // that needs it must override this handler.
            processor.cancelTransaction(transaction, tender, this);
        }

        @Override
        public void requireAvsFieldInformation(ECLTransactionInterface transaction, ECLTenderInterface tender,
                ECLAVSField field, ECLTransactionProcessingCallbackListener callbackListener) {
            requests.add("requireAvsFieldInformation " + field);
            // Likewise for AVS: the first field asked for cancels the transaction.
            processor.cancelTransaction(transaction, tender, this);
        }

        @Override
        public void shouldSetCardReaderToUse(ECLTransactionInterface transaction, ECLTenderInterface tender, List<String> serialNumbers) {
            requests.add("shouldSetCardReaderToUse");
            // No reader is chosen from the serial numbers; the transaction is cancelled instead.
            processor.cancelTransaction(transaction, tender, this);
        }

        @Override
        public void requireExtraChargeDecision(ECLTransactionInterface transaction, ECLTenderInterface tender,
                ECLExtraChargeLookupOutcome extraChargeLookupOutcome, ECLTransactionProcessingCallbackListener callbackListener) {
            requests.add("requireExtraChargeDecision");
            // Cancels by default. GatewayExtraChargeJobTest's DecisionRun overrides this to stop
            // there and keep the lookup outcome.
            processor.cancelTransaction(transaction, tender, this);
        }

        @Override
        public void extraChargeLookupComplete(ECLTransactionInterface transaction, ECLTenderInterface tender,
                ECLExtraChargeLookupOutcome extraChargeLookupOutcome) {
            requests.add("extraChargeLookupComplete");
        }

        @Override
        public void handleBinLookupComplete(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLBinLookupResult binLookupResult) {
            requests.add("handleBinLookupComplete");
        }

        @Override
        public void transactionDidCancel(ECLTransactionInterface transaction, ECLTenderInterface tender) {
            cancelled = true;
            done = true;
        }

        @Override
        public void transactionDidComplete(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLTransactionOutcome transactionOutcome) {
            outcome = transactionOutcome;
            done = true;
        }

        @Override
        public void transactionDidFail(ECLTransactionInterface transaction, ECLTenderInterface tender, List<ECCError> errors) {
            this.errors = errors;
            done = true;
        }

        @Override
        public String toString() {
            // Serves as the message of assertions and timeouts, so a failure shows all the state
            // recorded so far.
            return "outcome=" + outcome + " errors=" + errors + " cancelled=" + cancelled + " requests=" + requests;
        }
    }

    /**
     * The app's side of the account: answers server type DEV and the stand-in's credentials (the
     * fields can be changed before validate()), records the account's events.
     */
    public static class Listener implements ECLConvergeAccountListener, ECLAccountInformationRetrievalListener {
        private final Context context;
        /**
         * In-memory store behind getPersistentSettings. It lives only as long as this Listener, so
         * anything the SDK saves lasts for one start.
         */
        private final Map<String, String> persistent = new HashMap<>();
        /**
         * Each getter below returns the current value of its field, so a test may change these,
         * for instance to wrong credentials, before calling validate.
         */
        public volatile ECLServerType serverType = ECLServerType.DEV;
        public volatile String merchantId;
        public volatile String userId;
        public volatile String pin;
        public volatile String vendorId = "VENDOR01";
        public volatile String vendorAppName = "GATEWAYJOBS";
        public volatile String vendorAppVersion = "1.0";

        /**
         * Written by the account callbacks and read by the await conditions in start, hence
         * volatile.
         */
        public volatile ECLAccountInterface account;
        public volatile ECCError initError;
        public volatile ECLCurrencyCode currency;
        public volatile ECLAccountInformation information;
        public volatile ECCError retrievalError;

        Listener(Context context, Properties settings) {
            this.context = context;
            // The credentials come from the same settings the stub was started with, so the
            // account logs in with what the stub was given.
            merchantId = settings.getProperty("merchant.id");
            userId = settings.getProperty("user.id");
            pin = settings.getProperty("pin");
        }

        private static ECCSensitiveData wrap(String value) {
            // Null stays null, so an unset credential reaches the SDK as missing rather than
            // wrapped.
            return value == null ? null : new ECCSensitiveData(value);
        }

        public Context getApplicationContext() {
            return context;
        }

        public ECCSensitiveData getMerchantId(ECLAccountInterface account) {
            return wrap(merchantId);
        }

        public ECCSensitiveData getUserId(ECLAccountInterface account) {
            return wrap(userId);
        }

        public ECCSensitiveData getPin(ECLAccountInterface account) {
            return wrap(pin);
        }

        public ECCSensitiveData getVendorId(ECLAccountInterface account) {
            return wrap(vendorId);
        }

        public ECCSensitiveData getVendorAppName(ECLAccountInterface account) {
            return wrap(vendorAppName);
        }

        public ECCSensitiveData getVendorAppVersion(ECLAccountInterface account) {
            return wrap(vendorAppVersion);
        }

        public ECLProxyInfo getProxyInfo() {
            return null;
        }

        public ECLPersistentSettingsInterface getPersistentSettings() {
            // Each call returns a new adapter, but all of them share the persistent map, so a
            // value saved through one is seen by the next.
            return new ECLPersistentSettingsInterface() {
                public void saveSetting(String name, String value) {
                    persistent.put(name, value);
                }

                public String retrieveSettingForKey(String key) {
                    // A key that was never saved reads as the empty string.
                    return persistent.getOrDefault(key, "");
                }

                public void clearSettingForKey(String key) {
                    persistent.remove(key);
                }
            };
        }

        public ECLServerType getServerType() {
            return serverType;
        }

        public void accountDidInitialize(ECLAccountInterface account) {
            this.account = account;
        }

        public void accountDidFailToInitialize(ECLAccountInterface account, ECCError error) {
            initError = error;
        }

        public void accountDefaultCurrencyDidChange(ECLAccountInterface account, ECLCurrencyCode newCurrencyCode) {
            currency = newCurrencyCode;
        }

        public void accountInformationRetrievalDidSucceed(ECLAccountInterface account, ECLAccountInformation accountInformation) {
            // Either this callback or the failure below ends start's second wait.
            information = accountInformation;
        }

        public void accountInformationRetrievalDidFail(ECLAccountInterface account, ECCError error) {
            retrievalError = error;
        }
    }
}

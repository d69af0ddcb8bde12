/*
 * Runs a Converge account. It wires device providers, HTTP transports and transaction services to
 * settings supplied by the listener, and fetches account information on a background thread. The
 * constructor registers card reader, printer and check reader providers and builds an account
 * transport. On full initialization it also builds a transaction transport, a processor, and
 * search and receipt handlers, then posts the first retrieval. Credentials are read from the
 * ECLConvergeAccountListener and sanitized on each retrieval. Results come back through this
 * class's own listener methods, which store the result or error and notify the account listener,
 * one pending retrieval listener and one validation listener on the callback queue.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.common.ECLServerType;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLSessionKeyType;
import com.fenterio.commerce.datatype.ECLStringUtil;
import com.fenterio.commerce.datatype.logging.CommerceLogger;

import nornelin.content.Platform;
import nornelin.provider.Settings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Represents a Converge account.
 */
class ConvergeAccount extends Account implements ECLAccountInformationRetrievalListener
{
    /**
     * Keys for the credential values this account accepts; getSupportedCredentialAttributes
     * exposes them through SUPPORTED_CREDENTIAL_ATTRIBUTES.
     */
    protected static final String MERCHANT_ID_KEY = "merchantID";
    protected static final String USER_ID_KEY = "userID";
    protected static final String PIN_KEY = "PIN";
    protected static final String VENDOR_ID_KEY = "vendorID";
    protected static final String VENDOR_APP_NAME_KEY = "vendorAppName";
    protected static final String VENDOR_APP_VERSION_KEY = "vendorAppVersion";
    protected static final String SERVER_TYPE_KEY = "serverType";

    /**
     * Built by an anonymous ArrayList subclass whose instance initializer adds the seven keys in
     * this order; getSupportedCredentialAttributes hands this same list instance to every caller.
     */
    protected static final List<String> SUPPORTED_CREDENTIAL_ATTRIBUTES =
            new ArrayList<String>() {
                {
                    add(MERCHANT_ID_KEY);
                    add(USER_ID_KEY);
                    add(PIN_KEY);
                    add(VENDOR_ID_KEY);
                    add(VENDOR_APP_NAME_KEY);
                    add(VENDOR_APP_VERSION_KEY);
                    add(SERVER_TYPE_KEY);
                }
            };

    private static final Logger  LOGGER = LoggerFactory.getLogger(ConvergeAccount.class);
    private static final CommerceLogger COMMERCE_LOGGER = CommerceLogger.getLogger(LOGGER);

    /**
     * One-shot listener set by performValidation and cleared by takeAccountValidationListener when
     * a retrieval succeeds or fails, so each validation request is answered once.
     */
    protected ECLAccountValidationListener accountValidationListener;
    /**
     * Listener of the retrieval in progress. claimRetrievalListener sets it only when it is empty
     * and takeRetrievalListener clears it, both synchronized, so a retrieval started while one is
     * pending fails with ECLAccountRetrievalInProgress.
     */
    private ECLAccountInformationRetrievalListener pendingRetrievalListener;
    /**
     * Result of the last successful retrieval; null until one succeeds.
     */
    private ECLAccountInformation accountInformation;
    /**
     * Error of the last failed retrieval; a later success sets it back to null.
     */
    private ECCError retrievalError;
    /**
     * accountTransport always exists and carries account information requests;
     * transactionTransport is null when the account was built without full initialization.
     */
    protected final HttpTransport accountTransport;
    protected final HttpTransport transactionTransport;

    public ConvergeAccount(ECLConvergeAccountListener accountListener,
                           ECLDispatcher queue) {
        // Delegates with full initialization, so the transaction services are built and the first
        // retrieval is posted.
        this(accountListener, queue, true);
    }

    public ConvergeAccount(ECLConvergeAccountListener accountListener,
                           ECLDispatcher queue,
                           boolean fullInitialization) {

        super(accountListener, queue);

        // The URL and external flag are worked out from the current server type on each call, so a
        // server type change applies to the next request without rebuilding the transport. No
        // username or password is supplied, and proxy settings come from the account listener.
        ECCTransportServerInfo accountServerInfo = new ECCTransportServerInfo() {
            public URL getUrl() throws MalformedURLException {
                return ServerUrlHelper.getAccountXmlUrl(getServerType2());
            }

            public boolean isExternal() {
                return ServerUrlHelper.isServerExternal2(getServerType2());
            }

            public ECCSensitiveData getPassword() {
                return null;
            }

            public ECCSensitiveData getUsername() {
                return null;
            }

            public ECLProxyInfo getProxyInfo() {
                return getConvergeAccountListener().getProxyInfo();
            }
        };

        // Providers are registered before any transport is built; addCardReaderProviders reads the
        // terminal configuration and persistent settings from the listener.
        addCardReaderProviders();
        addPrinterProviders();
        pushConfigurationToCardReaders();
        accountTransport = new HttpTransport(accountServerInfo, ECLCommerce.commerceFactories.getBase64());

        // A local is used so the final transactionTransport field is assigned exactly once, and is
        // null when fullInitialization is false.
        HttpTransport localTransactionTransport = null;
        if (fullInitialization) {
            ECCTransportServerInfo transactionServerInfo = new ECCTransportServerInfo() {
                public URL getUrl() throws MalformedURLException {
                    return ServerUrlHelper.getProcessXmlUrl(getServerType2());
                }

                public boolean isExternal() {
                    return ServerUrlHelper.isServerExternal2(getServerType2());
                }

                public ECCSensitiveData getPassword() {
                    return null;
                }

                public ECCSensitiveData getUsername() {
                    return null;
                }

                public ECLProxyInfo getProxyInfo() {
                    return getConvergeAccountListener().getProxyInfo();
                }
            };
            localTransactionTransport = new HttpTransport(transactionServerInfo, ECLCommerce.commerceFactories.getBase64());
            // configureProcessors must run after transactionProcessor is assigned, or the
            // processor would not get the production flag.
            TransactionRequestFactory requestFactory = createRequestFactory();
            transactionProcessor = createTransactionProcessor(this, callbackQueue, localTransactionTransport, cardReaders, requestFactory);
            configureProcessors();
            historian = new TransactionSearchHandler(localTransactionTransport, this);
            receiptProcessor = new EmailReceiptProcessor(callbackQueue, this, localTransactionTransport);

            // Notify initialization and start the account information retrieval on the callback queue
            callbackQueue.postRunnable(()->{
                notifyAccountInitialized();
                // Passes this account as the retrieval listener, so the outcome lands in
                // accountInformationRetrievalDidSucceed or accountInformationRetrievalDidFail,
                // which then notify the account listener.
                prvRetrieveAccountInformation(ConvergeAccount.this, false);
            });
        }
        transactionTransport = localTransactionTransport;
    }

    /**
     * Registers each Converge check reader provider from the commerce factories with checkReaders;
     * a null set adds nothing.
     */
    protected void pushConfigurationToCardReaders() {

        Set<DeviceProvider<ECLCheckReaderInterface>> checkReaderProviders = ECLCommerce.commerceFactories.getConvergeCheckReaders();
        if (checkReaderProviders != null) {
            for (final DeviceProvider<ECLCheckReaderInterface> provider : checkReaderProviders)
                checkReaders.addProvider(provider);
        }
    }

    protected void addCardReaderProviders() {
        Set<DeviceProvider<ECLCardReaderInterface>> readerProviders = ECLCommerce.commerceFactories.getCardReaders();
        if (readerProviders != null) {
            // The terminal configuration and persistent settings are read once and shared by every
            // matching provider; providers that support neither host type are skipped.
            ECLTerminalConfiguration terminalConfiguration = getTerminalConfiguration();

            ECLPersistentSettingsInterface persistentSettings = getConvergeAccountListener().getPersistentSettings();

            for (final DeviceProvider<ECLCardReaderInterface> provider : readerProviders) {
                // Providers that declare Converge support, or no particular host (Undefined), are
                // configured and registered.
                if (provider.getSupportedHostAccountType().contains(ECLHostAccountType.Converge)
                        || provider.getSupportedHostAccountType().contains(ECLHostAccountType.Undefined)) {
                    provider.setTerminalConfiguration(terminalConfiguration);
                    provider.setPersistentSettings(persistentSettings);
                    cardReaders.addProvider(provider);
                }
            }
        }
    }

    /**
     * Registers each Converge printer provider with printers; a null set adds nothing.
     */
    protected void addPrinterProviders() {
        Set<DeviceProvider<ECLPrinterInterface>> printerProviders = ECLCommerce.commerceFactories.getConvergePrinters();
        if (printerProviders != null) {
            for (final DeviceProvider<ECLPrinterInterface> provider : printerProviders)
                printers.addProvider(provider);
        }
    }

    /**
     * Both the processor, where the account has one, and the card readers are marked production
     * only when the server type is PROD. propertiesDidChange calls this again, so a server type
     * switch reaches both.
     */
    private void configureProcessors() {
        if (transactionProcessor != null) {
            ((CommerceTransactionProcessor)transactionProcessor).setProduction(isProductionServer());
        }
        cardReaders.setProduction(isProductionServer());
    }

    /**
     * Reads the listener's server type on each call, so the result follows later changes.
     */
    private boolean isProductionServer() {
        return getConvergeAccountListener().getServerType() == ECLServerType.PROD;
    }

    /**
     * Logs before calling the listener; the constructor calls this from the callback queue ahead
     * of the first retrieval.
     */
    protected void notifyAccountInitialized() {
        COMMERCE_LOGGER.info("accountDidInitialize");
        accountListener.accountDidInitialize(ConvergeAccount.this);
    }

    /**
     * Casts the stored accountListener; both constructors accept only an
     * ECLConvergeAccountListener, which they pass to the superclass.
     */
    public ECLConvergeAccountListener getConvergeAccountListener() {
        return (ECLConvergeAccountListener) accountListener;
    }

    public ECLServerType getServerType2() {
        return getConvergeAccountListener().getServerType();
    }

    /**
     * The superclass handler runs first, then the card readers are told the app is in the
     * foreground; appWillResignActive does the same for the background.
     */
    public void appDidBecomeActive() {
        super.appDidBecomeActive();
        cardReaders.applicationMovingToForeground();
    }

    public void appWillResignActive() {
        super.appWillResignActive();
        cardReaders.applicationMovingToBackground();
    }

    /**
     * Reads the field once into a local so the null check and getCurrencyCode use the same object;
     * returns null until a retrieval succeeds.
     */
    ECLCurrencyCode getCurrencyCode() {
        ECLAccountInformation information = accountInformation;
        return (information == null)? null:information.getCurrencyCode();
    }

    @Override
    public List<String> getSupportedCredentialAttributes() {
        return SUPPORTED_CREDENTIAL_ATTRIBUTES;
    }

    @Override
    public void propertiesDidChange(ECLAccountValidationListener listener) {
        // Reapplies the production flag from the current server type, then revalidates, which
        // starts a new retrieval against the server that is now selected.
        COMMERCE_LOGGER.trace("propertiesDidChange");
        configureProcessors();
        performValidation(listener);
    }

    @Override
    public ECLAccountCredential getCredential() {
        return null;
    }

    @Override
    public void setCredential(ECLAccountCredential accountCredential, ECLSetCredentialListener setCredentialListener) {
        setCredentialListener.credentialDidFailToSet(this, new ECLCommerceError(ECLCommerceError.Codes.ECLOperationNotSupported));
    }

    @Override
    public void performValidation(ECLAccountValidationListener listener){
        // Stores the listener to be answered once by the retrieval outcome, and starts the
        // retrieval with this account as its listener so the outcome comes back through this
        // class.
        COMMERCE_LOGGER.trace("prvValidateAccount");
        accountValidationListener = listener;
        prvRetrieveAccountInformation(this, false);
    }

    @Override
    protected void prvRetrieveAccountInformation(final ECLAccountInformationRetrievalListener listener,
                                                 final boolean forceToUpdate) {
        COMMERCE_LOGGER.trace("prvRetrieveAccountInformation");

        // Credentials are read and sanitized on the calling thread; only the checks and the
        // request run on the new thread, so the caller returns at once.
        final MerchantCredentials credentials = createCredentials();

        Thread thread = new Thread(() -> {
            if (credentials != null) {
                // Checks run in this order: a missing merchant ID, user ID or PIN fails with
                // ECLAccountInvalidCredentials; then a missing vendor ID, app name or version
                // fails with ECLAccountInvalidVendorInfo; only after both is the listener claimed.
                // A value that sanitize turned into null counts as missing, so a PIN of "   "
                // fails, and failures before the claim leave no listener pending.
                if (credentials.getMerchantId() == null ||
                        credentials.getUserId() == null ||
                        credentials.getPin() == null) {
                    listener.accountInformationRetrievalDidFail(ConvergeAccount.this, new ECLCommerceError(ECLCommerceError.Codes.ECLAccountInvalidCredentials));
                    return;
                } else if (credentials.getVendorId() == null ||
                        credentials.getVendorAppName() == null ||
                        credentials.getVendorAppVersion() == null) {
                    listener.accountInformationRetrievalDidFail(ConvergeAccount.this, new ECLCommerceError(ECLCommerceError.Codes.ECLAccountInvalidVendorInfo));
                    return;
                } else if (!claimRetrievalListener(listener)) {
                    listener.accountInformationRetrievalDidFail(ConvergeAccount.this, new ECLCommerceError(ECLCommerceError.Codes.ECLAccountRetrievalInProgress));
                    return;

                } else {
                    AccountInformationRequest request = new AccountInformationRequest(getTerminalConfiguration(), credentials);
                    AccountInformationRetriever retrieval = new AccountInformationRetriever(request, ConvergeAccount.this);
                    // The response goes to this account rather than to listener, so the stored
                    // result, the pending listener and the validation listener are all updated in
                    // one place.
                    retrieval.sendRequest(ConvergeAccount.this, accountTransport);
                }
            } else {
                listener.accountInformationRetrievalDidFail(ConvergeAccount.this, new ECLCommerceError(ECLCommerceError.Codes.ECLAccountInvalidCredentials));
            }
        });

        thread.start();
    }

    /**
     * Returns null for a null field or for data that ECLStringUtil.isNullOrEmpty reports as empty,
     * so blank input counts as missing. Otherwise it trims the data and, if asked, upper-cases it;
     * it returns the same instance when nothing changed and a new one otherwise. For example, "
     * m123 " gives a new "m123", "abc" with shouldUpper gives a new "ABC", and "ABC" returns the
     * same object.
     */
    protected ECCSensitiveData sanitize(ECCSensitiveData theField, boolean shouldUpper) {

        if (theField == null) {
            return null;
        }

        String oldValue = theField.getData();
        if (ECLStringUtil.isNullOrEmpty(oldValue, true)) {
            return null;
        }

        // trim the data
        String sanitizedString = oldValue.trim();

        // if required - convert it to upper case
        if (shouldUpper) {
            sanitizedString = sanitizedString.toUpperCase();
        }

        if (sanitizedString.equals(oldValue)) {
            return theField;
        }

        // changed data: create new instance
        return new ECCSensitiveData(sanitizedString);
    }

    /**
     * Reads every value from the listener on each call, so edited settings apply to the next
     * retrieval. Merchant ID, user ID and PIN keep their case, while the three vendor fields are
     * upper-cased. The platform and platform version come from the application context's content
     * resolver, and the mobile ID comes from DeviceIdentifier.
     */
    protected MerchantCredentials createCredentials() {
        ECLConvergeAccountListener convergeAccountListener = getConvergeAccountListener();
        ECCSensitiveData merchantId = sanitize(convergeAccountListener.getMerchantId(this), false);
        ECCSensitiveData userId = sanitize(convergeAccountListener.getUserId(this), false);
        ECCSensitiveData pin = sanitize(convergeAccountListener.getPin(this), false);
        ECCSensitiveData vendorId = sanitize(convergeAccountListener.getVendorId(this), true);
        ECCSensitiveData vendorAppName = sanitize(convergeAccountListener.getVendorAppName(this), true);
        ECCSensitiveData vendorAppVersion = sanitize(convergeAccountListener.getVendorAppVersion(this), true);

        MerchantCredentials credentials = new MerchantCredentials(merchantId, userId, pin, vendorId, vendorAppName, vendorAppVersion);

        Platform platform = Settings.Secure.getPlatform(convergeAccountListener.getApplicationContext().getContentResolver());
        credentials.setPlatform(platform);

        String platformVersion = Settings.Secure.getPlatformVersion(convergeAccountListener.getApplicationContext().getContentResolver());
        credentials.setPlatformVersion(platformVersion);

        credentials.setMobileId(DeviceIdentifier.getDeviceId(convergeAccountListener.getApplicationContext()));

        return credentials;
    }

    @Override
    public void accountInformationRetrievalDidSucceed(ECLAccountInterface account, ECLAccountInformation accountInformation) {

        // The result is stored and any earlier error is cleared before listeners are notified.
        // Listener notifications are always posted; the default currency change is reported
        // only when the currency code is non-null.
        retrievalError = null;
        this.accountInformation = accountInformation;

        try {
            callbackQueue.postRunnable(() -> {
                if (this.accountInformation.getCurrencyCode() != null) {
                    listener().accountDefaultCurrencyDidChange(this, this.accountInformation.getCurrencyCode());
                }

                // Inside the posted runnable the order is: default currency, then the account
                // listener through a dispatcher (only if it implements
                // ECLAccountInformationRetrievalListener), then the pending listener, then the
                // validation listener.
                ECLAccountInformationRetrievalListener accountListenerAsAccountRetrievalListener = null;
                if (accountListener instanceof ECLAccountInformationRetrievalListener) {
                    accountListenerAsAccountRetrievalListener = (ECLAccountInformationRetrievalListener)accountListener;
                    AccountInformationRetrievalListenerDispatcher dispatcher = new AccountInformationRetrievalListenerDispatcher(accountListenerAsAccountRetrievalListener, callbackQueue);
                    dispatcher.accountInformationRetrievalDidSucceed(this, this.accountInformation);
                }

                if (pendingRetrievalListener != null) {
                    // Make sure to avoid invoking the same listener twice.
                    if (!isSameRetrievalListener(accountListenerAsAccountRetrievalListener) && !isSameRetrievalListener(this)) {
                        // The pending listener is skipped if it is the account listener, or a
                        // dispatcher wrapping it, since that was already notified above. It is
                        // also skipped if it is this account, which would otherwise re-enter this
                        // method. Retrievals started by the constructor or performValidation pass
                        // this, so their pending listener is only cleared.
                        takeRetrievalListener().accountInformationRetrievalDidSucceed(this, this.accountInformation);
                    } else {
                        // We're taking it but we don't really want to invoke it here.
                        takeRetrievalListener();
                    }
                }

                if (accountValidationListener != null) {
                    // The validation listener is taken before it is called, so it is answered at
                    // most once per performValidation.
                    takeAccountValidationListener().accountDidValidate(this);
                }
            });
        } catch (IllegalArgumentException e) {
            accountInformation.setCurrencyCode(null);
        }

        // Logged on the retrieving thread, whether or not a currency code was returned. The
        // processor reads the service fee preference from the terminal configuration each time.
        if (transactionProcessor instanceof CommerceTransactionProcessor) {
            if (((CommerceTransactionProcessor) transactionProcessor).isServiceFeeEnabled()) {
                COMMERCE_LOGGER.info("service fee enabled by the retrieved account information");
            }
        }
    }

    @Override
    public void accountInformationRetrievalDidFail(ECLAccountInterface account, ECCError error) {
        // The error is recorded at once on the calling thread; accountInformation is left as it
        // was, so getAccountInformation still returns the last success.
        retrievalError = error;

        callbackQueue.postRunnable(() -> {
            ECLAccountInformationRetrievalListener accountListenerAsAccountRetrievalListener = null;
            if (accountListener instanceof ECLAccountInformationRetrievalListener) {
                accountListenerAsAccountRetrievalListener = (ECLAccountInformationRetrievalListener)accountListener;
                AccountInformationRetrievalListenerDispatcher dispatcher = new AccountInformationRetrievalListenerDispatcher(accountListenerAsAccountRetrievalListener, callbackQueue);
                dispatcher.accountInformationRetrievalDidFail(account, error);
            }

            if (pendingRetrievalListener != null) {
                // Make sure to avoid invoking the same listener twice.
                if (!isSameRetrievalListener(accountListenerAsAccountRetrievalListener) && !isSameRetrievalListener(this)) {
                    takeRetrievalListener().accountInformationRetrievalDidFail(account, error);
                } else {
                    // We're taking it but we don't really want to invoke it here.
                    takeRetrievalListener();
                }
            }

            if (accountValidationListener != null) {
                // Uses the same one-shot handoff as on success; when no validation listener is
                // waiting, the error is only logged.
                takeAccountValidationListener().accountDidFailToValidate(account, error);
            } else {
                COMMERCE_LOGGER.error("Account validation error: {}", error);
            }
        });

    }

    /**
     * Returns the listener and clears the field so a later outcome cannot answer the same
     * validation request again.
     */
    private ECLAccountValidationListener takeAccountValidationListener() {
        ECLAccountValidationListener ref = accountValidationListener;
        accountValidationListener = null;
        return ref;
    }

    /**
     * Succeeds only when no listener is pending; it shares the monitor with takeRetrievalListener,
     * so two retrieval threads cannot both claim.
     */
    private synchronized boolean claimRetrievalListener(ECLAccountInformationRetrievalListener listener) {
        if (pendingRetrievalListener != null) {
            return false;
        }
        pendingRetrievalListener = listener;
        return true;
    }

    private synchronized ECLAccountInformationRetrievalListener takeRetrievalListener() {
        ECLAccountInformationRetrievalListener ref = pendingRetrievalListener;
        pendingRetrievalListener = null;
        return ref;
    }

    @Override
    public ECLAccountInformation getAccountInformation() {
        return accountInformation;
    }

    public ECCError getRetrievalError() {
        return retrievalError;
    }

    @Override
    public void updateKeys(ECLCardReaderInterface cardReader) {
        // Sends an empty outcome request over the transaction transport, with KeyUpdateRelay
        // holding updateKeysListener and the reader for the response. ECLTransactionRequestBad is
        // reported when there is no transport (no full initialization) or sendRequest returns
        // false; with no updateKeysListener nothing is reported.
        TransactionRequestFactory requestFactory = new TransactionRequestFactory(this);
        ConvergeBaseRequest request = requestFactory.createEmptyOutcomeRequest();
        KeyUpdateRelay relay = new KeyUpdateRelay(updateKeysListener, cardReader);

        if (transactionTransport == null || !transactionTransport.sendRequest(request, relay)) {
            if (updateKeysListener != null) {
                ECLCommerceError error = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionRequestBad);
                updateKeysListener.updateKeysFailed(error);
            }
        }
    }

    @Override
    public void retrieveAccountSessionKeys(EnumSet<ECLSessionKeyType> sessionKeyTypes, ECLAccountRetrieveSessionKeysListener listener) {
        // Builds the credentials afresh and sends over the transaction transport; the listener is
        // handed to the retriever directly rather than routed through this account.
        AccountSessionKeysRequest request = new AccountSessionKeysRequest(getTerminalConfiguration(), createCredentials());
        AccountSessionKeysRetriever retrieval = new AccountSessionKeysRetriever(request, listener);
        retrieval.sendRequest(ConvergeAccount.this, transactionTransport);
    }

    /**
     * Overridable factory; the constructor calls this and createTransactionProcessor during full
     * initialization, so overrides run before a subclass's own constructor body.
     */
    protected TransactionRequestFactory createRequestFactory() {
        return new TransactionRequestFactory(this);
    }

    protected CommerceTransactionProcessor createTransactionProcessor(Account accountParam,
                                                                ECLDispatcher queueParam,
                                                                HttpTransport transportParam,
                                                                Devices<ECLCardReaderInterface> cardReaders,
                                                                TransactionRequestFactory requestFactoryParam) {
        return new CommerceTransactionProcessor(accountParam, queueParam, transportParam, cardReaders, requestFactoryParam);
    }

    @Override
    protected ECLHostAccountType getAccountType() {
        return ECLHostAccountType.Converge;
    }

    protected boolean isLevel3Supported() {
        // Returns false when there is no terminal configuration.
        ECLTerminalConfiguration terminalConfiguration = getTerminalConfiguration();
        if (terminalConfiguration != null) {
            return terminalConfiguration.isLevel3Support();
        }
        return false;
    }

    private boolean isSameRetrievalListener(ECLAccountInformationRetrievalListener compareListener) {
        // Returns true when compareListener is the pending listener itself, or when the pending
        // listener is a dispatcher that hasSameListener reports as wrapping it; a null
        // compareListener gives false. The field is read once, so both checks see the same value.
        boolean result = false;

        if (compareListener != null) {
            ECLAccountInformationRetrievalListener pending = pendingRetrievalListener;
            if (compareListener == pending) {
                result = true;
            } else if (pending instanceof AccountInformationRetrievalListenerDispatcher) {
                result = ((AccountInformationRetrievalListenerDispatcher)pending).hasSameListener(compareListener);
            }
        }

        return result;
    }
}

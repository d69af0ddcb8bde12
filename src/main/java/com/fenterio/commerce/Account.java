/*
 * Defines the shared base for account implementations: it owns the card reader, printer and check
 * reader collections, wraps caller listeners so their callbacks run on the account's callback
 * queue, and keeps terminal configuration. Two configuration objects are held: the one last
 * received from the server and one that records local overrides. Each override is written to the
 * override object and, when a server configuration exists, also to it and then pushed to every
 * card reader provider. When a new server configuration arrives, the recorded overrides are copied
 * onto it before it replaces the old one. Subclasses supply validation, information retrieval and
 * the host account type.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLConnectionCriteria;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLDeviceType;
import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLLanguageUtils;
import com.fenterio.commerce.datatype.ECLSignatureOption;
import com.fenterio.commerce.datatype.ECLTerminalCardholderInputMode;
import com.fenterio.commerce.datatype.ECLTerminalDeviceConfiguration;
import com.fenterio.commerce.datatype.debit.ECLDebitNetworkPreferences;
import com.fenterio.commerce.datatype.logging.CommerceLogger;

import nornelin.content.Context;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Account implements ECLAccountInterface {

    private static final Logger logger = LoggerFactory.getLogger(Account.class);
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);

    /**
     * Receives account-level events; returned unchanged by both listener() and getListener().
     */
    protected ECLAccountListener accountListener;
    /**
     * Queue on which every listener callback created by this class is posted, so callers get
     * results there rather than on the calling thread.
     */
    protected ECLDispatcher callbackQueue;

    /**
     * Each collection is given both the callback queue and the factory's dispatcher when the
     * constructor creates devices.
     */
    protected Devices<ECLCardReaderInterface> cardReaders;
    protected Devices<ECLPrinterInterface> printers;
    protected Devices<ECLCheckReaderInterface> checkReaders;

    protected ECLTransactionProcessorInterface transactionProcessor;
    protected ECLReceiptProcessorInterface receiptProcessor;
    protected ECLHistorianInterface historian;
    
    /**
     * Stored trimmed by setTransactionLaneNumber; may be null.
     */
    protected String laneNumber;

    // Values that were retrieved from the server
    protected ECLTerminalConfiguration terminalConfiguration;
    // Values overridden through this account's override and set methods
    protected ECLTerminalConfiguration overriddenTerminalConfiguration;

    protected ECLUpdateKeysListener updateKeysListener;

    /**
     * Guards pendingSearchCount and the merged result list while several device searches finish.
     */
    private final Object searchLock = new Object();
    // Number of device searches that have not reported completion yet
    private int pendingSearchCount;

    protected Account(ECLAccountListener accountListenerParam, ECLDispatcher callbackQueue) {
        this(accountListenerParam, callbackQueue, true);
    }

    /**
     * With creatingDevices false the three device collections stay null, yet findDevices, both
     * card reader listener setters and every configuration push dereference them, so a subclass
     * passing false must assign them itself.
     */
    protected Account(ECLAccountListener accountListenerParam, ECLDispatcher callbackQueue, boolean creatingDevices) {
        this.callbackQueue = callbackQueue;
        this.accountListener = accountListenerParam;
        if (creatingDevices) {
            this.cardReaders = new Devices<>(callbackQueue, ECLCommerce.commerceFactories.getDispatcher());
            this.printers = new Devices<>(callbackQueue, ECLCommerce.commerceFactories.getDispatcher());
            this.checkReaders = new Devices<>(callbackQueue, ECLCommerce.commerceFactories.getDispatcher());
        }
    }

    /**
     * Empty lifecycle hooks; subclasses override them to react to the app moving between
     * foreground and background.
     */
    @Override
    public void appDidBecomeActive() {
    }

    @Override
    public void appWillResignActive() {
    }

    public ECLAccountListener listener() {
        return accountListener;
    }

    @Override
    public ECLAccountListener getListener() {
        return accountListener;
    }

    @Override
    public void validateAccount(ECLAccountValidationListener listener) {
        // Wrapping makes the subclass's success or failure report reach the caller on
        // callbackQueue.
        ECLAccountValidationListener listenerDispatcher = new AccountValidationListenerDispatcher(listener, callbackQueue);
        performValidation(listenerDispatcher);
    }

    @Override
    public void retrieveAccountInformation(ECLAccountInformationRetrievalListener listener) {
        ECLAccountInformationRetrievalListener listenerDispatcher = new AccountInformationRetrievalListenerDispatcher(listener, callbackQueue);
        // The false flag asks the subclass for information without an update;
        // retrieveAccountInformationWithUpdate below passes true.
        prvRetrieveAccountInformation(listenerDispatcher, false);
    }
    
    @Override
    public void retrieveAccountInformationWithUpdate(ECLAccountInformationRetrievalListener listener) {
        ECLAccountInformationRetrievalListener listenerDispatcher = new AccountInformationRetrievalListenerDispatcher(listener, callbackQueue);        
        prvRetrieveAccountInformation(listenerDispatcher, true);
    }    


    @Override
    public ECLEnvironmentInfo getEnvironmentInfo() {
        // The subclass's account type selects which environment description the factory returns.
        return ECLEnvironmentInfo.getInstance(ECLCommerce.commerceFactories, getAccountType());
    }

    ECLDispatcher getCallbackQueue() {
        return callbackQueue;
    }

    @Override
    public ECLTransactionProcessorInterface getTransactionProcessor() {
        return transactionProcessor;
    }

    @Override
    public ECLReceiptProcessorInterface getReceiptProcessor() {
        return receiptProcessor;
    }

    @Override
    public ECLHistorianInterface getHistorian() {
        return historian;
    }

    @Override
    public ECLDevicesInterface<ECLCardReaderInterface> getCardReaders() {
        return this.cardReaders;
    }

    @Override
    public ECLDevicesInterface<ECLPrinterInterface> getPrinters() {
        return this.printers;
    }

    @Override
    public ECLDevicesInterface<ECLCheckReaderInterface> getCheckReaders() {
        return this.checkReaders;
    }

    @Override
    public void setUpdateKeysListener(ECLUpdateKeysListener listener) {
        this.updateKeysListener = listener;
    }

    /**
     * Returns an error without searching if any enabled device type is already searching;
     * otherwise it starts one search per enabled type and returns null, delivering results later
     * through the listener.
     */
    @Override
    public ECCError findDevices(final ECLFindDevicesListener listener, final boolean forceToDisconnect, final int timeoutInSeconds) {
        ECLConnectionCriteria criteria = ECLConnectionConfiguration.getInstance().getConnectionCriteria();
        EnumSet<ECLDeviceType> enabledDeviceTypes = criteria.getEnabledDeviceTypes();

        if ((enabledDeviceTypes.contains(ECLDeviceType.CARD_READER) && cardReaders.isSearching()) ||
                (enabledDeviceTypes.contains(ECLDeviceType.PRINTER) && printers.isSearching()) ||
                (enabledDeviceTypes.contains(ECLDeviceType.CHECK_READER) && checkReaders.isSearching())) {
            commerceLogger.info("findDevices: search in progress. ending");
            return new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderSearchInProgress);
        }

        // Progress callbacks pass straight through, but completion is held back until every
        // started search has reported, so the caller sees one devicesSearchDone with all results
        // merged.
        final ECLFindDevicesListener proxyListener = new ECLFindDevicesListener() {
            private final List<ECLFindDevicesSearchResult> searchResults = new ArrayList<>();

            @Override
            public Context getApplicationContext() {
                return listener.getApplicationContext();
            }

            @Override
            public void uponSearchingDevices(EnumSet<ECLConnectionType> connectionTypes) {
                listener.uponSearchingDevices(connectionTypes);
            }

            @Override
            public void devicesSearchFound(String name, ECLConnectionType connection) {
                listener.devicesSearchFound(name, connection);
            }

            @Override
            public void devicesSearchDone(List<ECLFindDevicesSearchResult> deviceSearchResults) {
                synchronized (searchLock) {
                    searchResults.addAll(deviceSearchResults);
                    // Example: card reader and printer enabled gives a count of 2; the first
                    // completion adds its results and leaves 1, the second adds its results,
                    // reaches 0 and hands the combined list to the caller.
                    if (--pendingSearchCount == 0) {
                        listener.devicesSearchDone(searchResults);
                    }
                }
            }
        };

        // Set before any search starts, so a search that completes at once cannot bring the count
        // to zero early.
        pendingSearchCount = enabledDeviceTypes.size();
        if (enabledDeviceTypes.contains(ECLDeviceType.CARD_READER)) {
            cardReaders.findDevices(proxyListener, forceToDisconnect, timeoutInSeconds);
        }
        if (enabledDeviceTypes.contains(ECLDeviceType.PRINTER)) {
            printers.findDevices(proxyListener, forceToDisconnect, timeoutInSeconds);
        }
        if (enabledDeviceTypes.contains(ECLDeviceType.CHECK_READER)) {
            checkReaders.findDevices(proxyListener, forceToDisconnect, timeoutInSeconds);
        }
        return null;
    }

    @Override
    public ECLLanguageInformation getLanguageInformation(boolean withFallbackToSupportedLanguage) {
        ECLLanguageInformation retLanguage = null;
        if (terminalConfiguration != null) {
            retLanguage = terminalConfiguration.getLanguage();
        } else if (overriddenTerminalConfiguration != null) {
            retLanguage = overriddenTerminalConfiguration.getLanguage();
        }
        if (withFallbackToSupportedLanguage) {
            retLanguage = ECLLanguageUtils.getFallbackLanguage(retLanguage);
        } else {
            if (retLanguage == null) {
                retLanguage = new ECLLanguageInformation(ECLLanguageCode.UNSET, ECLCountryCode.UNSET);
            }
        }
        return retLanguage;
    }

    @Override
    public ECLTerminalConfiguration getTerminalConfiguration() {
        return this.terminalConfiguration;
    }

    @Override
    public void setTerminalDeviceConfiguration(ECLTerminalDeviceConfiguration terminalDeviceConfiguration) {
        if (this.overriddenTerminalConfiguration == null) {
            this.overriddenTerminalConfiguration = new ECLTerminalConfiguration();
        }
        this.overriddenTerminalConfiguration.setTerminalDeviceConfiguration(terminalDeviceConfiguration);
        if (this.terminalConfiguration != null) {
            this.terminalConfiguration.setTerminalDeviceConfiguration(terminalDeviceConfiguration);
        }
    }

    @Override
    public void setTerminalCardholderInputMode(ECLTerminalCardholderInputMode terminalCardholderInputMode) {
        if (this.overriddenTerminalConfiguration == null) {
            this.overriddenTerminalConfiguration = new ECLTerminalConfiguration();
        }
        this.overriddenTerminalConfiguration.setTerminalCardholderInputMode(terminalCardholderInputMode);
        // With no server configuration yet there is nothing to push; the value waits in the
        // override object.
        if (this.terminalConfiguration != null) {
            this.terminalConfiguration.setTerminalCardholderInputMode(terminalCardholderInputMode);
            pushConfigurationToCardReaders();
        }
    }

    @Override
    public ECLLanguageInformation overrideDefaultTerminalLanguage(ECLLanguageInformation language) {
        // The requested language is first mapped to an allowed one; that mapped value, not the
        // argument, is stored and returned.
        ECLLanguageInformation allowedLanguage = ECLLanguageUtils.getFallbackLanguage(language);
        if (this.overriddenTerminalConfiguration == null) {
            this.overriddenTerminalConfiguration = new ECLTerminalConfiguration();
        }
        this.overriddenTerminalConfiguration.overrideDefaultLanguage(allowedLanguage);
        if (this.terminalConfiguration != null) {
            this.terminalConfiguration.overrideDefaultLanguage(allowedLanguage);
            pushConfigurationToCardReaders();
        }
        return allowedLanguage;
    }

    @Override
    public void overrideDebitNetworkPreferences(ECLDebitNetworkPreferences preferences) {
        if (this.overriddenTerminalConfiguration == null) {
            this.overriddenTerminalConfiguration = new ECLTerminalConfiguration();
        }
        this.overriddenTerminalConfiguration.overrideDebitNetworkPreferences(preferences);
        if (this.terminalConfiguration != null) {
            this.terminalConfiguration.overrideDebitNetworkPreferences(preferences);
            pushConfigurationToCardReaders();
        }
    }

    @Override
    public void overrideSignatureOption(ECLSignatureOption option) {
        if (this.overriddenTerminalConfiguration == null) {
            this.overriddenTerminalConfiguration = new ECLTerminalConfiguration();
        }
        this.overriddenTerminalConfiguration.overrideSignatureOption(option);
        if (this.terminalConfiguration != null) {
            this.terminalConfiguration.overrideSignatureOption(option);
            pushConfigurationToCardReaders();
        }
    }

    @Override
    public void setCardReaderDailyRebootNotificationListener(ECLCardReaderDailyRebootNotificationListener listener) {
        // Reaches only providers already registered with the card reader collection; a null
        // provider set is skipped.
        Set<DeviceProvider<ECLCardReaderInterface>> providers = cardReaders.getProviders();
        if (providers != null) {
            for (DeviceProvider<ECLCardReaderInterface> provider : providers) {
                provider.setCardReaderDailyRebootNotificationListener(listener);
            }
        }
    }

    @Override
    public void setCardReaderSerialNumberListener(ECLCardReaderSerialNumberListener listener) {
        cardReaders.setCardReaderSerialNumberListener(listener);
    }

    /**
     * Package-private so only classes in this package implement it; receives a listener already
     * wrapped for the callback queue.
     */
    abstract void performValidation(ECLAccountValidationListener listener);

    protected abstract ECLHostAccountType getAccountType();

    @Override
    public abstract void propertiesDidChange(ECLAccountValidationListener listener);

    /**
     * Receives a listener already wrapped for the callback queue; withUpdate distinguishes the
     * plain and the update variants of retrieval.
     */
    protected abstract void prvRetrieveAccountInformation(ECLAccountInformationRetrievalListener listener, boolean withUpdate);

    @Override
    public void setTransactionLaneNumber(String laneNumber) {
        // Surrounding whitespace is removed, so " 12 " is stored as "12"; null stays null.
        this.laneNumber = laneNumber != null ? laneNumber.trim() : null;
    }

    @Override
    public String getTransactionLaneNumber() {
        return laneNumber;
    }

    /**
     * A null argument leaves the current configuration untouched; otherwise overrides are copied
     * from the current server configuration, or from the override object if none has arrived,
     * before the new one replaces it.
     */
    public void setTerminalConfigurationFromServer(ECLTerminalConfiguration terminalConfig) {
        if (terminalConfig == null) {
            return;
        }
        ECLTerminalConfiguration configToUse = this.terminalConfiguration;
        if (configToUse == null) {
            configToUse = this.overriddenTerminalConfiguration;
        }
        if (configToUse != null) {
            // Example: overrideSignatureOption called before any server data is kept only in the
            // override object, and is carried onto the first server configuration here.
            terminalConfig.overrideDefaultLanguage(configToUse.getOverriddenLanguage());
            terminalConfig.overrideDebitNetworkPreferences(configToUse.getOverriddenDebitNetworkPreferences());
            terminalConfig.overrideSignatureOption(configToUse.getOverriddenSignatureOption());
            terminalConfig.setTerminalDeviceConfiguration(configToUse.getTerminalDeviceConfiguration());
            terminalConfig.setTerminalCardholderInputMode(configToUse.getTerminalCardholderInputMode());
        }
        this.terminalConfiguration = terminalConfig;
        // Card readers always receive the merged configuration, never the raw server values.
        pushConfigurationToCardReaders();
    }

    /**
     * Default answer; subclasses may override it.
     */
    @Override
    public boolean isSearchTransactionSupported() {
        return true;
    }

    /**
     * Hands the current server configuration, which may be null, to every registered card reader
     * provider.
     */
    private void pushConfigurationToCardReaders() {
        Set<DeviceProvider<ECLCardReaderInterface>> providers = this.cardReaders.getProviders();
        if (providers != null) {
            for (DeviceProvider<ECLCardReaderInterface> provider : providers) {
                provider.setTerminalConfiguration(this.terminalConfiguration);
            }
        }
    }

    @Override
    public void uploadLog(ECLGeneralOperationListener listener) {
        // Default for accounts without log upload: reports failure with ECLOperationNotSupported,
        // posted to the queue rather than called inline.
        callbackQueue.postRunnable(() -> {
            listener.completed(false, ECLTransactionProgress.LOG_UPLOAD_COMPLETED, new ECLCommerceError(ECLCommerceError.Codes.ECLOperationNotSupported));
        });
    }

    @Override
    public void queryTIDs(String mid, ECLTidQueryListener listener) {
        // Default reports failure for the given mid with no TIDs, posted to the callback queue.
        callbackQueue.postRunnable(() -> {
            listener.completed(false, mid, null, new ECLCommerceError(ECLCommerceError.Codes.ECLOperationNotSupported));
        });
    }

    @Override
    public void updatePin(ECCSensitiveData pin, ECLGeneralOperationListener listener) {
        // Default reports failure and leaves the pin unused, posted to the callback queue.
        callbackQueue.postRunnable(() -> {
            listener.completed(false, ECLTransactionProgress.PIN_UPDATE_COMPLETED, new ECLCommerceError(ECLCommerceError.Codes.ECLOperationNotSupported));
        });
    }
}

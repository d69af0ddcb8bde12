/*
 * Declares the operations on one merchant account. Methods that do work return void and report the
 * result to a listener-typed parameter that names the account and carries either the data or an
 * ECCError. The getters hand out the account's transaction processor, receipt processor, historian
 * and device collections for card readers, printers and check readers. Terminal language, debit
 * network preferences, signature option, lane number and cardholder input mode are set on the
 * account itself.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLSessionKeyType;
import com.fenterio.commerce.datatype.ECLSignatureOption;
import com.fenterio.commerce.datatype.ECLTerminalCardholderInputMode;
import com.fenterio.commerce.datatype.ECLTerminalDeviceConfiguration;
import com.fenterio.commerce.datatype.debit.ECLDebitNetworkPreferences;

import java.util.EnumSet;
import java.util.List;

/**
 * A merchant account: its credentials and information, its transaction processor, receipt
 * processor and historian, its devices, and the terminal settings it overrides.
 */
public interface ECLAccountInterface {

    ECLAccountListener getListener();

    void appDidBecomeActive();

    void appWillResignActive();

    /**
     * The result comes back through accountDidValidate or accountDidFailToValidate on the listener
     * passed in, not as a return value.
     */
    void validateAccount(ECLAccountValidationListener listener);

    /**
     * Takes the same listener type as validateAccount, so a property change is reported as a
     * validation result.
     */
    void propertiesDidChange(ECLAccountValidationListener listener);

    List<String> getSupportedCredentialAttributes();

    ECLAccountCredential getCredential();

    /**
     * The outcome reaches setCredentialListener; the method itself returns nothing.
     */
    void setCredential(ECLAccountCredential accountCredential, ECLSetCredentialListener setCredentialListener);

    /**
     * Both retrieval methods report through ECLAccountInformationRetrievalListener, which receives
     * the account along with either the information or an ECCError.
     */
    void retrieveAccountInformation(ECLAccountInformationRetrievalListener listener);

    void retrieveAccountInformationWithUpdate(ECLAccountInformationRetrievalListener listener);

    ECLAccountInformation getAccountInformation();

    ECLEnvironmentInfo getEnvironmentInfo();

    ECLTransactionProcessorInterface getTransactionProcessor();

    ECLReceiptProcessorInterface getReceiptProcessor();

    ECLHistorianInterface getHistorian();

    ECLDevicesInterface<ECLCardReaderInterface> getCardReaders();

    ECLDevicesInterface<ECLPrinterInterface> getPrinters();

    ECLDevicesInterface<ECLCheckReaderInterface> getCheckReaders();

    /**
     * Unlike most operations here, it returns an ECCError as well as taking a listener; the
     * timeout is given in seconds.
     */
    ECCError findDevices(ECLFindDevicesListener listener, boolean forceToDisconnect, int timeoutInSeconds);

    void setUpdateKeysListener(ECLUpdateKeysListener listener);

    /**
     * Takes no listener of its own; a listener can be set with setUpdateKeysListener.
     */
    void updateKeys(ECLCardReaderInterface cardReader);

    /**
     * The result is a list of ECLSessionKey, the same element type that
     * ECLCardReaderInterface.loadSessionKeys accepts.
     */
    void retrieveAccountSessionKeys(EnumSet<ECLSessionKeyType> sessionKeyTypes, ECLAccountRetrieveSessionKeysListener listener);

    void setCardReaderDailyRebootNotificationListener(ECLCardReaderDailyRebootNotificationListener listener);

    void setCardReaderSerialNumberListener(ECLCardReaderSerialNumberListener listener);

    ECLLanguageInformation getLanguageInformation(boolean withFallbackToSupportedLanguage);

    ECLTerminalConfiguration getTerminalConfiguration();

    void setTerminalDeviceConfiguration(ECLTerminalDeviceConfiguration terminalDeviceConfiguration);

    void setTerminalCardholderInputMode(ECLTerminalCardholderInputMode terminalCardholderInputMode);

    /**
     * Returns an ECLLanguageInformation as well as taking one.
     */
    ECLLanguageInformation overrideDefaultTerminalLanguage(ECLLanguageInformation language);

    void overrideDebitNetworkPreferences(ECLDebitNetworkPreferences preferences);

    void overrideSignatureOption(ECLSignatureOption option);

    String getTransactionLaneNumber();

    void setTransactionLaneNumber(String laneNumber);

    boolean isSearchTransactionSupported();

    void uploadLog(ECLGeneralOperationListener listener);

    /**
     * The query for mid reports its result to the ECLTidQueryListener.
     */
    void queryTIDs(String mid, ECLTidQueryListener listener);

    /**
     * The PIN is passed as ECCSensitiveData, not as a String. This method and uploadLog both
     * report to ECLGeneralOperationListener.
     */
    void updatePin(ECCSensitiveData pin, ECLGeneralOperationListener listener);
}

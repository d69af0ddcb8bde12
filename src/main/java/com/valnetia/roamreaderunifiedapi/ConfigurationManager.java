/*
 * This interface lists reader setup, query and maintenance commands. Every method returns void,
 * and all but cancelFirmwareUpdate take a DeviceResponseHandler as their last parameter, so
 * results come back only through that handler. Many options are boxed types (Boolean, Integer,
 * Byte), so a caller can pass null; what null means is left to the implementing manager.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.EstateManagerCommand;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareChecksumType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reader commands that set up, query and maintain the reader.
 */
public interface ConfigurationManager {
    /**
     * The merchant is named by a unique identifier string, the same kind that
     * enableVasModeForMerchant takes. The URL and category filter are passed as plain strings.
     */
    void addVasMerchant(VasMode mode, String merchantUniqueIdentifier, String merchantUrl, String categoryFilter, DeviceResponseHandler deviceResponseHandler);

    /**
     * This is the only command here without a handler, so the caller gets no outcome for it
     * through this interface.
     */
    void cancelFirmwareUpdate();

    /**
     * Despite the parameter name, this is an ordinary DeviceResponseHandler like the others.
     */
    void changeSystemLanguage(LanguageCode languageCode, DeviceResponseHandler defaultTransactionResponseHandler);

    void clearAIDSList(DeviceResponseHandler deviceResponseHandler);

    void clearPublicKeys(DeviceResponseHandler deviceResponseHandler);

    void clearVasMerchants(DeviceResponseHandler deviceResponseHandler);

    /**
     * Takes one boxed Boolean per event whose beep is being configured.
     */
    void configureBeep(Boolean disableReadMagneticCard, Boolean disableRemoveCard, Boolean disableEMVStartTransaction, DeviceResponseHandler deviceResponseHandler);

    /**
     * This is the widest of the four overloads. It adds disableDiscoverIssuerScript after the
     * timing Integer that the overload below ends with.
     */
    void configureContactlessTransactionOptions(Boolean isCvmRequired, Boolean isAMEX, Boolean isQVSDCCryptogram17, Boolean isQVSDCOnlineCryptogram, Boolean isOnlyQVSDC, Boolean isContactlessMagStripeDisabled, Boolean isContactlessMagChipDisabled, Boolean isContactlessQVSDCDisabled, Boolean isContactlessMSDDisabled, Boolean isContactlessDPASEMVEnabled, Boolean isContactlessDPASMSREnabled, Integer contactLessMinTransactionOutcomesTime, Boolean disableDiscoverIssuerScript, DeviceResponseHandler deviceResponseHandler);

    /**
     * Eleven Booleans (the nine shared ones plus the two DPAS flags) and the minimum outcomes
     * time, without the issuer-script flag.
     */
    void configureContactlessTransactionOptions(Boolean isCvmRequired, Boolean isAMEX, Boolean isQVSDCCryptogram17, Boolean isQVSDCOnlineCryptogram, Boolean isOnlyQVSDC, Boolean isContactlessMagStripeDisabled, Boolean isContactlessMagChipDisabled, Boolean isContactlessQVSDCDisabled, Boolean isContactlessMSDDisabled, Boolean isContactlessDPASEMVEnabled, Boolean isContactlessDPASMSREnabled, Integer contactLessMinTransactionOutcomesTime, DeviceResponseHandler deviceResponseHandler);

    /**
     * The narrowest overload: only the nine shared Booleans. All four overloads keep these nine in
     * the same order, so switching overloads only adds or drops trailing arguments before the
     * handler.
     */
    void configureContactlessTransactionOptions(Boolean isCvmRequired, Boolean isAMEX, Boolean isQVSDCCryptogram17, Boolean isQVSDCOnlineCryptogram, Boolean isOnlyQVSDC, Boolean isContactlessMagStripeDisabled, Boolean isContactlessMagChipDisabled, Boolean isContactlessQVSDCDisabled, Boolean isContactlessMSDDisabled, DeviceResponseHandler deviceResponseHandler);

    /**
     * The nine shared Booleans plus the minimum outcomes time, without the two DPAS flags.
     */
    void configureContactlessTransactionOptions(Boolean isCvmRequired, Boolean isAMEX, Boolean isQVSDCCryptogram17, Boolean isQVSDCOnlineCryptogram, Boolean isOnlyQVSDC, Boolean isContactlessMagStripeDisabled, Boolean isContactlessMagChipDisabled, Boolean isContactlessQVSDCDisabled, Boolean isContactlessMSDDisabled, Integer contactLessMinTransactionOutcomesTime, DeviceResponseHandler deviceResponseHandler);

    void deleteLog(DeviceResponseHandler deviceResponseHandler);

    /**
     * The RSA-OAEP commands (delete, select and dynamic update) all address a key by an indicator
     * string.
     */
    void deleteRsaOaepPublicKey(String rsaOaepKeyIndicatorToDelete, DeviceResponseHandler deviceResponseHandler);

    void disableContactless(DeviceResponseHandler deviceResponseHandler);

    void enableContactless(DeviceResponseHandler deviceResponseHandler);

    /**
     * Goes with updateFirmware, which takes a file path, and updateFirmwareViaEstateManager, which
     * takes no source argument.
     */
    void enableFirmwareUpdateMode(DeviceResponseHandler responseHandler);

    void enableRkiMode(DeviceResponseHandler deviceResponseHandler);

    void enableVasModeForMerchant(VasMode mode, String merchantUniqueIdentifier, DeviceResponseHandler deviceResponseHandler);

    void enableVasMode(VasMode mode, DeviceResponseHandler deviceResponseHandler);

    void enableVasPlseState(Boolean isEnabled, DeviceResponseHandler deviceResponseHandler);

    void getBatteryLevelWithChargingStatus(DeviceResponseHandler deviceResponseHandler);

    void getBatteryStatus(DeviceResponseHandler deviceResponseHandler);

    void getDeviceCapabilities(DeviceResponseHandler responseHandler);

    void getDeviceStatistics(DeviceResponseHandler responseHandler);

    /**
     * The checksum uses its own FirmwareChecksumType, not the FirmwareComponentType that the
     * version get and set calls share.
     */
    void getFirmwareChecksumInfo(FirmwareChecksumType firmwareChecksumType, DeviceResponseHandler deviceResponseHandler);

    void getFirmwareVersion(FirmwareComponentType firmwareComponentType, DeviceResponseHandler deviceResponseHandler);

    void getVasErrorMessage(DeviceResponseHandler deviceResponseHandler);

    void getVasExchangedMessageLog(DeviceResponseHandler deviceResponseHandler);

    void getVasMerchantCount(DeviceResponseHandler deviceResponseHandler);

    void getVasVersion(DeviceResponseHandler deviceResponseHandler);

    /**
     * The port is a primitive int, so unlike the boxed options elsewhere it cannot be null. The
     * address is a String.
     */
    void initializeEstateManager(String ipAddress, int portNumber, DeviceResponseHandler responseHandler);

    /**
     * All key material is passed as strings; only the key length is numeric, as a boxed Integer.
     */
    void loadSessionKey(Integer keyLength, String keySerialNumber, String customerExchangeBlob, String firmwareId, String keyCheckValue, String randomNumber, DeviceResponseHandler deviceResponseHandler);

    void readCertificateFilesVersion(DeviceResponseHandler deviceResponseHandler);

    void readKeyMappingInfo(DeviceResponseHandler deviceResponseHandler);

    void readVersionExt(DeviceResponseHandler deviceResponseHandler);

    void readVersion(DeviceResponseHandler deviceResponseHandler);

    void resetDevice(DeviceResponseHandler deviceResponseHandler);

    void resetLog(DeviceResponseHandler deviceResponseHandler);

    void retrieveLog(DeviceResponseHandler deviceResponseHandler);

    /**
     * The same PublicKey type is used here and in submitPublicKey; clearPublicKeys takes no key at
     * all.
     */
    void revokePublicKey(PublicKey publicKey, DeviceResponseHandler deviceResponseHandler);

    void selectE2EKey(Integer e2eKeyLocationToSelect, DeviceResponseHandler deviceResponseHandler);

    void selectRsaOaepPublicKey(String rsaOaepKeyIndicatorToSelect, DeviceResponseHandler deviceResponseHandler);

    void sendEstateManagerCommand(EstateManagerCommand command, DeviceResponseHandler responseHandler);

    /**
     * The five set*DOL commands take an ordered List<Parameter>, which keeps the caller's order
     * and allows repeats. TransactionManager has setExpected*DOL methods with the same list type
     * and no handler.
     */
    void setAmountDOL(List<Parameter> dataObjectList, DeviceResponseHandler deviceResponseHandler);

    void setApplicationSelectionFlag(ApplicationSelectionOption selectionFlag, DeviceResponseHandler deviceResponseHandler);

    void setContactlessOnlineDOL(List<Parameter> dataObjectList, DeviceResponseHandler deviceResponseHandler);

    void setContactlessResponseDOL(List<Parameter> dataObjectList, DeviceResponseHandler deviceResponseHandler);

    /**
     * The value is a boxed Integer. Its unit is not given in the signature, unlike
     * setShutDownModeTime, whose parameter is named minutes.
     */
    void setEnergySaverModeTime(Integer polltime, DeviceResponseHandler deviceResponseHandler);

    void setFirmwareVersion(FirmwareComponentType firmwareComponentType, String firmwareVersionToSet, DeviceResponseHandler deviceResponseHandler);

    void setOnlineDOL(List<Parameter> dataObjectList, DeviceResponseHandler deviceResponseHandler);

    void setResponseDOL(List<Parameter> dataObjectList, DeviceResponseHandler deviceResponseHandler);

    void setShutDownModeTime(Integer minutes, DeviceResponseHandler deviceResponseHandler);

    /**
     * This overload takes no options; the other overload passes timeout, merchant language, pin
     * pad options and backlight as explicit boxed values.
     */
    void setUserInterfaceOptions(DeviceResponseHandler deviceResponseHandler);

    void setUserInterfaceOptions(Integer cardInsertionTimeout, LanguageCode merchantLanguageCode, Byte pinPadOptions, Byte readerBackLightOnTransaction, DeviceResponseHandler responseHandler);

    /**
     * Start and stop come in pairs, one pair plain and one pair with the ViaUSB suffix.
     */
    void startLogRecordViaUSB(DeviceResponseHandler deviceResponseHandler);

    void startLogRecord(DeviceResponseHandler deviceResponseHandler);

    void stopLogRecordViaUSB(DeviceResponseHandler deviceResponseHandler);

    void stopLogRecord(DeviceResponseHandler deviceResponseHandler);

    /**
     * AID lists are passed as a Set, so entries that ApplicationIdentifier's equals and hashCode
     * treat as equal collapse into one. The order depends on the Set implementation the caller
     * passes.
     */
    void submitAIDList(Set<ApplicationIdentifier> applicationIdentifiers, DeviceResponseHandler deviceResponseHandler);

    void submitAIDWithTLVDataList(Set<ApplicationIdentifier> applicationIdentifiers, DeviceResponseHandler deviceResponseHandler);

    void submitContactlessAIDList(Set<ApplicationIdentifier> applicationIdentifiers, DeviceResponseHandler deviceResponseHandler);

    void submitPublicKey(PublicKey publicKey, DeviceResponseHandler deviceResponseHandler);

    void triggerRki(String brandName, DeviceResponseHandler deviceResponseHandler);

    void updateFirmwareViaEstateManager(DeviceResponseHandler responseHandler);

    /**
     * The update source is given as a file path string.
     */
    void updateFirmware(String updateFilePath, DeviceResponseHandler responseHandler);

    void updateRsaOaepPublicKeyDynamically(String rsaOaepKeyIndicator, String rsaModulus, String rsaExponent, DeviceResponseHandler deviceResponseHandler);
}

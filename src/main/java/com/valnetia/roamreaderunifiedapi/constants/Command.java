/*
 * Lists the reader commands by name and holds no data, so a command's wire form is not kept here.
 * CommandCallback passes the Command with each event, and CommunicationAdapterInterface.execute
 * takes one alongside the command string and timeout.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum Command {
    /**
     * Constants are in alphabetical order, and inserting one shifts the ordinal of every later
     * constant. CardInsertionStatus and EstateManagerCommand share names with enum types of this
     * package, and inside this body the constants obscure those types in expressions.
     */
    AddVasMerchant, BatteryInfo, BatteryInfoWithChargingStatus, CaptureKeyPress, CardInsertionStatus,
    CardPresenceInRFFieldStatus, ChangeSystemLanguage, ClearAIDsList, ClearPublicKeys, ClearVasMerchants,
    CollectKeyedCardData, CollectTipAmount, CollectZipCode, ConfigureAmountDOLData, ConfigureBeep,
    ConfigureContactlessOnlineDOLData, ConfigureContactlessResponseDOLData, ConfigureContactlessTransaction,
    ConfigureOnlineDOLData, ConfigureResponseDOLData, ConfigureUserInterfaceOptions, CustomMenuSelection,
    DeleteLog, DeleteRsaOaepPublicKey, DeviceStatistics, DisableContactless, DisplayControl, DisplayText,
    EMVCompleteTransaction, EMVFinalApplicationSelection, EMVResumeTransaction, EMVStartTransaction,
    EMVTransactionData, EMVTransactionStop, EnableContactless, EnableFirmwareUpdateMode, EnableRkiMode,
    EnableVasMode, EnableVasModeForMerchant, EnableVasPlseState, EncryptedDataStatus, EnergySaverModeTime,
    EstateManagerCommand, EstateManagerUpdateFirmware, GenerateBeep, GetFirmwareChecksumInfo, GetFirmwareVersion,
    GetVasDataForMerchant, GetVasErrorMessage, GetVasExchangedMessageLog, GetVasMerchantCount, GetVasVersion,
    InitializeEstateManager, InternalUseOnly_CancelLedSequence, InternalUseOnly_ConfirmLedSequence,
    InternalUseOnly_RestartLedSequence, InternalUseOnly_StartLedSequence, KeyPadControl,
    LoadIntermediateCertificate, LoadP2PEIssuingCertificate, LoadRsaOaepPublicKeyCertificate, LoadSessionKey,
    LoadValidationPublicKeyCertificate, RawCommand, ReadCapabilities, ReadCertificateFilesVersion,
    ReadKeyMappingInfo, ReadVersion, ReadVersionExt, RequestStateInformation, ResetDevice, ResetLog,
    RetrieveKSN, RetrieveLog, RevokePublicKey, SelectE2EKey, SelectRsaOaepPublicKey, SetApplicationSelectionFlag,
    SetFirmwareVersion, SetVasApplicationVersion, SetVasUnpredictableNumber, ShutDownModeTime, StartLogRecord,
    StartLogRecordViaUSB, StartVas, StopLogRecord, StopLogRecordViaUSB, SubmitAIDsList, SubmitAIDsWithTLVDataList,
    SubmitContactlessAIDsList, SubmitPublicKey, TriggerRki, UpdateFirmware, UpdateRsaOaepPublicKeyDynamically,
    WaitForCardRemoval, WaitForMagneticCardSwipe
}

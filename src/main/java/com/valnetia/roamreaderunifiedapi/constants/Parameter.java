/*
 * Gives each key of the reader API a fixed description of the data object it stands for: its hex
 * tag, minimum and maximum byte length, value format, and whether the tag is proprietary. Tagged
 * constants pass all five values to the full constructor. Tagless ones go through the no-argument
 * constructor, which fills in neutral values. Every field is final and set once; the getters only
 * read them, except getTag and isVariableLength, which derive their answers. Declaration order
 * fixes the ordinals, so inserting a constant renumbers every later one.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Keys of the reader API's request and response maps. Constants that stand for a data object
 * exchanged with the reader carry its tag, its length range in bytes and its value format;
 * proprietary ones are the reader's own tags (sent with a two-byte length in DOL replies), the
 * others are EMV tags. Constants without a tag are result keys only.
 */
public enum Parameter {
    /**
     * The two-byte proprietary tags follow declaration order from DF81 here to DFB9 at ZipCode,
     * each used once, and the three-byte ones under DFAE sit among them by name. Nothing in the
     * enum rejects a tag used twice, so a new constant must pick an unused one.
     */
    AcquirerExclusionList("DF81", 1, 64, ValueFormat.BINARY, true),
    AcquirerIdentifier("9F01", 6, 6, ValueFormat.NUMERIC, false),
    AdditionalTerminalCapabilities("9F40", 5, 5, ValueFormat.BINARY, false),
    AlternateMessageForRemoveCardPrompt("DF82", 1, 32, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, true),
    /**
     * The authorized amount appears in two encodings: four BINARY bytes under tag 81 and six
     * NUMERIC bytes under 9F02. EMV NUMERIC is BCD with two digits per byte, so six bytes hold
     * twelve digits; 12.34 with currency exponent 2 is 000000001234.
     */
    AmountAuthorizedBinary("81", 4, 4, ValueFormat.BINARY, false),
    AmountAuthorizedNumeric("9F02", 6, 6, ValueFormat.NUMERIC, false),
    AmountOfLasttransactionWithSameCard("DF83", 6, 6, ValueFormat.NUMERIC, true),
    AmountOtherBinary("9F04", 4, 4, ValueFormat.BINARY, false),
    AmountOtherNumeric("9F03", 6, 6, ValueFormat.NUMERIC, false),
    AmountReferenceCurrency("9F3A", 4, 4, ValueFormat.BINARY, false),
    ApplicationIdentifier("9F06", 5, 16, ValueFormat.BINARY, false),
    ApplicationLabel("50", 1, 16, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, false),
    ApplicationPriorityIndicator("87", 1, 1, ValueFormat.BINARY, false),
    AuthorizationCode("89", 6, 6, ValueFormat.ALPHANUMERIC, false),
    AuthorizationResponseCode("8A", 2, 2, ValueFormat.ALPHANUMERIC, false),
    AuthorizationResponseCodeList("DF84", 2, 40, ValueFormat.ALPHANUMERIC, true),
    /**
     * This is the first tagless key. The no-argument constructor gives it tag "", both lengths 0
     * and proprietary true, so getTag returns 0, isVariableLength returns false and isProprietary
     * returns true.
     */
    BatteryLevel,
    BluetoothDeviceRssi("DF85", 1, 1, ValueFormat.BINARY, true),
    CaptureKeyPress("DF86", 1, 1, ValueFormat.BINARY, true),
    CardExpDate("5F24", 3, 3, ValueFormat.NUMERIC, false),
    CardHolderName("5F20", 2, 26, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, false),
    /**
     * CardInsertionStatus, CardType, Command and ErrorCode share names with enum types of this
     * package. Inside this enum's body the constants obscure those types wherever a name could be
     * either. An expression such as ErrorCode.UnknownError therefore reads as a member of this
     * constant and fails to compile, so the types need their full names here.
     */
    CardInsertionStatus,
    CardIsInTheHotlist("DF87", 1, 1, ValueFormat.BINARY, true),
    CardType,
    CertificateFilesVersionInfo,
    Command,
    ContactlessSignatureCheckResult("DF88", 1, 1, ValueFormat.BINARY, true),
    CustomMenuSelectionResponse,
    DefaultValueForDDOL("DF89", 1, 252, ValueFormat.BINARY, true),
    DefaultValueForTDOL("DF8A", 1, 252, ValueFormat.BINARY, true),
    DeviceLogs,
    EMVTLVData,
    EnableContactlessPINBypass("DF8B", 1, 1, ValueFormat.BINARY, true),
    EnablePinOnGlass("DF8C", 1, 1, ValueFormat.BINARY, true),
    EnableUSDebitCreditMenu("DF8D", 1, 1, ValueFormat.BINARY, true),
    EnableUSQuickChipMode("DF8E", 1, 1, ValueFormat.BINARY, true),
    EncryptedIsoPinBlock("DF8F", 8, 8, ValueFormat.BINARY, true),
    EncryptedTrack("DF90", 1, 1024, ValueFormat.BINARY, true),
    ErrorCode,
    ErrorDetails,
    ExtraProgressMessageFlag("DF91", 1, 1, ValueFormat.BINARY, true),
    FirmwareChecksum,
    FirmwareVersion,
    First6PANDigits("DF92", 6, 6, ValueFormat.ALPHANUMERIC, true),
    ForceOnlinePIN("DF93", 1, 1, ValueFormat.BINARY, true),
    FormatID,
    GenerateACControl("DF94", 1, 1, ValueFormat.BINARY, true),
    InterfaceDeviceSerialNumber("9F1E", 8, 8, ValueFormat.ALPHANUMERIC, false),
    IsCardPresentInRFField,
    IsDeviceCharging,
    IssuerAuthenticationData("91", 8, 16, ValueFormat.BINARY, false),
    IssuerScript1("71", 1, 128, ValueFormat.BINARY, false),
    IssuerScript2("72", 1, 128, ValueFormat.BINARY, false),
    KeyMappingInfo,
    /**
     * KSN is one of four three-byte tags, DFAE01 to DFAE04. Because getTag parses the whole hex
     * string, DFAE01 becomes 0xDFAE01 = 14659073, which stays apart from Track1Status's two-byte
     * DFAE = 57262.
     */
    KSN("DFAE01", 10, 41, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, true),
    Last4PANDigits("DF95", 4, 4, ValueFormat.ALPHANUMERIC, true),
    LastVasErrorMessage,
    ListOfApplicationIdentifiers,
    MACData("DF96", 4, 8, ValueFormat.BINARY, true),
    MagStripeFallbackRules("DF97", 1, 1, ValueFormat.BINARY, true),
    ManuallyEnteredExpiryDate("DFAE02", 4, 4, ValueFormat.ALPHANUMERIC, true),
    /**
     * ALPHANUMERIC holds one character per byte, so a keyed PAN here has 12 to 19 characters.
     */
    ManuallyEnteredPAN("DFAE03", 12, 19, ValueFormat.ALPHANUMERIC, true),
    MasterSessionKeyLocator("DF98", 1, 1, ValueFormat.BINARY, true),
    Maximumtargetpercentage("DF99", 1, 1, ValueFormat.BINARY, true),
    MerchantCategoryCode("9F15", 2, 2, ValueFormat.NUMERIC, false),
    MerchantIdentifier("9F16", 15, 15, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, false),
    MinBatteryLevel,
    OnlinePINBlockFormat("DF9A", 1, 1, ValueFormat.BINARY, true),
    OnlinePINBlockKeyLocator("DF9B", 1, 1, ValueFormat.BINARY, true),
    OnlinePINKeyLocator("DF9C", 1, 1, ValueFormat.BINARY, true),
    OverallContactlessTransactionLimit("DF9D", 6, 6, ValueFormat.NUMERIC, true),
    P2Field,
    PackedEncryptedTrack("DF9E", 1, 1024, ValueFormat.BINARY, true),
    /**
     * COMPRESSED_NUMERIC packs two digits per byte and pads with hex F in EMV. Ten bytes therefore
     * carry 20 nibbles, enough for a 19-digit PAN plus one pad.
     */
    PAN("5A", 1, 10, ValueFormat.COMPRESSED_NUMERIC, false),
    PANSequenceNumber("5F34", 1, 1, ValueFormat.NUMERIC, false),
    PinByPassCFG("DF9F", 1, 1, ValueFormat.BINARY, true),
    PINEntryDisplayPromptString("DFA0", 1, 32, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, true),
    POSEntryMode("9F39", 1, 1, ValueFormat.NUMERIC, false),
    RawResponse,
    RawResponseWithResponseCode,
    ReaderVersion,
    ReaderVersionInfo,
    ReaderVersionInfoExt,
    RedactedCardNumber("DFA1", 1, 19, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, true),
    ResponseCode,
    ResponseType,
    ResultofOnlineProcess("DFA2", 1, 1, ValueFormat.BINARY, true),
    RetryConfigurationFlag("DFA3", 1, 1, ValueFormat.BINARY, true),
    RoamEncryptedEMVdata("DFAE04", 1, 1024, ValueFormat.BINARY, true),
    RSAEncryptedDataOAEP("DFA4", 1, 512, ValueFormat.BINARY, true),
    RSAEncryptedDataWM("DFA5", 1, 512, ValueFormat.BINARY, true),
    ServiceCode("5F30", 2, 2, ValueFormat.NUMERIC, false),
    SwipedDataWKPAN("DFA6", 1, 512, ValueFormat.BINARY, true),
    SystemCountAPDUFailForChipCards,
    SystemCountAudioJackInsertions,
    SystemCountBadSwipes,
    SystemCountBluetoothConnectionsLost,
    SystemCountCharges,
    SystemCountChipInsertions,
    SystemCountClessActivateFail,
    SystemCountClessAPDUFail,
    SystemCountCommands,
    SystemCountCompleteCharge,
    SystemCountFallbackSwipes,
    SystemCountKeyHit,
    SystemCountOutOfBattery,
    SystemCountPowerON,
    SystemCountPowerOnFailForChipCards,
    SystemCountRFWupa,
    SystemCountTotalSwipes,
    SystemCountUSBEvent,
    TargetPercentage("DFA7", 1, 1, ValueFormat.BINARY, true),
    TerminalActionCodeDefault("DFA8", 5, 5, ValueFormat.BINARY, true),
    TerminalActionCodeDenial("DFA9", 5, 5, ValueFormat.BINARY, true),
    TerminalActionCodeOnline("DFAA", 5, 5, ValueFormat.BINARY, true),
    TerminalApplicationVersionNumber("9F09", 2, 2, ValueFormat.BINARY, false),
    TerminalCapabilities("9F33", 3, 3, ValueFormat.BINARY, false),
    TerminalConfiguration("DFAB", 1, 1, ValueFormat.BINARY, true),
    TerminalCountryCode("9F1A", 2, 2, ValueFormat.NUMERIC, false),
    TerminalFloorLimit("9F1B", 4, 4, ValueFormat.BINARY, false),
    TerminalIdentification("9F1C", 8, 8, ValueFormat.ALPHANUMERIC, false),
    TerminalRiskManagementData("9F1D", 1, 8, ValueFormat.BINARY, false),
    TerminalType("9F35", 1, 1, ValueFormat.NUMERIC, false),
    ThresholdValue("DFAC", 4, 4, ValueFormat.BINARY, true),
    TipAmount("DFAD", 6, 6, ValueFormat.NUMERIC, true),
    Track1Data("56", 1, 76, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, false),
    Track1Status("DFAE", 1, 2, ValueFormat.BINARY, true),
    Track2Data("9F6B", 1, 19, ValueFormat.BINARY, false),
    Track2EquivalentData("57", 1, 19, ValueFormat.BINARY, false),
    Track2Status("DFAF", 1, 2, ValueFormat.BINARY, true),
    Track3Data("DFB0", 1, 107, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, true),
    TransactionCategoryCode("9F53", 1, 1, ValueFormat.ALPHANUMERIC, false),
    TransactionClass("DFB1", 1, 1, ValueFormat.BINARY, true),
    TransactionCurrencyCode("5F2A", 2, 2, ValueFormat.NUMERIC, false),
    TransactionCurrencyExponent("5F36", 1, 1, ValueFormat.NUMERIC, false),
    TransactionDate("9A", 3, 3, ValueFormat.NUMERIC, false),
    TransactionForcedOnline("DFB2", 1, 1, ValueFormat.BINARY, true),
    TransactionReferenceCurrency("9F3C", 2, 2, ValueFormat.NUMERIC, false),
    TransactionReferenceCurrencyExponent("9F3D", 1, 1, ValueFormat.NUMERIC, false),
    TransactionSequenceCounter("9F41", 2, 4, ValueFormat.NUMERIC, false),
    TransactionTime("9F21", 3, 3, ValueFormat.NUMERIC, false),
    TransactionType("9C", 1, 1, ValueFormat.NUMERIC, false),
    UsbDeviceInfo,
    USDebitCreditMenuFilter("DFB3", 1, 1, ValueFormat.BINARY, true),
    VasData,
    VasExchangedMessageLog,
    VasMerchantCount,
    VasResponseCodeInfo,
    VasShouldProceedWithPayment,
    VasVersion,
    VerificationonlyTransactionFlag("DFB4", 1, 1, ValueFormat.BINARY, true),
    VirtualTrack5Data("DFB5", 1, 128, ValueFormat.BINARY, true),
    VirtualTrack6Data("DFB6", 1, 128, ValueFormat.BINARY, true),
    VirtualTrackData("DFB7", 1, 128, ValueFormat.BINARY, true),
    WrapperforIssuerScriptTagWithIncorrectLength("DFB8", 1, 128, ValueFormat.BINARY, true),
    ZipCode("DFB9", 1, 10, ValueFormat.ALPHANUMERIC, true),
    // EMV data objects the project's transaction flow asks the reader for
    ApplicationCryptogram("9F26", 8, 8, ValueFormat.BINARY, false),
    CryptogramInformationData("9F27", 1, 1, ValueFormat.BINARY, false),
    TerminalVerificationResults("95", 5, 5, ValueFormat.BINARY, false),
    /**
     * IssuerApplicationData runs from 1 to 32 bytes, so isVariableLength is true. Most constants
     * in this EMV group are fixed length, such as the 8-byte ApplicationCryptogram.
     */
    IssuerApplicationData("9F10", 1, 32, ValueFormat.BINARY, false),
    UnpredictableNumber("9F37", 4, 4, ValueFormat.BINARY, false),
    ApplicationInterchangeProfile("82", 2, 2, ValueFormat.BINARY, false),
    ApplicationTransactionCounter("9F36", 2, 2, ValueFormat.BINARY, false),
    DedicatedFileName("84", 5, 16, ValueFormat.BINARY, false),
    TransactionStatusInformation("9B", 2, 2, ValueFormat.BINARY, false),
    IssuerScriptResults("9F5B", 1, 128, ValueFormat.BINARY, false),
    CardholderVerificationMethodResults("9F34", 3, 3, ValueFormat.BINARY, false);

    /**
     * The tag as upper-case hex text, without length or value bytes; empty for result-only keys.
     */
    private final String tag;
    /**
     * Byte-length bounds of the value. They are equal for fixed-length objects, as 6 and 6 for
     * AcquirerIdentifier, and both 0 for tagless keys.
     */
    private final int minLength;
    private final int maxLength;
    /**
     * The format the value bytes follow; tagless keys get BINARY by default.
     */
    private final ValueFormat tagValueFormat;
    /**
     * False only for the EMV tags. True for the DF-prefixed tags and, through the no-argument
     * constructor, for tagless keys.
     */
    private final boolean proprietary;

    /**
     * Gives tagless keys non-null, neutral values, so every getter can be called on any constant
     * without a null check.
     */
    Parameter() {
        this("", 0, 0, ValueFormat.BINARY, true);
    }

    /**
     * Stores the values as given, with no checks. A minimum above the maximum, or a tag that isn't
     * hex, is accepted here, and a bad tag only fails later when getTag parses it.
     */
    Parameter(String tag, int minLength, int maxLength, ValueFormat tagValueFormat, boolean proprietary) {
        this.tag = tag;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.tagValueFormat = tagValueFormat;
        this.proprietary = proprietary;
    }

    /**
     * Parses the hex text in base 16: 9F02 gives 40706 and 5A gives 90. A result key's empty tag
     * gives 0 rather than the NumberFormatException that parseInt throws on empty text.
     * Integer.parseInt stops at 0x7FFFFFFF, so an eight-digit tag from 80000000 up would throw;
     * the longest tags here have six digits.
     */
    public int getTag() {
        return tag.isEmpty() ? 0 : Integer.parseInt(tag, 16);
    }

    /**
     * The raw tag text as declared, such as "9F02", or empty for tagless keys.
     */
    public String getTagString() {
        return tag;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public ValueFormat getTagValueFormat() {
        return tagValueFormat;
    }

    /**
     * Also true for tagless keys, so it does not show on its own that a constant has a tag;
     * getTagString().isEmpty() does.
     */
    public boolean isProprietary() {
        return proprietary;
    }

    /**
     * Compares the two bounds: ApplicationIdentifier, 5 to 16, gives true; AcquirerIdentifier, 6
     * to 6, gives false; tagless keys, 0 to 0, give false as well.
     */
    public boolean isVariableLength() {
        return minLength != maxLength;
    }
}

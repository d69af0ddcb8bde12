/*
 * Holds the typed outcome of one EMV status read: one enum value per status flag, plus the
 * transaction type, the current step and, for started contactless transactions, a suspend step.
 * Every field starts at its enum's UNKNOWN constant, so an unfilled response, or a field the
 * reader does not set, reads as UNKNOWN rather than null. Getters are public, but every setter
 * except setTransactionType is package-private. As a result IngenicoEmvStatusReader, in the same
 * package, fills the object, and code elsewhere can only read it, apart from the transaction type.
 * Only the mapped enums are kept, never the raw parameter strings.
 */
package com.fenterio.terminal.ingenico;

/**
 * Wraps the response from the {@link IngenicoEmvStatusReader}.
 */
public class IngenicoEmvStatusResponse {

    /**
     * With UNKNOWN defaults, the getters of a freshly built response never return null unless a
     * setter has been handed null.
     */
    private IngenicoEmvTransactionType transactionType = IngenicoEmvTransactionType.UNKNOWN;
    /**
     * The flag fields from here to onlinePinRequestedStatus are stored by the reader in the same
     * order as parameters F1 to F27.
     */
    private IngenicoEmvCardInsertedStatus cardInsertedStatus = IngenicoEmvCardInsertedStatus.UNKNOWN;
    private IngenicoEmvStartedStatus emvStartedStatus = IngenicoEmvStartedStatus.UNKNOWN;
    private IngenicoEmvCompletedStatus emvCompletedStatus = IngenicoEmvCompletedStatus.UNKNOWN;
    private IngenicoEmvLanguageSelectedStatus languageSelectedStatus = IngenicoEmvLanguageSelectedStatus.UNKNOWN;
    private IngenicoEmvApplicationSelectedStatus applicationSelectedStatus = IngenicoEmvApplicationSelectedStatus.UNKNOWN;
    private IngenicoEmvApplicationConfirmedStatus applicationConfirmedStatus = IngenicoEmvApplicationConfirmedStatus.UNKNOWN;
    private IngenicoEmvRewardReceivedStatus rewardReceivedStatus = IngenicoEmvRewardReceivedStatus.UNKNOWN;
    private IngenicoEmvPaymentTypeReceivedStatus paymentTypeReceivedStatus = IngenicoEmvPaymentTypeReceivedStatus.UNKNOWN;
    private IngenicoEmvAmountConfirmedStatus amountConfirmedStatus = IngenicoEmvAmountConfirmedStatus.UNKNOWN;
    private IngenicoEmvLastPinTryStatus lastPinTryStatus = IngenicoEmvLastPinTryStatus.UNKNOWN;
    private IngenicoEmvOfflinePinEnteredStatus offlinePinEnteredStatus = IngenicoEmvOfflinePinEnteredStatus.UNKNOWN;
    private IngenicoEmvAccountTypeSelectedStatus accountTypeSelectedStatus = IngenicoEmvAccountTypeSelectedStatus.UNKNOWN;
    private IngenicoEmvAuthRequestSentStatus authRequestSentStatus = IngenicoEmvAuthRequestSentStatus.UNKNOWN;
    private IngenicoEmvAuthResponseReceivedStatus authResponseReceivedStatus = IngenicoEmvAuthResponseReceivedStatus.UNKNOWN;
    private IngenicoEmvAuthConfirmationSentStatus authConfirmationSentStatus = IngenicoEmvAuthConfirmationSentStatus.UNKNOWN;
    /**
     * The cancelled, data-invalid, blocked, error, premature-removal and not-supported flags (F16
     * to F21) are separate fields; nothing in this class combines them into one failure indicator.
     */
    private IngenicoEmvTransactionCancelledStatus transactionCancelledStatus = IngenicoEmvTransactionCancelledStatus.UNKNOWN;
    private IngenicoEmvCardDataInvalidStatus cardDataInvalidStatus = IngenicoEmvCardDataInvalidStatus.UNKNOWN;
    private IngenicoEmvCardOrAppBlockedStatus cardOrAppBlockedStatus = IngenicoEmvCardOrAppBlockedStatus.UNKNOWN;
    private IngenicoEmvErrorDetectedStatus errorDetectedStatus = IngenicoEmvErrorDetectedStatus.UNKNOWN;
    private IngenicoEmvPrematureCardRemovalStatus prematureCardRemovalStatus = IngenicoEmvPrematureCardRemovalStatus.UNKNOWN;
    private IngenicoEmvCardNotSupportedStatus cardNotSupportedStatus = IngenicoEmvCardNotSupportedStatus.UNKNOWN;
    private IngenicoEmvMacVerifiedStatus macVerifiedStatus = IngenicoEmvMacVerifiedStatus.UNKNOWN;
    private IngenicoEmvPostConfirmationWaitStartedStatus postConfirmationWaitStartedStatus = IngenicoEmvPostConfirmationWaitStartedStatus.UNKNOWN;
    private IngenicoEmvSignatureRequestStatus signatureRequestStatus = IngenicoEmvSignatureRequestStatus.UNKNOWN;
    private IngenicoEmvTransactionPreparationSentStatus transactionPreparationSentStatus = IngenicoEmvTransactionPreparationSentStatus.UNKNOWN;
    private IngenicoEmvFlowSuspendedStatus flowSuspendedStatus = IngenicoEmvFlowSuspendedStatus.UNKNOWN;
    private IngenicoEmvOnlinePinRequestedStatus onlinePinRequestedStatus = IngenicoEmvOnlinePinRequestedStatus.UNKNOWN;
    /**
     * Filled from the F28 step string; the same string may also set
     * contactlessTransactionSuspendStep below.
     */
    private IngenicoEmvTransactionStep transactionStep = IngenicoEmvTransactionStep.UNKNOWN;
    /**
     * In the reader, this value decides whether contactlessTransactionSuspendStep is set at all.
     */
    private IngenicoEmvContactlessTransactionStartedStatus contactlessTransactionStartedStatus = IngenicoEmvContactlessTransactionStartedStatus.UNKNOWN;
    /**
     * Set unconditionally by the reader, unlike the suspend step that follows.
     */
    private IngenicoEmvContactlessErrorFlagStatus contactlessErrorFlagStatus = IngenicoEmvContactlessErrorFlagStatus.UNKNOWN;
    /**
     * Left at UNKNOWN whenever the contactless started status is anything other than STARTED; read
     * it together with getContactlessTransactionStartedStatus to tell those cases apart.
     */
    private IngenicoEmvContactlessTransactionSuspendStep contactlessTransactionSuspendStep = IngenicoEmvContactlessTransactionSuspendStep.UNKNOWN;

    /**
     * Returns the stored reference directly; enum constants are shared singletons, so no copy is
     * needed.
     */
    public IngenicoEmvTransactionType getTransactionType() {
        return transactionType;
    }

    /**
     * Public, unlike every other setter here, so any caller can replace the type after the reader
     * has run. No null check is made, so passing null replaces the UNKNOWN default with null.
     */
    public void setTransactionType(IngenicoEmvTransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public IngenicoEmvCardInsertedStatus getCardInsertedStatus() {
        return cardInsertedStatus;
    }

    /**
     * Package-private, so only code in com.fenterio.terminal.ingenico can call it. The argument is
     * stored as given; null is not rejected and would overwrite the UNKNOWN default.
     */
    void setCardInsertedStatus(IngenicoEmvCardInsertedStatus cardInsertedStatus) {
        this.cardInsertedStatus = cardInsertedStatus;
    }

    /**
     * Like every getter here, it triggers no read; the value reflects only the last setter call or
     * the UNKNOWN default.
     */
    public IngenicoEmvStartedStatus getEmvStartedStatus() {
        return emvStartedStatus;
    }

    void setEmvStartedStatus(IngenicoEmvStartedStatus emvStartedStatus) {
        this.emvStartedStatus = emvStartedStatus;
    }

    public IngenicoEmvCompletedStatus getEmvCompletedStatus() {
        return emvCompletedStatus;
    }

    void setEmvCompletedStatus(IngenicoEmvCompletedStatus emvCompletedStatus) {
        this.emvCompletedStatus = emvCompletedStatus;
    }

    public IngenicoEmvLanguageSelectedStatus getLanguageSelectedStatus() {
        return languageSelectedStatus;
    }

    void setLanguageSelectedStatus(IngenicoEmvLanguageSelectedStatus languageSelectedStatus) {
        this.languageSelectedStatus = languageSelectedStatus;
    }

    public IngenicoEmvApplicationSelectedStatus getApplicationSelectedStatus() {
        return applicationSelectedStatus;
    }

    void setApplicationSelectedStatus(IngenicoEmvApplicationSelectedStatus applicationSelectedStatus) {
        this.applicationSelectedStatus = applicationSelectedStatus;
    }

    public IngenicoEmvApplicationConfirmedStatus getApplicationConfirmedStatus() {
        return applicationConfirmedStatus;
    }

    void setApplicationConfirmedStatus(IngenicoEmvApplicationConfirmedStatus applicationConfirmedStatus) {
        this.applicationConfirmedStatus = applicationConfirmedStatus;
    }

    public IngenicoEmvRewardReceivedStatus getRewardReceivedStatus() {
        return rewardReceivedStatus;
    }

    void setRewardReceivedStatus(IngenicoEmvRewardReceivedStatus rewardRequestReceivedStatus) {
        this.rewardReceivedStatus = rewardRequestReceivedStatus;
    }

    public IngenicoEmvPaymentTypeReceivedStatus getPaymentTypeReceivedStatus() {
        return paymentTypeReceivedStatus;
    }

    void setPaymentTypeReceivedStatus(IngenicoEmvPaymentTypeReceivedStatus paymentTypeRequestReceivedStatus) {
        this.paymentTypeReceivedStatus = paymentTypeRequestReceivedStatus;
    }

    public IngenicoEmvAmountConfirmedStatus getAmountConfirmedStatus() {
        return amountConfirmedStatus;
    }

    void setAmountConfirmedStatus(IngenicoEmvAmountConfirmedStatus amountConfirmedStatus) {
        this.amountConfirmedStatus = amountConfirmedStatus;
    }

    public IngenicoEmvLastPinTryStatus getLastPinTryStatus() {
        return lastPinTryStatus;
    }

    void setLastPinTryStatus(IngenicoEmvLastPinTryStatus lastPinTryStatus) {
        this.lastPinTryStatus = lastPinTryStatus;
    }

    public IngenicoEmvOfflinePinEnteredStatus getOfflinePinEnteredStatus() {
        return offlinePinEnteredStatus;
    }

    /**
     * Stores the mapped F11 flag. Like every setter, it neither validates the value nor checks the
     * order in which fields are filled.
     */
    void setOfflinePinEnteredStatus(IngenicoEmvOfflinePinEnteredStatus offlinePinEnteredStatus) {
        this.offlinePinEnteredStatus = offlinePinEnteredStatus;
    }

    public IngenicoEmvAccountTypeSelectedStatus getAccountTypeSelectedStatus() {
        return accountTypeSelectedStatus;
    }

    void setAccountTypeSelectedStatus(IngenicoEmvAccountTypeSelectedStatus accountTypeSelectedStatus) {
        this.accountTypeSelectedStatus = accountTypeSelectedStatus;
    }

    public IngenicoEmvAuthRequestSentStatus getAuthRequestSentStatus() {
        return authRequestSentStatus;
    }

    void setAuthRequestSentStatus(IngenicoEmvAuthRequestSentStatus authRequestSentStatus) {
        this.authRequestSentStatus = authRequestSentStatus;
    }

    public IngenicoEmvAuthResponseReceivedStatus getAuthResponseReceivedStatus() {
        return authResponseReceivedStatus;
    }

    void setAuthResponseReceivedStatus(IngenicoEmvAuthResponseReceivedStatus authResponseReceivedStatus) {
        this.authResponseReceivedStatus = authResponseReceivedStatus;
    }

    public IngenicoEmvAuthConfirmationSentStatus getAuthConfirmationSentStatus() {
        return authConfirmationSentStatus;
    }

    void setAuthConfirmationSentStatus(IngenicoEmvAuthConfirmationSentStatus authConfirmationSentStatus) {
        this.authConfirmationSentStatus = authConfirmationSentStatus;
    }

    public IngenicoEmvTransactionCancelledStatus getTransactionCancelledStatus() {
        return transactionCancelledStatus;
    }

    /**
     * Setting a cancelled status does not reset or clear any other field; each field is
     * independent storage.
     */
    void setTransactionCancelledStatus(IngenicoEmvTransactionCancelledStatus transactionCancelledStatus) {
        this.transactionCancelledStatus = transactionCancelledStatus;
    }

    public IngenicoEmvCardDataInvalidStatus getCardDataInvalidStatus() {
        return cardDataInvalidStatus;
    }

    void setCardDataInvalidStatus(IngenicoEmvCardDataInvalidStatus cardDataInvalidStatus) {
        this.cardDataInvalidStatus = cardDataInvalidStatus;
    }

    public IngenicoEmvCardOrAppBlockedStatus getCardOrAppBlockedStatus() {
        return cardOrAppBlockedStatus;
    }

    void setCardOrAppBlockedStatus(IngenicoEmvCardOrAppBlockedStatus cardOrAppBlockedStatus) {
        this.cardOrAppBlockedStatus = cardOrAppBlockedStatus;
    }

    public IngenicoEmvErrorDetectedStatus getErrorDetectedStatus() {
        return errorDetectedStatus;
    }

    void setErrorDetectedStatus(IngenicoEmvErrorDetectedStatus errorDetectedStatus) {
        this.errorDetectedStatus = errorDetectedStatus;
    }

    public IngenicoEmvPrematureCardRemovalStatus getPrematureCardRemovalStatus() {
        return prematureCardRemovalStatus;
    }

    void setPrematureCardRemovalStatus(IngenicoEmvPrematureCardRemovalStatus prematureCardRemovalStatus) {
        this.prematureCardRemovalStatus = prematureCardRemovalStatus;
    }

    public IngenicoEmvCardNotSupportedStatus getCardNotSupportedStatus() {
        return cardNotSupportedStatus;
    }

    void setCardNotSupportedStatus(IngenicoEmvCardNotSupportedStatus cardNotSupportedStatus) {
        this.cardNotSupportedStatus = cardNotSupportedStatus;
    }

    public IngenicoEmvMacVerifiedStatus getMacVerifiedStatus() {
        return macVerifiedStatus;
    }

    void setMacVerifiedStatus(IngenicoEmvMacVerifiedStatus macVerifiedStatus) {
        this.macVerifiedStatus = macVerifiedStatus;
    }

    public IngenicoEmvPostConfirmationWaitStartedStatus getPostConfirmationWaitStartedStatus() {
        return postConfirmationWaitStartedStatus;
    }

    void setPostConfirmationWaitStartedStatus(IngenicoEmvPostConfirmationWaitStartedStatus postConfirmationWaitStartedStatus) {
        this.postConfirmationWaitStartedStatus = postConfirmationWaitStartedStatus;
    }

    public IngenicoEmvSignatureRequestStatus getSignatureRequestStatus() {
        return signatureRequestStatus;
    }

    void setSignatureRequestStatus(IngenicoEmvSignatureRequestStatus signatureRequestStatus) {
        this.signatureRequestStatus = signatureRequestStatus;
    }

    public IngenicoEmvTransactionPreparationSentStatus getTransactionPreparationSentStatus() {
        return transactionPreparationSentStatus;
    }

    void setTransactionPreparationSentStatus(IngenicoEmvTransactionPreparationSentStatus transactionPreparationSentStatus) {
        this.transactionPreparationSentStatus = transactionPreparationSentStatus;
    }

    public IngenicoEmvFlowSuspendedStatus getFlowSuspendedStatus() {
        return flowSuspendedStatus;
    }

    /**
     * Stores into flowSuspendedStatus; the reader calls this with its mapped F26 value.
     */
    void setFlowSuspendedStatus(IngenicoEmvFlowSuspendedStatus emvFlowSuspendedStatus) {
        this.flowSuspendedStatus = emvFlowSuspendedStatus;
    }

    public IngenicoEmvOnlinePinRequestedStatus getOnlinePinRequestedStatus() {
        return onlinePinRequestedStatus;
    }

    void setOnlinePinRequestedStatus(IngenicoEmvOnlinePinRequestedStatus onlinePinRequestedStatus) {
        this.onlinePinRequestedStatus = onlinePinRequestedStatus;
    }

    /**
     * Returns the F28 mapping for every read, contactless or not.
     */
    public IngenicoEmvTransactionStep getTransactionStep() {
        return transactionStep;
    }

    /**
     * Receives the F28 step mapping. Calling it does not touch contactlessTransactionSuspendStep,
     * which the reader sets separately.
     */
    void setTransactionStep(IngenicoEmvTransactionStep currentEmvStep) {
        this.transactionStep = currentEmvStep;
    }

    public IngenicoEmvContactlessTransactionStartedStatus getContactlessTransactionStartedStatus() {
        return contactlessTransactionStartedStatus;
    }

    /**
     * Setting this after the reader has run does not recompute contactlessTransactionSuspendStep;
     * the two are linked only inside IngenicoEmvStatusReader.readStatus.
     */
    void setContactlessTransactionStartedStatus(IngenicoEmvContactlessTransactionStartedStatus contactlessTransactionStartedStatus) {
        this.contactlessTransactionStartedStatus = contactlessTransactionStartedStatus;
    }

    /**
     * Independent of the suspend step: the error flag is stored even when the started status is
     * not STARTED.
     */
    public IngenicoEmvContactlessErrorFlagStatus getContactlessErrorFlagStatus() {
        return contactlessErrorFlagStatus;
    }

    void setContactlessErrorFlagStatus(IngenicoEmvContactlessErrorFlagStatus contactlessErrorFlagStatus) {
        this.contactlessErrorFlagStatus = contactlessErrorFlagStatus;
    }

    /**
     * Example: when the contactless flag maps to STARTED and F28 maps to some suspend step, that
     * step is returned here. In the same read with the flag not STARTED, this returns UNKNOWN,
     * while getTransactionStep() still holds the F28 mapping.
     */
    public IngenicoEmvContactlessTransactionSuspendStep getContactlessTransactionSuspendStep() {
        return contactlessTransactionSuspendStep;
    }

    /**
     * Called by the reader only inside its STARTED branch. No check here ties the value to the
     * started status, so direct calls from this package can set it for any status.
     */
    void setContactlessTransactionSuspendStep(IngenicoEmvContactlessTransactionSuspendStep contactlessTransactionSuspendStep) {
        this.contactlessTransactionSuspendStep = contactlessTransactionSuspendStep;
    }
}

/*
 * Builds a typed snapshot of an EMV transaction's status from the P33_01 response parameters. It
 * fetches each raw string through an IngenicoParameterReader and maps it through the enum that
 * belongs to that field. Each call to readStatus starts from a new IngenicoEmvStatusResponse and a
 * new reader, and this class keeps no fields, so nothing carries over between calls. A flag field
 * goes through three steps: fetch the string by its PARAMETER_ID, look it up with the matching
 * enum (getStatusById, getTransactionTypeById or getTransactionStepById), then pass the result to
 * the response setter. The F28 step string is used twice: once as the general transaction step
 * and, only when the contactless status maps to STARTED, again as a contactless suspend step.
 */
package com.fenterio.terminal.ingenico;

import com.alnolix.rba_sdk.PARAMETER_ID;

/**
 * Reads the status data from the EMV API
 */
public class IngenicoEmvStatusReader {

    /**
     * Returns a filled-in response. Every setter except the contactless suspend step is called
     * unconditionally, so whatever each enum lookup yields replaces that field's UNKNOWN default.
     * Example: if the contactless status maps to anything other than STARTED,
     * getContactlessTransactionSuspendStep() on the result still returns UNKNOWN.
     */
    public IngenicoEmvStatusResponse readStatus() {

        // Created here rather than passed in, so each call yields an independent object. Most
        // setters called below are package-private, and this class can reach them only because it
        // shares their package.
        IngenicoEmvStatusResponse statusResponse = new IngenicoEmvStatusResponse();

        // One reader serves every fetch in this call and is dropped when the method returns.
        IngenicoParameterReader parameterReader = new IngenicoParameterReader();

        // Reused for each raw parameter string in turn. It is overwritten before every lookup, so
        // each lookup sees only the value fetched just before it.
        String statusId;
        parameterReader.getParameter(PARAMETER_ID.P33_01_RES_STATUS);
        parameterReader.getParameter(PARAMETER_ID.P33_01_RES_EMVH_CURRENT_PACKET_NBR);
        parameterReader.getParameter(PARAMETER_ID.P33_01_RES_EMVH_PACKET_TYPE);
        // The transaction code goes through getTransactionTypeById, a different lookup from the
        // getStatusById used by the flag fields below.
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_TRANSACTION_CODE);
        IngenicoEmvTransactionType transactionType = IngenicoEmvTransactionType.getTransactionTypeById(statusId);
        statusResponse.setTransactionType(transactionType);
        // F1 through F27 follow one pattern: fetch the string, map it with that field's own enum,
        // store it. The enum and the setter must match the PARAMETER_ID on the fetch line, or one
        // flag's raw value would be fed to another flag's enum.
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F1_CHIP_CARD);
        IngenicoEmvCardInsertedStatus cardInsertedStatus = IngenicoEmvCardInsertedStatus.getStatusById(statusId);
        statusResponse.setCardInsertedStatus(cardInsertedStatus);
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F2_EMV_STARTED);
        IngenicoEmvStartedStatus emvStartedStatus = IngenicoEmvStartedStatus.getStatusById(statusId);
        statusResponse.setEmvStartedStatus(emvStartedStatus);
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F3_EMV_COMPLETED);
        IngenicoEmvCompletedStatus emvCompletedStatus = IngenicoEmvCompletedStatus.getStatusById(statusId);
        statusResponse.setEmvCompletedStatus(emvCompletedStatus);
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F4_LANGUAGE_SELECTED);
        IngenicoEmvLanguageSelectedStatus languageSelectedStatus = IngenicoEmvLanguageSelectedStatus.getStatusById(statusId);
        statusResponse.setLanguageSelectedStatus(languageSelectedStatus);
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F5_APP_SELECTED);
        IngenicoEmvApplicationSelectedStatus applicationSelectedStatus = IngenicoEmvApplicationSelectedStatus.getStatusById(statusId);
        statusResponse.setApplicationSelectedStatus(applicationSelectedStatus);
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F6_APP_CONFIRMED);
        IngenicoEmvApplicationConfirmedStatus applicationConfirmedStatus = IngenicoEmvApplicationConfirmedStatus.getStatusById(statusId);
        statusResponse.setApplicationConfirmedStatus(applicationConfirmedStatus);
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F7_REWARD_REQ_RECEIVED);
        IngenicoEmvRewardReceivedStatus rewardReceivedStatus = IngenicoEmvRewardReceivedStatus.getStatusById(statusId);
        statusResponse.setRewardReceivedStatus(rewardReceivedStatus);
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F8_PAYMENT_TYPE_RECEIVED);
        IngenicoEmvPaymentTypeReceivedStatus paymentTypeReceivedStatus = IngenicoEmvPaymentTypeReceivedStatus.getStatusById(statusId);
        statusResponse.setPaymentTypeReceivedStatus(paymentTypeReceivedStatus);
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F9_AMOUNT_CONFIRMED);
        IngenicoEmvAmountConfirmedStatus amountConfirmedStatus = IngenicoEmvAmountConfirmedStatus.getStatusById(statusId);
        statusResponse.setAmountConfirmedStatus(amountConfirmedStatus);
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F10_LAST_PIN_TRY);
        IngenicoEmvLastPinTryStatus lastPinTryStatus = IngenicoEmvLastPinTryStatus.getStatusById(statusId);
        statusResponse.setLastPinTryStatus(lastPinTryStatus);
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F11_OFFLINE_PIN_ENTERED);
        IngenicoEmvOfflinePinEnteredStatus offlinePinEnteredStatus = IngenicoEmvOfflinePinEnteredStatus.getStatusById(statusId);
        statusResponse.setOfflinePinEnteredStatus(offlinePinEnteredStatus);
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F12_ACCOUNT_TYPE_SELECTED);
        IngenicoEmvAccountTypeSelectedStatus accountTypeSelectedStatus = IngenicoEmvAccountTypeSelectedStatus.getStatusById(statusId);
        statusResponse.setAccountTypeSelectedStatus(accountTypeSelectedStatus);
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F13_AUTH_REQ_SENT);
        IngenicoEmvAuthRequestSentStatus authRequestSentStatus = IngenicoEmvAuthRequestSentStatus.getStatusById(statusId);
        statusResponse.setAuthRequestSentStatus(authRequestSentStatus);
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F14_AUTH_RES_RECEIVED);
        IngenicoEmvAuthResponseReceivedStatus authResponseReceivedStatus = IngenicoEmvAuthResponseReceivedStatus.getStatusById(statusId);
        statusResponse.setAuthResponseReceivedStatus(authResponseReceivedStatus);
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F15_CONFIRMATION_RES_SENT);
        IngenicoEmvAuthConfirmationSentStatus authConfirmationSentStatus = IngenicoEmvAuthConfirmationSentStatus.getStatusById(statusId);
        statusResponse.setAuthConfirmationSentStatus(authConfirmationSentStatus);
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F16_TRANSACTION_CANCELLED);
        IngenicoEmvTransactionCancelledStatus transactionCancelledStatus = IngenicoEmvTransactionCancelledStatus.getStatusById(statusId);
        statusResponse.setTransactionCancelledStatus(transactionCancelledStatus);
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F17_CARD_CANNOT_READ);
        IngenicoEmvCardDataInvalidStatus cardDataInvalidStatus = IngenicoEmvCardDataInvalidStatus.getStatusById(statusId);
        statusResponse.setCardDataInvalidStatus(cardDataInvalidStatus);
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F18_CARD_OR_APP_BLOCKED);
        IngenicoEmvCardOrAppBlockedStatus cardOrAppBlockedStatus = IngenicoEmvCardOrAppBlockedStatus.getStatusById(statusId);
        statusResponse.setCardOrAppBlockedStatus(cardOrAppBlockedStatus);
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F19_ERROR_DETECTED);
        IngenicoEmvErrorDetectedStatus errorDetectedStatus = IngenicoEmvErrorDetectedStatus.getStatusById(statusId);
        statusResponse.setErrorDetectedStatus(errorDetectedStatus);
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F20_PREMATURE_CARD_REMOVAL);
        IngenicoEmvPrematureCardRemovalStatus prematureCardRemovalStatus = IngenicoEmvPrematureCardRemovalStatus.getStatusById(statusId);
        statusResponse.setPrematureCardRemovalStatus(prematureCardRemovalStatus);
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F21_CARD_NOT_SUPPORTED);
        IngenicoEmvCardNotSupportedStatus cardNotSupportedStatus = IngenicoEmvCardNotSupportedStatus.getStatusById(statusId);
        statusResponse.setCardNotSupportedStatus(cardNotSupportedStatus);
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F22_MAC_VERIFICATION);
        IngenicoEmvMacVerifiedStatus macVerifiedStatus = IngenicoEmvMacVerifiedStatus.getStatusById(statusId);
        statusResponse.setMacVerifiedStatus(macVerifiedStatus);
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F23_POST_CONFIRM_START_TO_WAIT);
        IngenicoEmvPostConfirmationWaitStartedStatus postConfirmationWaitStartedStatus = IngenicoEmvPostConfirmationWaitStartedStatus.getStatusById(statusId);
        statusResponse.setPostConfirmationWaitStartedStatus(postConfirmationWaitStartedStatus);
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F24_SIGNATURE_REQUEST);
        IngenicoEmvSignatureRequestStatus signatureRequestStatus = IngenicoEmvSignatureRequestStatus.getStatusById(statusId);
        statusResponse.setSignatureRequestStatus(signatureRequestStatus);
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F25_TRANSACTION_PREPARATION_SENT);
        IngenicoEmvTransactionPreparationSentStatus transactionPreparationSentStatus = IngenicoEmvTransactionPreparationSentStatus.getStatusById(statusId);
        statusResponse.setTransactionPreparationSentStatus(transactionPreparationSentStatus);
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F26_EMV_FLOW_SUSPENDED);
        IngenicoEmvFlowSuspendedStatus emvFlowSuspendedStatus = IngenicoEmvFlowSuspendedStatus.getStatusById(statusId);
        statusResponse.setFlowSuspendedStatus(emvFlowSuspendedStatus);
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F27_ONLINE_PIN_REQUESTED);
        IngenicoEmvOnlinePinRequestedStatus onlinePinRequestedStatus = IngenicoEmvOnlinePinRequestedStatus.getStatusById(statusId);
        statusResponse.setOnlinePinRequestedStatus(onlinePinRequestedStatus);
        // Kept in its own variable instead of statusId because it is needed again at the end,
        // after statusId has been overwritten by the two contactless reads.
        String currentEmvStep = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F28_CURRENT_EMV_STEP);
        // Mapped with getTransactionStepById rather than getStatusById; this value is stored
        // whether or not the transaction is contactless.
        IngenicoEmvTransactionStep transactionStep = IngenicoEmvTransactionStep.getTransactionStepById(currentEmvStep);
        statusResponse.setTransactionStep(transactionStep);
        parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F29_RESERVED);
        parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F30_RESERVED);
        parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F31_EMV_CASHBACK);
        // F32 is read after F28, but its mapped value decides how F28 is reused below, so both
        // must be in hand before the branch.
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F32_CONTACTLESS_STATUS);
        IngenicoEmvContactlessTransactionStartedStatus contactlessTransactionStartedStatus = IngenicoEmvContactlessTransactionStartedStatus.getStatusById(statusId);
        statusResponse.setContactlessTransactionStartedStatus(contactlessTransactionStartedStatus);
        // The contactless error flag is stored on its own and plays no part in the branch that
        // follows.
        statusId = parameterReader.getParameter(PARAMETER_ID.P33_01_RES_F33_CONTACTLESS_ERROR);
        IngenicoEmvContactlessErrorFlagStatus contactlessErrorFlagStatus = IngenicoEmvContactlessErrorFlagStatus.getStatusById(statusId);
        statusResponse.setContactlessErrorFlagStatus(contactlessErrorFlagStatus);

        // for a started contactless transaction the current EMV step is read as a suspend step
        if (contactlessTransactionStartedStatus == IngenicoEmvContactlessTransactionStartedStatus.STARTED) {
            // Maps the same F28 string already stored as transactionStep through a second enum, so
            // no extra parameter is read. The == test against the enum constant means only the
            // exact STARTED value, not UNKNOWN or any other, reaches this line.
            IngenicoEmvContactlessTransactionSuspendStep contactlessTransactionSuspendStep = IngenicoEmvContactlessTransactionSuspendStep.getTransactionStepById(currentEmvStep);
            statusResponse.setContactlessTransactionSuspendStep(contactlessTransactionSuspendStep);
        }

        // The caller receives this object itself. Because its setters other than
        // setTransactionType are package-private, code outside this package can change only the
        // transaction type.
        return statusResponse;
    }

}

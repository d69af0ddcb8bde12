package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLSessionKeyType;
import com.fenterio.terminal.ingenico.IngenicoAccountType;
import com.fenterio.terminal.ingenico.IngenicoPaymentType;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.IngenicoSignatureRequestReason;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationConfirmation;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoExtraChargeLookupRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoGratuityEntryResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoSignatureCaptureResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoTransactionFlowAuthorizationRequest;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

import java.util.EnumSet;
import java.util.List;

/**
 * Used to encapsulate the callback methods for transactions.
 */
public interface IngenicoDefaultTransactionFlowListener {

    /**
     * Used to notify listener about current RBA status.
     * @param status - current RBA status
     */
    void onStatusUpdate(IngenicoRbaWrapperStatus status);

    /**
     * Used to notify the listener that configuration operation failed and session keys are required.
     * @param requiredSessionKeys - collection of required session keys
     */
    void onConfigurationRequiresSessionKeys(EnumSet<ECLSessionKeyType> requiredSessionKeys);

    /**
     * Used to notify the listener that a signature is required.
     * @param reason - signature request reason
     */
    void onSignatureRequired(IngenicoSignatureRequestReason reason);

    /**
     * Used to notify the listener that language was changed on card reader device.
     * @param languageInformation - language information
     */
    void onLanguageChangedOnCardReader(ECLLanguageInformation languageInformation);

    /**
     * Used to notify the listener that authorization data is available.
     * @param authRequest - authorization request
     */
    void onAuthRequestDataAvailable(IngenicoTransactionFlowAuthorizationRequest authRequest);

    /**
     * Used to notify the listener that other authorization response was received.
     */
    void onIgnoredAuthResponse();

    /**
     * Used to notify the listener that signature data is available.
     * @param response - signature response
     */
    void onSignatureCaptureDataAvailable(IngenicoSignatureCaptureResponse response);

    /**
     * Used to notify the listener that authorization data is available.
     * @param emvAuthorizationRequest - EMV authorization request
     */
    void onEmvAuthRequestDataAvailable(IngenicoEmvAuthorizationRequest emvAuthorizationRequest);

    /**
     * Used to notify the listener that authorization confirmation data is available.
     * @param emvAuthorizationConfirmation - EMV authorization confirmation
     */
    void onEmvAuthConfirmationDataAvailable(IngenicoEmvAuthorizationConfirmation emvAuthorizationConfirmation);

    /**
     * Used to notify the listener that an account type selection is required.
     * @param extAccountTypes - possible account types
     */
    void onExtAccountTypeSelectionRequired(EnumSet<IngenicoAccountType> extAccountTypes);

    /**
     * Used to notify the listener that another event was received while waiting for an account type selection.
     */
    void onIgnoredExtAccountTypeSelectionResponse();

    /**
     * Used to notify the listener that an EMV application selection is required.
     * @param applications - possible EMV applications
     */
    void onEmvExtApplicationSelectionRequired(List<ECLEmvApplication> applications);

    /**
     * Used to notify the listener that another event was received while waiting for an application selection.
     */
    void onIgnoredEmvExtApplicationSelectionResponse();

    /**
     * Used to notify the listener that a payment type selection is required.
     * @param extPaymentTypes - possible payment types
     */
    void onExtPaymentTypeSelectionRequired(EnumSet<IngenicoPaymentType> extPaymentTypes);

    /**
     * Used to notify the listener that another event was received while waiting for a payment type selection.
     */
    void onIgnoredExtPaymentTypeSelectionResponse();

    /**
     * Used to notify the listener that extra charge lookup is required.
     * @param data - extra charge info
     */
    void onExtraChargeLookupRequestDataAvailable(IngenicoExtraChargeLookupRequest data);

    /**
     * Used to notify the listener that another response was received while waiting for the extra charge lookup.
     */
    void onIgnoredExtraChargeLookupOutcome();

    /**
     * Used to notify the listener that EMV transaction failed.
     * @param rbaWrapperError - error
     */
    void onEmvTransactionFailed(IngenicoRbaWrapperError rbaWrapperError);

    /**
     * Used to notify the listener that EMV transaction completed.
     */
    void onEmvTransactionCompleted();

    /**
     * Used to notify the listener when gratuity amount is available.
     * @param response - amount and card data
     */
    void onGratuityEntryAvailable(IngenicoGratuityEntryResponse response);

    /**
     * Used to notify the listener when an event other than the expected EMV transaction start was received.
     */
    void onIgnoredEmvTransactionStart();

    /**
     * Used to notify the listener when an event other than the expected EMV transaction end was received.
     */
    void onIgnoredEmvTransactionEnd();
}

/*
 * Determines the payment type for a card-present transaction. start first drops DEBIT when the
 * device reports no PIN CVM support. It then either reports the only remaining type at once, has
 * IngenicoOperation show a selection form on the terminal, or, when the server configuration puts
 * cardholder input in the POS, hands the allowed set to the listener to collect the choice
 * externally. A terminal answer arrives as an M24 form-entry message in handleRbaMessage, and an
 * external answer arrives through handleExtResponse. Each answer ends in
 * onTransactionPaymentTypeSelectionAvailable or onTransactionPaymentTypeSelectionFailure on the
 * listener, except a form exit of "8", which produces no listener call.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLTerminalCardholderInputMode;
import com.fenterio.commerce.datatype.ECLTriState;
import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.fenterio.terminal.ingenico.IngenicoConfigurationHelper;
import com.fenterio.terminal.ingenico.IngenicoPaymentType;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.IngenicoShowFormExitStatus;
import com.fenterio.terminal.ingenico.dto.IngenicoExtPaymentTypeSelectionResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoExtResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoPaymentTypeSelectionRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoTerminalConfiguration;
import com.fenterio.terminal.ingenico.error.IngenicoRbaErrorMapper;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoPaymentTypeSelectionOperationListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowPaymentTypeSelectionListener;
import com.alnolix.rba_sdk.MESSAGE_ID;
import com.alnolix.rba_sdk.PARAMETER_ID;

import java.util.EnumSet;
import java.util.Set;

public class PaymentTypeSelectionTransactionState extends TransactionState implements IngenicoPaymentTypeSelectionOperationListener {

    private IngenicoRbaWrapper wrapper;
    private TransactionFlowPaymentTypeSelectionListener listener = null;
    private IngenicoOperation operation = null;
    /**
     * Filled by setAllowedPaymentTypes and pruned in startSelection; because the DEBIT removal
     * changes this set, debit stays removed until the setter is called again.
     */
    private final EnumSet<IngenicoPaymentType> paymentTypes = EnumSet.noneOf(IngenicoPaymentType.class);

    public void initialize(IngenicoRbaWrapper theWrapper,
                      TransactionFlowPaymentTypeSelectionListener transactionFlowPaymentTypeSelectionListener) {

        this.wrapper = theWrapper;
        this.listener = transactionFlowPaymentTypeSelectionListener;
        this.operation = new IngenicoOperation(theWrapper);
        this.operation.setPaymentTypeSelectionListener(this);
    }

    @Override
    public TransactionStateType getStateType() {
        return TransactionStateType.PAYMENT_TYPE_SELECTION;
    }

    @Override
    public void start() {
        startSelection();
    }

    @Override
    public void handleRbaMessage(MESSAGE_ID messageId) {

        // Only the form-entry result is handled here; every other message is just logged as
        // unhandled.
        if (messageId == MESSAGE_ID.M24_FORM_ENTRY) {

            // The raw exit type string is kept because it is needed below for the "8" check as
            // well as for mapping to an exit status.
            String exitStatusId = RbaOperation.getStringParam(PARAMETER_ID.P24_RES_EXIT_TYPE);

            IngenicoShowFormExitStatus exitStatus = IngenicoShowFormExitStatus.getExitStatusById(exitStatusId);
            if (exitStatus == IngenicoShowFormExitStatus.SUCCESS) {
                String keyId = RbaOperation.getStringParam(PARAMETER_ID.P24_RES_KEYID);
                // Keys A to E are turned into a payment type through getPaymentTypeById; any other
                // key, including an empty string, is reported as a cancelled-on-device failure.
                switch (keyId) {
                    case "A":
                    case "B":
                    case "C":
                    case "D":
                    case "E":
                        this.listener.onTransactionPaymentTypeSelectionAvailable(IngenicoPaymentType.getPaymentTypeById(keyId));
                        break;
                    case "":
                    default:
                        this.listener.onTransactionPaymentTypeSelectionFailure(IngenicoRbaWrapperError.AmountVerificationError.CancelledOnDevice);
                        break;
                }
            } else if (!"8".equals(exitStatusId)) { //exit id 8 is ignored
                IngenicoRbaWrapperError error = IngenicoRbaErrorMapper.convertShowFormErrorToWrapperError(exitStatus);
                this.listener.onTransactionPaymentTypeSelectionFailure(error);
            }
        } else {
            logUnhandledRbaMessage(messageId);
        }
    }

    @Override
    public void handleExtResponse(IngenicoExtResponse extResponse) {
        // Only the payment-type subclass carries a selection; any other external response is
        // reported as InvalidExtCallbackResponse.
        if (extResponse instanceof IngenicoExtPaymentTypeSelectionResponse) {
            IngenicoPaymentType paymentType = ((IngenicoExtPaymentTypeSelectionResponse) extResponse).getPaymentType();
            listener.onTransactionPaymentTypeSelectionAvailable(paymentType);
        } else {
            listener.onTransactionPaymentTypeSelectionFailure(IngenicoRbaWrapperError.TransactionError.InvalidExtCallbackResponse);
        }
    }

    @Override
    public boolean requiresCardPresent() {
        return true;
    }

    ////////////////////////////////////////////////////////
    /////////////////// SETTERS ///////////////////////////
    ///////////////////////////////////////////////////////

    public void setAllowedPaymentTypes(Set<IngenicoPaymentType> allowedPaymentTypes) {
        // Clearing first makes each call a full replacement; a null argument leaves no allowed
        // types.
        this.paymentTypes.clear();
        if(allowedPaymentTypes != null) {
            this.paymentTypes.addAll(allowedPaymentTypes);
        }
    }

    ////////////////////////////////////////////////////////
    /////////////////// PRIVATE METHODS ///////////////////
    ///////////////////////////////////////////////////////

    private void startSelection() {

        IngenicoConfigurationHelper configurationHelper = IngenicoConfigurationHelper.getInstance();
        // Only an explicit NO removes DEBIT; a YES or undetermined tri-state result keeps it.
        if (configurationHelper.doesDeviceSupportPinCvm(wrapper) == ECLTriState.NO) {
            paymentTypes.remove(IngenicoPaymentType.DEBIT); //no debit for non secure pin devices
        }

        //if there is only 1 payment type supported, there is no need to prompt the user
        //no need to interact with the terminal...
        if (paymentTypes.size() == 1) {
            this.listener.onTransactionPaymentTypeSelectionAvailable(paymentTypes.iterator().next());
        } else {

            IngenicoTerminalConfiguration serverTerminalConfig = configurationHelper.getServerTerminalConfiguration();

            // Defaults to UNSET so that a missing server configuration leads to the terminal
            // display branch.
            ECLTerminalCardholderInputMode inputMode = ECLTerminalCardholderInputMode.UNSET;

            if (serverTerminalConfig != null) {
                inputMode = serverTerminalConfig.getTerminalCardholderInputMode();
            }

            // Any mode other than IN_POS, UNSET included, shows the selection form on the
            // terminal.
            if (inputMode != ECLTerminalCardholderInputMode.IN_POS) { //Terminal display

                IngenicoPaymentTypeSelectionRequest request = new IngenicoPaymentTypeSelectionRequest();
                request.addAllowedPaymentType(paymentTypes);
                this.operation.startPaymentTypeSelection(request);

            } else {//Server display - Send a callback to the client
                // The listener receives the allowed set to present, and the chosen type comes back
                // through handleExtResponse.
                this.listener.onTransactionExtPaymentTypeSelectionRequestDataAvailable(paymentTypes);
            }
        }
    }

    /////////////////////////////////////////////////////////
    /////////////////// OVERRIDDEN //////////////////////////
    /////////////////////////////////////////////////////////

    @Override
    public void onPaymentTypeSelectionFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
        listener.onTransactionPaymentTypeSelectionFailure(ingenicoRbaWrapperError);
    }

    @Override
    public void onPaymentTypeSelectionStarted() {
        // The operation's start notice is reported to the transaction listener as the
        // PAYMENT_TYPE_SELECTION_STARTED status.
        listener.onStatusUpdate(IngenicoRbaWrapperStatus.PAYMENT_TYPE_SELECTION_STARTED);
    }
}

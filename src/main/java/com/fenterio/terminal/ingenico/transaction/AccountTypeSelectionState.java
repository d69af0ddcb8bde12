/*
 * Asks for a transaction's account type (checking or savings) and reports the answer to the flow
 * listener. The two-argument start must run first to set the listener and the operation, and
 * setAllowedAccountTypes should run before the no-argument start, which chooses the path. If
 * exactly one type is allowed it is reported at once. Otherwise the choice is made either on the
 * device, answered through handleRbaMessage and the operation callbacks, or outside it, answered
 * through handleExtResponse. Each path ends in onTransactionAccountTypeSelectionAvailable or
 * onTransactionAccountTypeSelectionFailure on the same listener.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLTerminalCardholderInputMode;
import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.fenterio.terminal.ingenico.IngenicoAccountType;
import com.fenterio.terminal.ingenico.IngenicoConfigurationHelper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.IngenicoShowFormExitStatus;
import com.fenterio.terminal.ingenico.dto.IngenicoAccountTypeSelectionRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoExtAccountTypeSelectionResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoExtResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoTerminalConfiguration;
import com.fenterio.terminal.ingenico.error.IngenicoRbaErrorMapper;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoAccountTypeSelectionOperationListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowAccountTypeSelectionListener;
import com.alnolix.rba_sdk.MESSAGE_ID;
import com.alnolix.rba_sdk.PARAMETER_ID;

import java.util.EnumSet;

/**
 * Catches the response from the SDK for the account type selection operation.
 */
public class AccountTypeSelectionState extends TransactionState implements IngenicoAccountTypeSelectionOperationListener {

    /** The account type listener. */
    private TransactionFlowAccountTypeSelectionListener accountTypeListener = null;

    /** The operation. */
    private IngenicoOperation operation = null;

    /** The allowed account types. */
    private final EnumSet<IngenicoAccountType> allowedAccountTypes = EnumSet.<IngenicoAccountType> noneOf(IngenicoAccountType.class);

    /**
     * Sets the listener and creates the operation for the given wrapper.
     */
    public void start(final IngenicoRbaWrapper inWrapper, final TransactionFlowAccountTypeSelectionListener inAccountTypeSelectionListener) {

        // Every callback in this class goes through this listener, so the no-argument start or a
        // callback would fail with a NullPointerException if this method had not run first.
        this.accountTypeListener = inAccountTypeSelectionListener;
        this.operation = new IngenicoOperation(inWrapper);
        // Registers this state so that the operation's started and failure events come back to
        // onAccountTypeSelectionStarted and onAccountTypeSelectionFailure.
        this.operation.setAccountTypeSelectionListener(this);
    }

    @Override
    public TransactionStateType getStateType() {

        return TransactionStateType.ACCOUNT_TYPE_SELECTION;
    }

    @Override
    public void start() {

        this.chooseAccountType();
    }

    @Override
    public void handleRbaMessage(final MESSAGE_ID messageId) {

        // Only the form-entry result carries the cardholder's choice; every other message falls
        // through to the log.
        if (messageId == MESSAGE_ID.M24_FORM_ENTRY) {
            final String exitStatusId = RbaOperation.getStringParam(PARAMETER_ID.P24_RES_EXIT_TYPE);
            // The raw exit status string is kept as well, because the failure branch below tests
            // it directly and not the mapped enum.
            final IngenicoShowFormExitStatus exitStatus = IngenicoShowFormExitStatus.getExitStatusById(exitStatusId);
            if (exitStatus == IngenicoShowFormExitStatus.SUCCESS) {
                // On success the pressed key identifies the account: "1" gives CHECKING and "3"
                // gives SAVINGS.
                final String keyId = RbaOperation.getStringParam(PARAMETER_ID.P24_RES_KEYID);
                switch (keyId) {
                case "1":
                    this.accountTypeListener.onTransactionAccountTypeSelectionAvailable(IngenicoAccountType.CHECKING);
                    break;
                case "3":
                    this.accountTypeListener.onTransactionAccountTypeSelectionAvailable(IngenicoAccountType.SAVINGS);
                    break;
                default:
                	// Any other key, such as "2", is reported as a general error and not as a
                	// selection.
                	this.accountTypeListener.onTransactionAccountTypeSelectionFailure(IngenicoRbaWrapperError.GeneralError.GeneralError);
                }
            } else if (!"8".equals(exitStatusId)) {// exit status "8" is not reported as a failure
                // Failed exits are mapped to a wrapper error first, so the listener only ever sees
                // wrapper errors.
                final IngenicoRbaWrapperError error = IngenicoRbaErrorMapper.convertShowFormErrorToWrapperError(exitStatus);
                this.accountTypeListener.onTransactionAccountTypeSelectionFailure(error);
            }
        } else {
            // Messages this state does not expect are logged and otherwise ignored.
            this.logUnhandledRbaMessage(messageId);
        }
    }
    
    @Override
    public void handleExtResponse(final IngenicoExtResponse extResponse) {

        // The external reply must be the account-type response type; its account type is passed on
        // unchanged.
        if (extResponse instanceof IngenicoExtAccountTypeSelectionResponse) {
            final IngenicoAccountType accountType = ((IngenicoExtAccountTypeSelectionResponse) extResponse).getAccountType();
            this.accountTypeListener.onTransactionAccountTypeSelectionAvailable(accountType);
        } else {
            // Any other response type is reported as InvalidExtCallbackResponse rather than being
            // ignored.
            this.accountTypeListener.onTransactionAccountTypeSelectionFailure(IngenicoRbaWrapperError.TransactionError.InvalidExtCallbackResponse);
        }
    }

    @Override
    public boolean isConfirmationRequired() {

        // Fixed for this state: it always reports true, whatever the allowed types or the path
        // taken.
        return true;
    }

    /**
     * Sets the allowed account types.
     * 
     * @param inAccountTypes
     *            the new allowed account types
     */
    public void setAllowedAccountTypes(final EnumSet<IngenicoAccountType> inAccountTypes) {

        // Copies the elements into this state's own set, so later changes to the caller's set do
        // not affect the choice. A null argument leaves the set empty.
        this.allowedAccountTypes.clear();
        if (inAccountTypes != null) {
            this.allowedAccountTypes.addAll(inAccountTypes);
        }
    }

    /**
     * Choose account type.
     */
    private void chooseAccountType() {

        // Example: with the allowed types {SAVINGS}, SAVINGS is reported without prompting. With
        // none or with two types, the choice is made on the device or outside it.
        if (this.allowedAccountTypes.size() == 1) {
            this.accountTypeListener.onTransactionAccountTypeSelectionAvailable(this.allowedAccountTypes.iterator().next());
        } else {
            final IngenicoConfigurationHelper configurationHelper = IngenicoConfigurationHelper.getInstance();
            final IngenicoTerminalConfiguration serverTerminalConfig = configurationHelper.getServerTerminalConfiguration();

            // A missing server terminal configuration leaves the mode UNSET, which takes the
            // on-device path below.
            ECLTerminalCardholderInputMode inputMode = ECLTerminalCardholderInputMode.UNSET;
            if (serverTerminalConfig != null) {
                inputMode = serverTerminalConfig.getTerminalCardholderInputMode();
            }

            // Every mode other than IN_POS shows the selection on the device, offering only the
            // allowed types. The answer arrives through handleRbaMessage.
            if (inputMode != ECLTerminalCardholderInputMode.IN_POS) {
                final IngenicoAccountTypeSelectionRequest request = new IngenicoAccountTypeSelectionRequest();
                request.addAllowedAccountType(this.allowedAccountTypes);
                this.operation.startAccountTypeSelection(request);
            } else {
                // In IN_POS mode the allowed types are handed to the listener instead, and the
                // answer comes back later through handleExtResponse.
                this.accountTypeListener.onTransactionExtAccountTypeSelectionRequestDataAvailable(this.allowedAccountTypes);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenterio.terminal.ingenico.operation.listener.IngenicoAccountTypeSelectionOperationListener#
     * onAccountTypeSelectionFailure(com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError)
     */
    @Override
    public void onAccountTypeSelectionFailure(final IngenicoRbaWrapperError inError) {

        // Operation failures are forwarded unchanged to the flow listener.
        this.accountTypeListener.onTransactionAccountTypeSelectionFailure(inError);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenterio.terminal.ingenico.operation.listener.IngenicoAccountTypeSelectionOperationListener#onAccountTypeSelectionStarted ()
     */
    @Override
    public void onAccountTypeSelectionStarted() {

        // Only a status update is sent here; the selection itself arrives later.
        this.accountTypeListener.onStatusUpdate(IngenicoRbaWrapperStatus.ACCOUNT_TYPE_SELECTION_STARTED);

    }

}

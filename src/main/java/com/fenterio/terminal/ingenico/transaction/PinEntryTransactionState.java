/*
 * Collects a PIN on the terminal for the transaction. initialize binds an IngenicoOperation to the
 * wrapper with this state as its PIN listener, and start() sends a PIN entry request carrying the
 * account number staged through setAccountNumber. When the terminal answers with an M31 message,
 * handleRbaMessage reads the response status from the operation. On success it reads the PIN data
 * from the wrapper through IngenicoPinDataBuilder and passes it on; otherwise it maps the status
 * to an error and reports a failure.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.terminal.ingenico.IngenicoPinData;
import com.fenterio.terminal.ingenico.IngenicoPinDataBuilder;
import com.fenterio.terminal.ingenico.IngenicoPinEntryResponseStatus;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.dto.IngenicoPinEntryRequest;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoPinEntryOperationListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowPinEntryListener;
import com.alnolix.rba_sdk.MESSAGE_ID;

public class PinEntryTransactionState extends TransactionState implements IngenicoPinEntryOperationListener {

    /**
     * Created once per state and reused for every PIN read.
     */
    private final IngenicoPinDataBuilder pinDataBuilder = new IngenicoPinDataBuilder();
    private TransactionFlowPinEntryListener listener = null;
    private IngenicoOperation operation = null;
    private String accountNumber = null;
    /**
     * Kept so that deliverPinData can read the PIN data from the wrapper after entry completes.
     */
    private IngenicoRbaWrapper wrapper;

    public void initialize(IngenicoRbaWrapper theWrapper, TransactionFlowPinEntryListener transactionFlowPinEntryListener) {
        this.listener = transactionFlowPinEntryListener;
        this.wrapper = theWrapper;
        this.operation = new IngenicoOperation(theWrapper);
        this.operation.setPinEntryListener(this);
    }

    @Override
    public TransactionStateType getStateType() {
        return TransactionStateType.PIN_ENTRY;
    }

    @Override
    public void start() {
        startPinEntry();
    }

    @Override
    public void handleRbaMessage(MESSAGE_ID messageId) {

        if (messageId == MESSAGE_ID.M31_PIN_ENTRY) {
            // The outcome is taken from the operation's parsed status, not from the message ID
            // alone.
            IngenicoPinEntryResponseStatus responseStatus = operation.getPinEntryResponseStatus();
            // Each failure status maps to its own PinEntryError, and UNKNOWN maps to a general
            // error; a status with no case here produces no callback.
            switch (responseStatus) {
                case PIN_ENTERED:
                    deliverPinData();
                    break;
                case REQUEST_DECLINED:
                    // Device-reported failures go through onPinEntryFailure, the same path the
                    // operation uses for its own failures, so the listener sees a single failure
                    // channel.
                    onPinEntryFailure(IngenicoRbaWrapperError.PinEntryError.RequestDeclined);
                    break;
                case CANCELLED_ON_DEVICE:
                    onPinEntryFailure(IngenicoRbaWrapperError.PinEntryError.CancelledOnDevice);
                    break;
                case PIN_TOO_SHORT:
                    onPinEntryFailure(IngenicoRbaWrapperError.PinEntryError.PinLengthTooShort);
                    break;
                case INVALID_KEY_INDEX:
                    onPinEntryFailure(IngenicoRbaWrapperError.PinEntryError.InvalidKeyIndex);
                    break;
                case PIN_KEY_PRESSED:
                    onPinEntryFailure(IngenicoRbaWrapperError.PinEntryError.PinKeyPressed);
                    break;
                case INVALID_PROMPT:
                    onPinEntryFailure(IngenicoRbaWrapperError.PinEntryError.InvalidPrompt);
                    break;
                case ACCOUNT_NUMBER_MISMATCH:
                    onPinEntryFailure(IngenicoRbaWrapperError.PinEntryError.AccountNumberMismatch);
                    break;
                case UNKNOWN:
                    onPinEntryFailure(IngenicoRbaWrapperError.GeneralError.GeneralError);
                    break;
            }

        } else {

            logUnhandledRbaMessage(messageId);
        }
    }

    ///////////////////////////////////////////////////////////
    ///////////////////// SETTERS /////////////////////////////
    ///////////////////////////////////////////////////////////

    public void setAccountNumber(String accountNumber) {
        // Read only when start builds the request, so it must be set beforehand; a null value is
        // placed into the request unchanged.
        this.accountNumber = accountNumber;
    }

    ////////////////////////////////////////////////////////
    /////////////////// PRIVATE METHODS ///////////////////
    ///////////////////////////////////////////////////////

    private void startPinEntry() {
        IngenicoPinEntryRequest request = new IngenicoPinEntryRequest();
        request.setAccountNumber(this.accountNumber);
        this.operation.startPinEntry(request);
    }

    private void deliverPinData() {

        //Retrieve the PIN details at this point
        IngenicoPinData pinData = this.pinDataBuilder.readPinData(wrapper);
        // The listener is read once into a local variable and checked, so PIN data is simply not
        // delivered when no listener was set.
        TransactionFlowPinEntryListener pinEntryListener = this.listener;
        if (pinEntryListener != null) {
            pinEntryListener.onPinEntryDataAvailable(pinData);
        }
    }

    /**
     * Pass Status updates to the listener
     */
    @Override
    public void onPinEntryFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
        listener.onPinEntryFailure(ingenicoRbaWrapperError);
    }

    @Override
    public void onPinEntryStarted() {
        // The operation's start notice is reported to the transaction listener as the
        // PIN_ENTRY_STARTED status.
        listener.onStatusUpdate(IngenicoRbaWrapperStatus.PIN_ENTRY_STARTED);
    }

}

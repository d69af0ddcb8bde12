/*
 * Makes sure no EMV card is left in the reader before the flow continues. If a card is inserted,
 * it shows the predefined "remove card" message and waits for a removed status in handleStatus.
 * Otherwise it reports removal at once. Both paths end in the single listener callback removed,
 * which may run during start or later.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.terminal.ingenico.CardStatusResponse;
import com.fenterio.terminal.ingenico.IngenicoCardStatus;
import com.fenterio.terminal.ingenico.IngenicoDeviceState;
import com.fenterio.terminal.ingenico.IngenicoEmvCardInsertedStatus;
import com.fenterio.terminal.ingenico.IngenicoPredefinedMessageType;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.dto.IngenicoDeviceInformation;
import com.fenterio.terminal.ingenico.dto.IngenicoShowPredefinedMessageRequest;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;

public class EmvTransactionRemoveCardState extends TransactionState {
    /**
     * Pause in milliseconds taken before the status read, only when the device information is
     * missing or shows a UPP device.
     */
    private static final long REMOVE_CARD_DELAY_MS = 300L;

    /**
     * The only callback, fired once the card is confirmed to be out.
     */
    public interface Listener {
        void removed();
    }

    /**
     * Created from the same wrapper in the constructor and used only for the EMV status read.
     */
    private final IngenicoOperation operation;
    private final IngenicoRbaWrapper wrapper;
    private final Listener listener;

    public EmvTransactionRemoveCardState(IngenicoRbaWrapper theWrapper, Listener listener) {
        this.operation = new IngenicoOperation(theWrapper);
        this.wrapper = theWrapper;
        this.listener = listener;
    }

    @Override
    public TransactionStateType getStateType() {
        return TransactionStateType.EMV_TXN_REMOVE_CARD;
    }

    @Override
    public void start() {
        final IngenicoDeviceInformation information = IngenicoDeviceState.getInstance().getDeviceInformation();

        // Missing device information is treated like a UPP device, so the delay also applies when
        // nothing is known.
        if (information == null || information.isUppDevice()) {
            try {
                Thread.sleep(REMOVE_CARD_DELAY_MS);
            } catch (final InterruptedException interruptedException) {//SUPPRESS CHECKSTYLE IgnoredExceptions
                // An interrupted sleep is logged and the status check still goes ahead.
                this.commerceLogger.error("Could not delay 33.01 status message to RBA");
            }
        }

        if (this.operation.getEmvStatus().getCardInsertedStatus() == IngenicoEmvCardInsertedStatus.INSERTED) {
            final IngenicoShowPredefinedMessageRequest request = new IngenicoShowPredefinedMessageRequest();
            request.setPredefinedMessageType(IngenicoPredefinedMessageType.REMOVE_CARD);
            // No callback is passed for the message, so completion relies on the card status
            // arriving in handleStatus.
            IngenicoOperation.showPredefinedMessage(this.wrapper, request, null);
        } else {
            // No card is inserted, so removal is reported at once without any prompt.
            this.listener.removed();
        }
    }

    @Override
    public void handleStatus(CardStatusResponse status) {
        // Other card statuses are ignored, so the state keeps waiting until REMOVED arrives.
        if (status.getCardStatus() == IngenicoCardStatus.REMOVED) {
            this.listener.removed();
        }
    }

}

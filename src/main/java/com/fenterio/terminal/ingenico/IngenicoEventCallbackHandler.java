/*
 * Turns each RBA device message into a typed Response and hands it to the most recently registered
 * CommandResponseQueue. Queues register themselves, receive a back-link to this handler, and
 * unregister when finished, so the list behaves like a stack where only the top entry receives
 * responses. Some messages only clear their parameters and forward nothing. The EMV preparation
 * message also notifies the wrapper before its response is queued. handleResponse lets other code
 * push a response through the same routing.
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.alnolix.rba_sdk.EventHandlerInterface;
import com.alnolix.rba_sdk.MESSAGE_ID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as both the RBA hardware request callback handler as well
 * as the initial handler for events sent by the RBA.
 *
 */
public class IngenicoEventCallbackHandler implements RbaOperation.MessageNotification, EventHandlerInterface {

    private static final Logger slf4jLogger = LoggerFactory.getLogger(IngenicoEventCallbackHandler.class);
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(slf4jLogger);

    private final IngenicoRbaWrapper wrapper;
    /**
     * Already a synchronized list, but compound steps such as contains-then-add and size-then-get
     * also lock it explicitly, so each step sees one consistent list.
     */
    private final List<CommandResponseQueue> processors;

    public IngenicoEventCallbackHandler(IngenicoRbaWrapper theWrapper) {
        this.wrapper = theWrapper;
        this.processors = Collections.synchronizedList(new ArrayList<>());
    }

    public void registerProcessor(CommandResponseQueue processor) {
        synchronized (processors) {
            // A duplicate registration is ignored entirely: the processor does not move to the end
            // and does not become current again.
            if (!processors.contains(processor)) {
                processor.setEventCallbackHandler(this);
                processors.add(processor);
                commerceLogger.debug("added processor to EventCallbackHandler - " + processor.hashCode());
            }
        }
    }

    public void unregisterProcessor(CommandResponseQueue processor) {
        synchronized (processors) {
            // Removing a processor that was never registered changes nothing but is still logged.
            processors.remove(processor);
            commerceLogger.debug("removed processor from EventCallbackHandler - " + processor.hashCode());
        }
    }

    /**
     * Same routing as sendToProcessor. A null response, or having no registered processor, drops
     * the response silently.
     */
    public void handleResponse(Response response) {
        if (response != null) {
            CommandResponseQueue processor = this.getCurrentProcessor();
            if (processor != null) {
                processor.addResponse(response);
            }
        }
    }

    @Override
    public void message(final MESSAGE_ID message) {
        commerceLogger.debug("[INGENICO] PinPadMessageCallBack --------- " + message);

        // Stays null for messages that produce no response; sendToProcessor then does nothing.
        Response response = null;
        
        switch (message) {
            case M00_OFFLINE:
                response = new OfflineResponse(message); 
                break;
            case M03_SET_SESSION_KEY:
            	// no response is forwarded for this message
            	break;
            case M04_SET_PAYMENT_TYPE:
				response = new GenericResponse(message);
            	break;
            case M09_SET_ALLOWED_PAYMENT:
            	// Passes the constant rather than the message variable, but in this case branch
            	// both are the same value.
            	response = new CardStatusResponse(MESSAGE_ID.M09_SET_ALLOWED_PAYMENT);
            	break;
            case M10_HARD_RESET:
            	response = new HardResetResponse(message);
            	break;
            case M13_AMOUNT:
            	response = new AmountResponse(message);
            	break;
            case M19_BIN_LOOKUP:
            	response = new ManualCardEntryResponse(message);
            	break;
            case M20_SIGNATURE:
            	response = new SignatureResponse(message);
            	break;
            case M21_NUMERIC_INPUT:
            	response = new NumericInputResponse(message);
            	break;
            case M23_CARD_READ:
            	response = new CardReadResponse(message);
            	break;
            case M24_FORM_ENTRY:
            	response = new FormEntryResponse(message);
            	break;
            case M31_PIN_ENTRY:
            	response = new PinEntryResponse(message);
           		break;
           	case M33_00_EMV_TRANSACTION_INITIATION:
           		response = new EmvInitiationResponse(message);
           		break;
            case M33_01_EMV_STATUS:
				response = new EmvStatusResponse(message);
            	break;
            case M33_02_EMV_TRANSACTION_PREPARATION_RESPONSE:
            	// The wrapper is marked before the response is queued, so the mark is already in
            	// place when the processor sees the preparation response. A null wrapper only
            	// skips the mark.
            	if (wrapper != null) {
            		wrapper.markTransactionPreparationResponseReceived();
            	}
            	response = new EmvPreparationResponse(message);
            	break;
			case M33_03_EMV_AUTHORIZATION_REQUEST:
				response = new EmvAuthorizationRequestResponse(message);
				break;
			case M33_04_EMV_AUTHORIZATION_RESPONSE:
				response = new EmvAuthorizationResponse(message);
				break;
			case M33_05_EMV_AUTHORIZATION_CONFIRMATION:
				response = new EmvAuthorizationConfirmationResponse(message);
				break;
			case M33_06_EMV_TERMINATE:
				response = new EmvTerminateResponse(message);
				break;
			case M33_07_EMV_TERMINAL_CAPABILITIES:
				response = new EmvTerminalCapabilitiesResponse(message);
				break;
			case M33_11_EMV_EXTERNAL_AID_SELECT_NOTIFICATION:
				response = new EmvExtApplicationSelectionRequestResponse(message);
				break;
            case M35_MENU:
            	response = new MenuResponse(message);
				break;
            case M50_AUTHORIZATION:
            	response = new AuthorizationResponse(message);
				break;
            case M58_DISCOVER_DEVICES:
            	response = new DiscoverDevicesResponse(message);
				break;
            case M62_FILE_WRITE:
            	response = new FileWriteResponse(message);
				break;

			// MAC messages only clear their parameters; no response is forwarded
			case M80_MAC_CALCULATION:
			case M81_MAC_VERIFICATION:
            	IngenicoOperation.clearMessageParameters(message);
            	break;

            // Any message not listed here has its parameters cleared and produces no response.
            default:
            	IngenicoOperation.clearMessageParameters(message);
            	break;
        }

        sendToProcessor(response);
    }

    private void sendToProcessor(Response response) {
        if (response != null) {
            CommandResponseQueue processor = this.getCurrentProcessor();
            if (processor != null) {
                processor.addResponse(response);
            }
        }
    }

    /**
     * The older callback delegates to message, so both callback styles go through the same mapping
     * and routing.
     */
    @Deprecated
    @Override
    public void PinPadMessageCallBack(MESSAGE_ID message_id) {
        message(message_id);
    }

    /**
     * Picks the last element, which is the most recently registered processor. For example, with
     * three registered, size is 3 and index 2 is returned. Returns null when the list is empty.
     */
    private CommandResponseQueue getCurrentProcessor() {
        CommandResponseQueue processor = null;
        synchronized (processors) {
            final int size = processors.size();
            if (size > 0) {
                processor = processors.get(size - 1);
                commerceLogger.debug("retrieved processor from EventCallbackHandler (size = " + size + ") - " + processor.hashCode());
            }
        }
        return processor;
    }
}

/*
 * No-op ResponseHandler: every callback ignores its response, and only the EMV authorization
 * confirmation callback does anything, which is to write a debug line. The class is concrete and
 * not final, so a subclass can override just the callbacks it needs and inherit silent handling
 * for the rest, including the catch-all handle(Response).
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.ingenico.transaction.DefaultTransactionFlow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultResponseHandler implements ResponseHandler {

	/**
	 * The logger is keyed to DefaultTransactionFlow, so this handler's messages appear under that
	 * class's category in the logging configuration.
	 */
	private static final Logger logger = LoggerFactory.getLogger(DefaultTransactionFlow.class);
	/**
	 * Wraps the slf4j logger in CommerceLogger, which the debug call below goes through.
	 */
	private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);
	
	@Override
	public void handleOffline(OfflineResponse offlineResponse) {
	}

	@Override
	public void handleCardRead(CardReadResponse cardReadResponse) {
	}

	@Override
	public void handleCardStatus(CardStatusResponse cardStatusResponse) {
	}

	@Override
	public void handleHardReset(HardResetResponse hardResetResponse) {
	}

	@Override
	public void handleAmount(AmountResponse amountResponse) {
	}

	@Override
	public void handleDiscoverDevices(DiscoverDevicesResponse discoverDevicesResponse) {
	}

	@Override
	public void handleSignature(SignatureResponse signatureResponse) {
	}

	@Override
	public void handleNumericInput(NumericInputResponse numericInputResponse) {
	}

	@Override
	public void handleFormEntry(FormEntryResponse formEntryResponse) {
	}

	@Override
	public void handlePinEntry(PinEntryResponse pinEntryResponse) {
	}

	@Override
	public void handleEmvInitiation(EmvInitiationResponse response) {
	}

	@Override
	public void handleEmvStatus(EmvStatusResponse emvStatusResponse) {
	}

	@Override
	public void handleEmvPreparation(EmvPreparationResponse response) {
	}

	@Override
	public void handleEmvAuthorizationRequest(EmvAuthorizationRequestResponse response) {
	}

	@Override
	public void handleEmvAuthorization(EmvAuthorizationResponse response) {
	}

	/**
	 * The only callback with a side effect: it writes a debug line showing the confirmation
	 * arrived and was deliberately ignored.
	 */
	@Override
	public void handleEmvAuthorizationConfirmation(EmvAuthorizationConfirmationResponse response) {
		commerceLogger.debug("DefaultResponseHandler.handleEmvAuthorizationConfirmation - do nothing");
	}

	@Override
	public void handleEmvTerminate(EmvTerminateResponse response) {
	}

	@Override
	public void handleEmvTerminalCapabilities(EmvTerminalCapabilitiesResponse response) {
	}

	@Override
	public void handleEmvExtApplicationSelectionRequest(EmvExtApplicationSelectionRequestResponse response) {
	}

	@Override
	public void handleAuthorization(AuthorizationResponse authorizationResponse) {
	}

	@Override
	public void handleFileWrite(FileWriteResponse fileWriteResponse) {
	}

	@Override
	public void handle(Response response) {
		//Do nothing for generic response
	}

	@Override
	public void handleMenuResponse(MenuResponse menuEntryResponse) {
	}

	@Override
	public void handleManualCardEntry(ManualCardEntryResponse manualCardEntryResponse) {
	}
}

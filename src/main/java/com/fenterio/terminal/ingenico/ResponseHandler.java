/*
 * Callback interface for double dispatch: each response class's handle(ResponseHandler) calls the
 * method here that matches its own type. Adding a response type therefore means adding a method
 * here and implementing it in every handler, including DefaultResponseHandler.
 */
package com.fenterio.terminal.ingenico;

public interface ResponseHandler {

	/**
	 * Catch-all taking the base Response type; GenericResponse routes here.
	 */
	void handle(Response response);

	void handleAuthorization(AuthorizationResponse authorizationResponse);

	void handleCardRead(CardReadResponse cardReadResponse);

	void handleManualCardEntry(ManualCardEntryResponse manualCardEntryResponse);

	void handleCardStatus(CardStatusResponse cardStatusResponse);

	void handleDiscoverDevices(DiscoverDevicesResponse discoverDevicesResponse);

	void handlePinEntry(PinEntryResponse pinEntryResponse);

	void handleSignature(SignatureResponse signatureResponse);

	void handleNumericInput(NumericInputResponse numericInputResponse);

	void handleFormEntry(FormEntryResponse formEntryResponse);

	void handleMenuResponse(MenuResponse menuEntryResponse);

	void handleHardReset(HardResetResponse hardResetResponse);

	void handleOffline(OfflineResponse offlineResponse);

	void handleAmount(AmountResponse amountResponse);

	void handleEmvTerminalCapabilities(EmvTerminalCapabilitiesResponse response);

	void handleEmvInitiation(EmvInitiationResponse response);

	/**
	 * For EmvStatusResponse this callback is the whole of handle(), because that class does not
	 * call dispatch().
	 */
	void handleEmvStatus(EmvStatusResponse response);

	void handleEmvPreparation(EmvPreparationResponse response);

	void handleEmvExtApplicationSelectionRequest(EmvExtApplicationSelectionRequestResponse response);

	void handleEmvAuthorizationRequest(EmvAuthorizationRequestResponse response);

	void handleEmvAuthorization(EmvAuthorizationResponse response);

	void handleEmvAuthorizationConfirmation(EmvAuthorizationConfirmationResponse response);

	void handleEmvTerminate(EmvTerminateResponse response);

	void handleFileWrite(FileWriteResponse response);
}

/*
 * Declares the callbacks through which device operation results are handed back, grouped by
 * operation. Most groups pair a method that receives a response object or a bare success notice
 * with a method that receives an IngenicoRbaWrapperError. File writing instead reports through a
 * single method carrying a status and a file name. The two authorization requests have one method
 * each and no failure counterpart. Every method is abstract, so adding one here obliges each
 * implementing class to add it too.
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.terminal.ingenico.dto.IngenicoAmountVerificationResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoAuthorizationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoCardReadResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoDeviceStatusResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoKeysUpdateResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoMacValueCalculationResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoMacValueVerificationResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoPinEntryResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoSignatureCaptureResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoRbaWrapperOperationListener {

	/*create & update file process*/
	void onFileWriteStatusUpdate(IngenicoFileWriteStatus fileWriteStatus, String fileName);
	
	/*mac value calculation process*/
	void onMacValueCalculationDataAvailable(IngenicoMacValueCalculationResponse macValueDataResponse);
	/**
	 * The failure callbacks take only the error object, so everything known about what went wrong
	 * has to be read from it.
	 */
	void onMacValueCalculationFailure(IngenicoRbaWrapperError error);

	/*mac session key load*/
	void onMacSessionKeyLoadSuccess();
	/**
	 * MAC session key loading has its own success and failure methods, kept apart from the PIN
	 * session key and session keys loads declared below.
	 */
	void onMacSessionKeyLoadFailure(IngenicoRbaWrapperError error);
	
	/*pin session key load*/
	void onPinSessionKeyLoadSuccess();
	/**
	 * This failure method is separate from the MAC one above, so an implementer must handle the
	 * two key loads independently.
	 */
	void onPinSessionKeyLoadFailure(IngenicoRbaWrapperError error);
	
	
	/*mac value verification process*/
	void onMacValueVerificationDataAvailable(IngenicoMacValueVerificationResponse macValueVerificationData);
	void onMacValueVerificationFailure(IngenicoRbaWrapperError error);

	/*pin entry process*/
	void onPinEntryDataAvailable(IngenicoPinEntryResponse pinEntryResponse);
	void onPinEntryFailure(IngenicoRbaWrapperError error);
	
	/*card read process*/
	void onCardReadDataAvailable(IngenicoCardReadResponse cardReadData);
	void onCardReadFailure(IngenicoRbaWrapperError error);

	/*user amount verification process*/
	void onAmountVerificationAvailable(IngenicoAmountVerificationResponse amountVerificationData);
	void onAmountVerificationFailure(IngenicoRbaWrapperError error);

	
	/*session keys load*/
	void onSessionKeysLoadSuccess();
	/**
	 * This is a third key-load outcome with its own pair of methods, distinct from both the MAC
	 * and PIN session key loads.
	 */
	void onSessionKeysLoadFailure(IngenicoRbaWrapperError error);
	
	/*keys update*/
	void onKeysUpdateCompleted(IngenicoKeysUpdateResponse response);
	/**
	 * Completion here delivers an IngenicoKeysUpdateResponse rather than the no-argument notice
	 * used by the session key loads.
	 */
	void onKeysUpdateFailure(IngenicoRbaWrapperError error);

	/*signature capture*/
	void onSignatureCaptureDataAvailable(IngenicoSignatureCaptureResponse signatureCaptureData);
	void onSignatureCaptureFailure(IngenicoRbaWrapperError error);

	/*authorization request*/
	void onAuthorizationRequest(IngenicoAuthorizationRequest request);
	
	/*emv authorization request*/
	void onEmvAuthorizationRequest(IngenicoEmvAuthorizationRequest authorizationRequest);
	
	/*device status request*/
	void onDeviceStatusCompleted(IngenicoDeviceStatusResponse deviceStatusResponse);
	void onDeviceStatusFailure(IngenicoRbaWrapperError error);
	
	/*reboot request*/
	void onRebootDeviceStarting();
	/**
	 * The reboot group signals starting rather than finishing, and this is the failure counterpart
	 * to that start notice.
	 */
	void onRebootDeviceFailure(IngenicoRbaWrapperError error);
	
	/*reset device state request*/
	void onResetDeviceStateSuccess();
	void onResetDeviceStateFailure(IngenicoRbaWrapperError error);
	
	
	/*show predefined message request*/
	void onShowPredefinedMessageSuccess();
	void onShowPredefinedMessageFailure(IngenicoRbaWrapperError error);
	
	
	/*terminal daily restart time*/
	void onSetDailyRebootTimeSuccess(boolean isSupported);
	/**
	 * The success method of this group carries a boolean, so its success case passes more than a
	 * bare notice.
	 */
	void onSetDailyRebootTimeFailure(IngenicoRbaWrapperError error);


}

/*
 * Decides the outcome of cardholder verification from CVM results that were already gathered, and
 * can capture a signature on the device. The parameterized start must run first. It stores the
 * listener, results, card data, signature option and country, and creates a signature operation
 * that calls back into this state. The no-argument start then evaluates the results. When a
 * signature is pending, the state does one of three things: it skips capture, reports that the
 * device cannot capture, or shows the capture screen and waits for an M20 message routed through
 * handleRbaMessage. Every signature path, capture failures included, ends by reporting
 * verification success to the listener.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLEmvApplicationProviderRid;
import com.fenterio.commerce.datatype.ECLSignatureOption;
import com.fenterio.terminal.ingenico.CardholderValidationOutcome;
import com.fenterio.terminal.ingenico.IngenicoCardData;
import com.fenterio.terminal.ingenico.IngenicoCardSource;
import com.fenterio.terminal.ingenico.IngenicoConfigurationHelper;
import com.fenterio.terminal.ingenico.IngenicoRbaVariables;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.IngenicoSignatureCaptureResponseStatus;
import com.fenterio.terminal.ingenico.IngenicoSignatureRequestReason;
import com.fenterio.terminal.ingenico.dto.IngenicoSignatureCaptureResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaErrorMapper;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError.SignatureCaptureError;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError.TransactionError;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoSignatureCaptureOperationListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowCardholderVerificationListener;
import com.alnolix.rba_sdk.MESSAGE_ID;

/**
 * <h1>Cardholder Verification State (Ingenico Version)</h1>
 * <p>State for the cardholder verification.</p>
 * 
 */
public class CardholderVerificationState extends TransactionState implements IngenicoSignatureCaptureOperationListener {
	
	/**
	 * Receives every outcome of this state and is called without a null check, so the
	 * parameterized start must set it before any other method runs.
	 */
	private TransactionFlowCardholderVerificationListener verificationListener = null;
	private IngenicoOperation signatureOperation = null;
	private CardholderValidationOutcome cvmResults;
	private IngenicoRbaWrapper wrapper;	
	private IngenicoCardData cardData;
	private ECLSignatureOption signatureOption;
	private ECLCountryCode countryCode;
	
	/**
	 * <p>Prepares the cardholder verification with the provided cardholder CVM results.</p>
	 * 
	 * @param theWrapper The wrapper instance being used for this transaction.
	 * @param transactionFlowCardholderVerificationListener The listener to be called when the cardholder verification is complete.
	 */

	public void start(IngenicoRbaWrapper theWrapper, TransactionFlowCardholderVerificationListener transactionFlowCardholderVerificationListener, CardholderValidationOutcome cardholderVerificationMethodResults, IngenicoCardData ingenicoCardData, ECLSignatureOption signatureOption, ECLCountryCode countryCode) {
				
		verificationListener = transactionFlowCardholderVerificationListener;
		cvmResults = cardholderVerificationMethodResults;
		
		// Each parameterized start builds a fresh operation registered with this state as its
		// signature capture listener, so capture-started and capture-failure callbacks come back
		// here.
		signatureOperation = new IngenicoOperation(theWrapper);
		signatureOperation.setSignatureCaptureListener(this);
		this.wrapper = theWrapper;
		this.cardData = ingenicoCardData;
		this.signatureOption = signatureOption;
		this.countryCode = countryCode;
	}
	
	@Override
	public TransactionStateType getStateType() {
		return TransactionStateType.CARDHOLDER_VERIFICATION;
	}

	@Override
	public void start() {
		
		// Must follow the parameterized start, which supplies the CVM results and listener read
		// during evaluation.
		completeVerification();
	}
	
	/**
	 * Some RBA callback messages will need to be handled by the cardholder verification state.  For instance,
	 * an M20 message returns the result of the signature drawing; other messages are logged as unhandled.
	 */
	@Override
	public void handleRbaMessage(MESSAGE_ID messageId){
		
		if (messageId == MESSAGE_ID.M20_SIGNATURE) {
			
			handleSignatureResponse();
		}else{
			
			logUnhandledRbaMessage(messageId);
		}		
	}
	
	private void completeVerification(){
		
		// Successful and unknown results both succeed, and a pending signature goes to
		// requestSignature. A failed result succeeds only on an unattended keyless device. Any
		// other result fails with CardholderVerificationFailed, and a null result fails with
		// CardholderVerificationNotSpecified, both with false as the second argument.
		if (cvmResults != null) {
			
			if (cvmResults.isSuccessful()) {
				
				verificationListener.onCardholderVerificationSuccess();
			} else if(cvmResults.isUnknown()) {
				
				verificationListener.onCardholderVerificationSuccess();
				
			} else if (cvmResults.isSignaturePending()) {
				
				requestSignature();
			} else if (cvmResults.isFailed()) {
				if (IngenicoConfigurationHelper.getInstance().isUnattendedKeylessDevice()) {
					
					verificationListener.onCardholderVerificationSuccess();										
				} else {
					
					verificationListener.onCardholderVerificationFailure(TransactionError.CardholderVerificationFailed, false);
				}
			} else {
				
				verificationListener.onCardholderVerificationFailure(TransactionError.CardholderVerificationFailed, false);
			}
		} else {
			
			verificationListener.onCardholderVerificationFailure(TransactionError.CardholderVerificationNotSpecified, false);
		}
	}
	
	private void requestSignature() {
		boolean skipSignatureCapture = false;
		boolean isOptional = false;
		
		// signatureOption must be non-null, because switching on a null enum throws
		// NullPointerException. OPTIONAL makes the capture screen skippable and DISABLED bypasses
		// capture. ENABLED_MSR_ONLY captures only for SWIPE, SWIPE2 or MANUAL_ENTRY sources and
		// skips for any other source, such as chip. Remaining options keep both flags false, so
		// capture is shown with isOptional false.
		switch (signatureOption) {
		case OPTIONAL:
			isOptional = true;
			break;
		case DISABLED:
			skipSignatureCapture = true;
			break;
		case ENABLED_MSR_ONLY: {
			IngenicoCardSource cardSource = cardData.getCardSource(); 
			if (cardSource == IngenicoCardSource.SWIPE || cardSource == IngenicoCardSource.SWIPE2 || cardSource == IngenicoCardSource.MANUAL_ENTRY) {
				break;
			}
			skipSignatureCapture = true;
		}
		default:
			break;
		}
		
		// Skipping here, unlike completeWithoutCapture, sends no onSignatureRequired notice. For
		// example, an AMEX contactless card on a Canadian terminal succeeds without any signature
		// notice even when signatureOption is OPTIONAL.
		if (skipSignatureCapture || isAmexCanadaProximity()) {
			succeedVerification();
		} else {
			startSignatureCapture(isOptional);
		}
	}
	
	private boolean isAmexCanadaProximity() {
		// All three conditions must hold: terminal country CA, AMEX application provider, and
		// CHIP_PROXIMITY card source.
		return (countryCode == ECLCountryCode.CA &&
				cardData.getApplicationProvider() == ECLEmvApplicationProviderRid.AMEX &&
				cardData.getCardSource() == IngenicoCardSource.CHIP_PROXIMITY);
	}
	
	private void startSignatureCapture(boolean isOptional) {
		// The started status is sent before the code decides whether a screen is shown, so
		// listeners see it even when CVM results report no capture available and the flow falls to
		// completeWithoutCapture.
		verificationListener.onStatusUpdate(IngenicoRbaWrapperStatus.SIGNATURE_VERIFICATION_STARTED);
		// Signature verification is required, continue to signature screen to capture signature
		if (cvmResults.isSignatureCaptureAvailable()) {
			
			// Contactless cards get the screen only when capture is optional or isTouchUppDevice
			// reports true. For example, a non-optional CHIP_PROXIMITY capture on another device
			// goes to completeWithoutCapture.
			if (cardData.getCardSource() != IngenicoCardSource.CHIP_PROXIMITY || isOptional || IngenicoConfigurationHelper.getInstance().isTouchUppDevice()) {
				
				signatureOperation.showSignatureCapture(isOptional);
			} else {
				completeWithoutCapture();
			}
		} else {
			completeWithoutCapture();
		}	
	}
	
	private void handleSignatureResponse() {
		// Signature response has been received.
		
		IngenicoSignatureCaptureResponseStatus signatureResponseStatus = IngenicoRbaVariables.getSignatureCaptureStatus();
		// The outcome is read from IngenicoRbaVariables rather than from the message. Only
		// KEY_PRESSED_ENTER with signature data counts as a capture. ENTER without data becomes
		// NoSignatureDataAvailable, and every other status becomes a failure.
		if (signatureResponseStatus == IngenicoSignatureCaptureResponseStatus.KEY_PRESSED_ENTER) {
			IngenicoSignatureCaptureResponse signatureCaptureResponse = IngenicoRbaVariables.getSignatureCaptureResponse(wrapper);
			// Response has been received
			if (signatureCaptureResponse != null) {
				
				onSignatureCaptured(signatureCaptureResponse);
				
			} else {
				// Failure: Key was pressed, but no signature data available
				onSignatureCaptureFailure(IngenicoRbaWrapperError.SignatureCaptureError.NoSignatureDataAvailable);
			}
		}
		else{
			// The capture status indicates an error
			IngenicoRbaWrapperError signatureCaptureError = IngenicoRbaErrorMapper.convertSignatureCaptureErrorToWrapperError(signatureResponseStatus );
			// Non-enter statuses are translated into a wrapper error by IngenicoRbaErrorMapper
			// before taking the shared failure path.
			onSignatureCaptureFailure(signatureCaptureError);
		}
		
	}
	
	/**
	 * <p>Succeeds the cardholder verification.</p>
	 */
	
	public void succeedVerification() {

		verificationListener.onCardholderVerificationSuccess();
		

	}
	
	/**
	 * <p>Notifies that there's no device available for capturing a signature and triggers the success of verification.</p>
	 */

	public void completeWithoutCapture() {
		
		// Tells the listener that a signature is still required but the device cannot capture it,
		// and then succeeds verification.
		IngenicoSignatureRequestReason signatureRequestReason = IngenicoSignatureRequestReason.CVM_REQUIRED_DEVICE_CAPTURE_NOT_SUPPORTED;		
		verificationListener.onSignatureRequired(signatureRequestReason);
		
		succeedVerification();
		
	}

	public void onSignatureCaptured(IngenicoSignatureCaptureResponse signature) {
		// Both the drawing-completed and verification-completed statuses are sent before the
		// signature data, so the status sequence closes before the data arrives.
		verificationListener.onStatusUpdate(IngenicoRbaWrapperStatus.PIN_PAD_SIGNATURE_DRAWING_COMPLETED);
		verificationListener.onStatusUpdate(IngenicoRbaWrapperStatus.SIGNATURE_VERIFICATION_COMPLETED);

		verificationListener.onSignatureCaptureDataAvailable(signature);
		succeedVerification();
	}

	@Override
	public void onSignatureCaptureStarted() {
		verificationListener.onStatusUpdate(IngenicoRbaWrapperStatus.PIN_PAD_SIGNATURE_DRAWING_STARTED);
	}

	@Override
	public void onSignatureCaptureFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
		verificationListener.onStatusUpdate(IngenicoRbaWrapperStatus.PIN_PAD_SIGNATURE_DRAWING_COMPLETED);
		verificationListener.onStatusUpdate(IngenicoRbaWrapperStatus.SIGNATURE_VERIFICATION_COMPLETED);

		final IngenicoSignatureRequestReason signatureRequestReason;
		// Only CancelledOnDevice maps to the cancelled reason. Any other error, including
		// NoSignatureDataAvailable and mapped status errors, reports
		// CVM_REQUIRED_DEVICE_CAPTURE_ERROR, and verification still succeeds afterwards.
		if (ingenicoRbaWrapperError == SignatureCaptureError.CancelledOnDevice) {
			signatureRequestReason = IngenicoSignatureRequestReason.CVM_REQUIRED_DEVICE_CAPTURE_CANCELLED;
		}else {
			signatureRequestReason = IngenicoSignatureRequestReason.CVM_REQUIRED_DEVICE_CAPTURE_ERROR;
		}
		verificationListener.onSignatureRequired(signatureRequestReason );
		succeedVerification();
	}
	
	@Override
	public boolean handleError(IngenicoRbaWrapperError error){
		// Wrapper errors in this state fail verification with true as the second argument, unlike
		// the false used for CVM result failures, and this method always returns true.
		verificationListener.onCardholderVerificationFailure(error, true );
		
		return true;
	}

}

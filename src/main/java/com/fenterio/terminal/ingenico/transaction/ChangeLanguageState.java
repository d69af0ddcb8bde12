/*
 * Lets the cardholder pick the card reader language on the device from a supplied list, then
 * reports the choice. The parameterized start stores the listener and languages and creates an
 * operation that calls back here. The no-argument start sends the change-language request. The
 * device's M24 form entry reply, routed through handleRbaMessage, becomes a stored card reader
 * language plus a success or failure callback. The initiating state and resume attributes are only
 * held so callers can read them back.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.fenterio.terminal.ingenico.IngenicoRbaVariables;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.IngenicoShowFormExitStatus;
import com.fenterio.terminal.ingenico.dto.IngenicoChangeLanguageRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoChangeLanguageResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaErrorMapper;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoChangeLanguageOperationListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowChangeLanguageListener;
import com.alnolix.rba_sdk.MESSAGE_ID;
import com.alnolix.rba_sdk.PARAMETER_ID;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h1>Change Language State (Ingenico Version)</h1>
 * <p>State for changing the card reader language.</p>
 * 
 *
 */

public class ChangeLanguageState extends TransactionState implements IngenicoChangeLanguageOperationListener {
	private static final Logger logger = LoggerFactory.getLogger(ChangeLanguageState.class);
	private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);
	
	private IngenicoRbaWrapper wrapper;	
	private TransactionFlowChangeLanguageListener listener = null;
	private IngenicoOperation operation = null;	
	private List<ECLLanguageCode> supportedLanguages;

	private final TransactionStateType initiatingState;
	private final Map<String,Object> resumeAttributes;
	/**
	 * Both values are stored unchanged and only returned by the getters; this state never reads
	 * them itself.
	 */
	public ChangeLanguageState(final TransactionStateType initiatingState, final Map<String,Object> resumeAttributes){
		this.initiatingState = initiatingState;
		this.resumeAttributes = resumeAttributes;
	}
	
	public void start(IngenicoRbaWrapper theWrapper, TransactionFlowChangeLanguageListener transactionFlowChangeLanguageListener, List<ECLLanguageCode> supportedLangs) {
				
		listener = transactionFlowChangeLanguageListener;
		this.supportedLanguages = supportedLangs;
		
		operation = new IngenicoOperation(theWrapper);
		operation.setChangeLanguageListener(this);
		this.wrapper = theWrapper;
	}
	
	@Override
	public TransactionStateType getStateType() {
		return TransactionStateType.CHANGE_LANGUAGE;
	}

	@Override
	public void start() {
		// The request is built from supportedLanguages, so the parameterized start must have run
		// first.
		sendLanguageRequest();
	}
	
	private void sendLanguageRequest() {
		IngenicoChangeLanguageRequest request = new IngenicoChangeLanguageRequest(supportedLanguages);
		operation.startChangeLanguage(request);
	}

	/**
	 * Some RBA callback messages will need to be handled by the change language state.  For instance,
	 * an M24 form entry message carries the language selected on the device.
	 */
	@Override
	public void handleRbaMessage(MESSAGE_ID messageId) {		
		if (messageId == MESSAGE_ID.M24_FORM_ENTRY) {
			// The exit type and key id are read from the SDK's current parameters through
			// RbaOperation, not from the message ID passed in.
			String statusValue = RbaOperation.getStringParam(PARAMETER_ID.P24_RES_EXIT_TYPE);
			IngenicoShowFormExitStatus displayStatus = IngenicoShowFormExitStatus.getExitStatusById(statusValue);
			
			// Statuses are checked in order: SUCCESS first, then a raw exit type of "8", which the
			// log message calls a form timeout. That case is only logged, so the listener gets no
			// callback for it. Any other status is mapped to a wrapper error by
			// IngenicoRbaErrorMapper and reported as a failure.
			if (displayStatus == IngenicoShowFormExitStatus.SUCCESS) {
				String response = RbaOperation.getStringParam(PARAMETER_ID.P24_RES_KEYID);
				// Key ids map as "1" English, "2" Spanish and "3" French. Each choice is stored
				// through IngenicoRbaVariables before the listener is told. Any other key is
				// reported as CancelledLanguageSelectionOnDevice.
				switch (response){
					case "1":
						IngenicoRbaVariables.setCardReaderLanguage(wrapper, ECLLanguageCode.ENGLISH);
						listener.onChangeLanguageSuccess( new IngenicoChangeLanguageResponse(ECLLanguageCode.ENGLISH));	
						break;
					case "2":
						IngenicoRbaVariables.setCardReaderLanguage(wrapper, ECLLanguageCode.SPANISH);
						listener.onChangeLanguageSuccess( new IngenicoChangeLanguageResponse(ECLLanguageCode.SPANISH));
						break;
					case "3":
						IngenicoRbaVariables.setCardReaderLanguage(wrapper, ECLLanguageCode.FRENCH);
						listener.onChangeLanguageSuccess( new IngenicoChangeLanguageResponse(ECLLanguageCode.FRENCH));
						break;
					default:						
						listener.onChangeLanguageFailure(IngenicoRbaWrapperError.GratuityFlowError.CancelledLanguageSelectionOnDevice);	
						break;
				}				
			}
			else if ("8".equals(statusValue)) {
				
				// we should not encounter this here
				commerceLogger.warn("ChangeLanguageTransactionState: This is a TIMEOUT on the form; though, we should not encounter that here");
			} 
			else 
			{
				IngenicoRbaWrapperError error = IngenicoRbaErrorMapper
						.convertShowFormErrorToWrapperError(displayStatus);
				listener.onChangeLanguageFailure(error);
			}					

		} else {
			logUnhandledRbaMessage(messageId);
		}
	}
	
	@Override
	public void onChangeLanguageFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {		
		listener.onChangeLanguageFailure(ingenicoRbaWrapperError);		
	}
	
	@Override
	public void onChangeLanguageStarted() {
		listener.onStatusUpdate(IngenicoRbaWrapperStatus.CHANGE_LANGUAGE_STARTED);
	}
	
	public TransactionStateType getInitiatingState(){
		return initiatingState;
	}
	
	public Map<String,Object> getResumeAttributes(){
		return resumeAttributes;
	}

	
}

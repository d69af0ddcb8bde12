/*
 * Decides whether the configuration check must wait for session keys to be loaded before it can
 * continue. Keys are needed only on Canadian terminals that do not use DUKPT PIN encryption, and
 * only while the MAC or PIN session key is missing. In that case a load listener is registered
 * with the configuration helper and the flow listener is asked for both Canadian key types. A
 * successful load re-runs the check, so completion is reported only once both keys are present; a
 * failed load unregisters the listener and reports failure. setListener must be called before
 * enter.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLSessionKeyType;
import com.fenterio.terminal.ingenico.IngenicoConfigurationHelper;
import com.fenterio.terminal.ingenico.PinEncryptionMethod;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoSessionKeysLoadOperationListener;
import com.alnolix.rba_sdk.MESSAGE_ID;

import java.util.EnumSet;

public class CheckForSessionKeysState extends ConfigurationCheckerState {
		
	private ConfigurationCheckerFlowCheckForSessionKeysListener listener = null;
	private final IngenicoConfigurationHelper configurationHelper = IngenicoConfigurationHelper.getInstance();
	private IngenicoSessionKeysLoadOperationListener sessionKeysLoadListener = null;
	
	public void setListener(ConfigurationCheckerFlowCheckForSessionKeysListener listener) {
		this.listener = listener;
	}

	@Override
	public ConfigurationCheckerFlowState getFlowState() {
		return ConfigurationCheckerFlowState.CHECK_FOR_SESSION_KEYS;
	}

	@Override
	public void enter() {
		
		checkSessionKeys();
	}
	
	@Override
	public void handleMessage(MESSAGE_ID messageId) {
		logUnhandledMessage(messageId);
	}
	
	private void checkSessionKeys() {
		
		// sessionKeyTypes stays null whenever no keys are required, so only the requires-keys
		// callback ever receives a set.
		boolean sessionKeysRequired = false;
		EnumSet<ECLSessionKeyType> sessionKeyTypes = null;

		if(configurationHelper.getTerminalCountryCode() == ECLCountryCode.CA){
	
			PinEncryptionMethod pinEncryptionMethod = configurationHelper.getTerminalPinEncryptionMethod();
			
			commerceLogger.debug("ConfigurationCheckerCheckForSessionKeyState::Pin Encryption type: " + pinEncryptionMethod);
			
			// DUKPT terminals need no session keys, so this branch leaves sessionKeysRequired
			// false and the check completes.
			if (configurationHelper.getTerminalPinEncryptionMethod() == PinEncryptionMethod.DUKPT) {
				
				commerceLogger.debug("ConfigurationCheckerCheckForSessionKeyState::doSessionKeysCheck: PIN Encryption DUKPT");
				
			} else if((! configurationHelper.isMacSessionKeyLoaded()) || (! configurationHelper.isPinSessionKeyLoaded())) {	
				
				// Both key types are requested even when only one of the two keys is missing.
				sessionKeyTypes = EnumSet.of(ECLSessionKeyType.CANADA_MAC, ECLSessionKeyType.CANADA_PIN);
				
				sessionKeysRequired = true;
				
				commerceLogger.debug("ConfigurationCheckerCheckForSessionKeyState::doSessionKeysCheck: need to load session key");
			}
		}	
		
		if(sessionKeysRequired) {
			addSessionKeysListener();
			
			listener.onConfigurationCheckerCheckForSessionKeysRequiresSessionKeys(sessionKeyTypes);
		} else{
			// Unregisters any previously added load listener, so later key loads stop re-running
			// this check.
			removeSessionKeysListener();
			
			listener.onConfigurationCheckerCheckForSessionKeysCompleted();
		} 
	}
	
	private void addSessionKeysListener() {
		// The listener is created once and reused, so every add and remove refers to the same
		// instance.
		if (sessionKeysLoadListener == null) {
			sessionKeysLoadListener = new IngenicoSessionKeysLoadOperationListener() {
				@Override
				public void onSessionKeysLoadStarted() {
				}
				
				@Override
				public void onSessionKeysLoadSuccess() {
					// Re-running the check after a load either completes the state or asks for
					// keys again.
					checkSessionKeys();
				}
				
				@Override
				public void onSessionKeysLoadFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
					removeSessionKeysListener();
					listener.onConfigurationCheckerCheckForSessionKeysFailed(ingenicoRbaWrapperError);
				}

				@Override
				public void onMacSessionKeyLoadStarted() {
				}

				@Override
				public void onMacSessionKeyLoadSuccess() {
				}

				@Override
				public void onPinSessionKeyLoadStarted() {
				}

				@Override
				public void onPinSessionKeyLoadSuccess() {
				}
			};
		}

		IngenicoConfigurationHelper.getInstance().addInternalSessionKeysLoadOperationListener(sessionKeysLoadListener);
	}
	
	private void removeSessionKeysListener() {
		if (sessionKeysLoadListener != null) {
			IngenicoConfigurationHelper.getInstance().removeInternalSessionKeysLoadOperationListener(sessionKeysLoadListener);
		}
	}
}

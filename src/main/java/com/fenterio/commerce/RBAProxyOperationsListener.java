/*
 * Relays callbacks from an Ingenico RBA wrapper to the RBATransactionListener objects registered
 * with it, turning each Ingenico response or error into this package's commerce types on the way.
 * Every callback follows the same path: copy the shared listener list while holding the private
 * lock, convert the payload once (RBAWrapperErrorToCommerceError.convert for failures, the private
 * to... helpers or direct constructors for results), then call the matching listener method on
 * each listener in the copy after the lock is released. The add and remove methods change that
 * shared list, and notifyDisconnected empties it and sends one final error to the listeners that
 * were removed. A listener gets a callback only if it is in the list when the copy is taken, so it
 * must be registered before the device result arrives.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.ingenico.IngenicoCardSource;
import com.fenterio.terminal.ingenico.IngenicoFileWriteStatus;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperOperationListener;
import com.fenterio.terminal.ingenico.IngenicoSignatureCaptureDataFormat;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Package-private, so only code in com.fenterio.commerce can create it or register listeners. It
 * is passed to the wrapper as its operation listener and does no device work of its own.
 */
class RBAProxyOperationsListener implements IngenicoRbaWrapperOperationListener {

	private static final Logger logger = LoggerFactory.getLogger(RBAProxyOperationsListener.class);
	/**
	 * Every message in this class goes through this wrapper around the slf4j logger. Result and
	 * failure callbacks log at info, with the RBA error code for failures, and lock steps log at
	 * debug.
	 */
	private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);

	/**
	 * Shared by all threads that register listeners or deliver callbacks, so it is read and
	 * changed only inside synchronized (lock). Dispatch always iterates over a copy and never over
	 * this list. Being an ArrayList, it calls listeners in the order they were added and keeps
	 * duplicates.
	 */
	private List<RBATransactionListener> transactionListeners;
	/**
	 * A private monitor instead of this, so code outside the class cannot take the lock and block
	 * dispatch or registration.
	 */
	private final Object lock = new Object();

	//how to ensure this is going to be called only once?
	RBAProxyOperationsListener() {
		// Starts empty, so a device callback that arrives before any addTransactionListener call
		// is logged and reaches no listener.
		transactionListeners = new ArrayList<>();
	}

	/**
	 * Appends without checking for duplicates. A listener added twice receives every callback
	 * twice until it is removed twice.
	 */
	void addTransactionListener(RBATransactionListener transactionListener) {
        commerceLogger.debug("RBAProxyOperationsListener::addTransactionListener - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::addTransactionListener - lock acquired");
            transactionListeners.add(transactionListener);
        }
	}

	//why is this not a part of the RBATransactionListener? it's the same pattern, generic error notification
    void notifyDisconnected(ECLCommerceError error) {
        // Delivers a connection loss to the listeners registered now, then forgets them. Later
        // device callbacks reach nobody until listeners are added again.
        commerceLogger.debug("RBAProxyOperationsListener::disconnected - require lock");
        List<RBATransactionListener> copyOfList;
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::disconnected - lock acquired");
            // Copying and clearing under the same lock makes the two steps atomic. A listener
            // added on another thread lands either in this copy and gets the error, or in the
            // emptied list and keeps its registration, but never both.
            copyOfList = new ArrayList<>(transactionListeners);
            transactionListeners.clear();
        }

        // onError runs without the lock, so a listener that registers again from inside onError
        // goes into the now-empty list and is not part of this loop.
        for (RBATransactionListener listener : copyOfList) {
            listener.onError(error);
        }
	}

	/**
	 * Drops every listener without notifying any of them, unlike notifyDisconnected, which sends
	 * onError to each one first.
	 */
	void removeAllTransactionListeners() {
        commerceLogger.debug("RBAProxyOperationsListener::removeAllTransactionListeners - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::removeAllTransactionListeners - lock acquired");
            transactionListeners.clear();
        }

	}

	/**
	 * ArrayList.remove(Object) removes only the first element equal to the argument. If the
	 * listener was added twice, one copy stays; if it is absent, nothing changes.
	 */
	void removeTransactionListener(RBATransactionListener transactionListener) {
        commerceLogger.debug("RBAProxyOperationsListener::removeTransactionListener - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::removeTransactionListener - lock acquired");
            transactionListeners.remove(transactionListener);
        }
	}

    /**
     * Passes the device serial number, POS transaction number and card data from the request to
     * each listener's onAuthorizationRequest as separate arguments rather than passing the request
     * object.
     */
    @Override
    public void onAuthorizationRequest(IngenicoAuthorizationRequest ingenicoAuthorizationRequest) {
        commerceLogger.info("RBAProxyOperationsListener::onAuthorizationRequest");
        List<RBATransactionListener> copyOfList;
        commerceLogger.debug("RBAProxyOperationsListener::onAuthorizationRequest - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::onAuthorizationRequest - lock acquired");
            // The copy lets the loop below run without the lock. A slow listener then does not
            // block other threads that add or remove listeners, and a listener that changes the
            // list during its callback does not cause a ConcurrentModificationException in this
            // loop. Every handler below uses the same step.
            copyOfList = new ArrayList<>(transactionListeners);
        }
        for (Iterator<RBATransactionListener> iterator = copyOfList.iterator(); iterator.hasNext();) {
            RBATransactionListener listener = iterator.next();
            listener.onAuthorizationRequest(ingenicoAuthorizationRequest.getDeviceSerialNumber(), ingenicoAuthorizationRequest.getPosTransactionNumber(), ingenicoAuthorizationRequest.getCardData());
            iterator.remove();
        }

    }

    @Override
    public void onEmvAuthorizationRequest(IngenicoEmvAuthorizationRequest ingenicoEmvAuthorizationRequest) {
        commerceLogger.info("RBAProxyOperationsListener::onEmvAuthorizationRequest");

    }

    /**
     * Only the card data from the read response is forwarded; no other field of the response
     * reaches the listeners.
     */
    @Override
	public void onCardReadDataAvailable(IngenicoCardReadResponse ingenicoCardReadResponse) {
        commerceLogger.info("RBAProxyOperationsListener::onCardReadDataAvailable");
        List<RBATransactionListener> copyOfList;
        commerceLogger.debug("RBAProxyOperationsListener::onCardReadDataAvailable - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::onCardReadDataAvailable - lock acquired");
            copyOfList = new ArrayList<>(transactionListeners);
        }
        //TODO: remove from list ?
        for (RBATransactionListener transactionListener : copyOfList) {
			transactionListener.onCardReadDataAvailable(ingenicoCardReadResponse.getCardData());
		}
	}

    /**
     * Failure handlers all work the same way: log the raw RBA error code, convert it once to an
     * ECLCommerceError, and pass that same error object to each listener in the copy.
     */
    @Override
	public void onCardReadFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
        commerceLogger.info("RBAProxyOperationsListener::onCardReadFailure, RBA Error Code - {}", ingenicoRbaWrapperError.getCode());
        List<RBATransactionListener> copyOfList;
        commerceLogger.debug("RBAProxyOperationsListener::onCardReadFailure - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::onCardReadFailure - lock acquired");
            copyOfList = new ArrayList<>(transactionListeners);
        }
        //TODO: remove from list
        //also add commerceException?
        ECLCommerceError error = RBAWrapperErrorToCommerceError.convert(ingenicoRbaWrapperError);
        for (Iterator<RBATransactionListener> iterator = copyOfList.iterator(); iterator.hasNext();) {
            RBATransactionListener transactionListener = iterator.next();
            transactionListener.onCardReadFailure(error);
        }
	}

	/**
	 * Builds one ECLCardReaderPin through toCardReaderPin and hands that same object to each
	 * listener.
	 */
	@Override
	public void onPinEntryDataAvailable(IngenicoPinEntryResponse ingenicoPinEntryResponse) {
        commerceLogger.info("RBAProxyOperationsListener::onPinEntryDataAvailable");
        List<RBATransactionListener> copyOfList;
        commerceLogger.debug("RBAProxyOperationsListener::onPinEntryDataAvailable - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::onPinEntryDataAvailable - lock acquired");
            copyOfList = new ArrayList<>(transactionListeners);
        }
        //TODO: remove from list
        ECLCardReaderPin result = toCardReaderPin(ingenicoPinEntryResponse);
        for (Iterator<RBATransactionListener> iterator = copyOfList.iterator(); iterator.hasNext();) {
            RBATransactionListener transactionListener =iterator.next();
            transactionListener.onPinEntryDataAvailable(result);
        }
	}

	@Override
	public void onPinEntryFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
        commerceLogger.info("RBAProxyOperationsListener::onPinEntryFailure, RBA Error Code - {}", ingenicoRbaWrapperError.getCode());
        List<RBATransactionListener> copyOfList;
        commerceLogger.debug("RBAProxyOperationsListener::onPinEntryFailure - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::onPinEntryFailure - lock acquired");
            copyOfList = new ArrayList<>(transactionListeners);
        }
        //TODO: remove from list
        ECLCommerceError error = RBAWrapperErrorToCommerceError.convert(ingenicoRbaWrapperError);
        for (Iterator<RBATransactionListener> iterator = copyOfList.iterator(); iterator.hasNext();) {
            RBATransactionListener transactionListener =iterator.next();
            transactionListener.onPinEntryFailure(error);
        }
	}

	/**
	 * Only the updated date from the keys response is wrapped into the ECLCardReaderKeysResult
	 * that each listener receives.
	 */
	@Override
	public void onKeysUpdateCompleted(IngenicoKeysUpdateResponse ingenicoKeysUpdateResponse) {
        commerceLogger.info("RBAProxyOperationsListener::onKeysUpdateCompleted");
        List<RBATransactionListener> copyOfList;
        commerceLogger.debug("RBAProxyOperationsListener::onKeysUpdateCompleted - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::onKeysUpdateCompleted - lock acquired");
            copyOfList = new ArrayList<>(transactionListeners);
        }
        //TODO: remove from list?
        ECLCardReaderKeysResult result = new ECLCardReaderKeysResult(ingenicoKeysUpdateResponse.getUpdatedDate());
        for (Iterator<RBATransactionListener> iterator = copyOfList.iterator(); iterator.hasNext();) {
            RBATransactionListener transactionListener = iterator.next();
            transactionListener.onKeysUpdateCompleted(result);
        }
	}

	/**
	 * Reports a key update failure through onKeysUpdateFailure with the converted error.
	 */
	@Override
	public void onKeysUpdateFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
        commerceLogger.info("RBAProxyOperationsListener::onKeysUpdateFailure, RBA Error Code - {}", ingenicoRbaWrapperError.getCode());
        List<RBATransactionListener> copyOfList;
        commerceLogger.debug("RBAProxyOperationsListener::onKeysUpdateFailure - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::onKeysUpdateFailure - lock acquired");
            copyOfList = new ArrayList<>(transactionListeners);
        }
        //TODO: remove from list
        ECLCommerceError error = RBAWrapperErrorToCommerceError.convert(ingenicoRbaWrapperError);
        for (Iterator<RBATransactionListener> iterator = copyOfList.iterator(); iterator.hasNext();) {
            RBATransactionListener transactionListener = iterator.next();
            transactionListener.onKeysUpdateFailure(error);
        }
	}

    /**
     * Turns the wrapper's status response into a CardReaderDeviceStatus through toDeviceStatus and
     * gives each listener that same object.
     */
    @Override
    public void onDeviceStatusCompleted(IngenicoDeviceStatusResponse deviceStatusResult) {
        commerceLogger.info("RBAProxyOperationsListener::onDeviceStatusCompleted");
        List<RBATransactionListener> copyOfList;
        commerceLogger.debug("RBAProxyOperationsListener::onDeviceStatusCompleted - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::onDeviceStatusCompleted - lock acquired");
            copyOfList = new ArrayList<>(transactionListeners);
        }
        //TODO: remove from list?
        CardReaderDeviceStatus connectionStatus = toDeviceStatus(deviceStatusResult);
        for (Iterator<RBATransactionListener> iterator = copyOfList.iterator(); iterator.hasNext();) {
            RBATransactionListener transactionListener = iterator.next();
            transactionListener.onDeviceStatusCompleted(connectionStatus);
        }

    }

    /**
     * Reports a status query failure through onDeviceStatusFailure with the converted error.
     */
    @Override
    public void onDeviceStatusFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
        commerceLogger.info("RBAProxyOperationsListener::onDeviceStatusFailure, RBA Error Code - {}", ingenicoRbaWrapperError.getCode());
        List<RBATransactionListener> copyOfList;
        commerceLogger.debug("RBAProxyOperationsListener::onDeviceStatusFailure - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::onDeviceStatusFailure - lock acquired");
            copyOfList = new ArrayList<>(transactionListeners);
        }
        //TODO: remove from list
        ECLCommerceError error = RBAWrapperErrorToCommerceError.convert(ingenicoRbaWrapperError);
        for (Iterator<RBATransactionListener> iterator = copyOfList.iterator(); iterator.hasNext();) {
            RBATransactionListener transactionListener = iterator.next();
            transactionListener.onDeviceStatusFailure(error);
        }

    }

    /**
     * The wrapper's amount verification result is passed on as onConfirmAmount, carrying only the
     * boolean from didAcceptAmount. That boolean is also written to the info log.
     */
    @Override
    public void onAmountVerificationAvailable(IngenicoAmountVerificationResponse ingenicoAmountVerificationResponse) {
        commerceLogger.info("RBAProxyOperationsListener: onAmountVerificationAvailable, response = {}",  ingenicoAmountVerificationResponse.didAcceptAmount());
        List<RBATransactionListener> copyOfList;
        commerceLogger.debug("RBAProxyOperationsListener: onAmountVerificationAvailable - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::onAmountVerificationAvailable - lock acquired");
            copyOfList = new ArrayList<>(transactionListeners);
        }
        //TODO: remove from listener list?
        for (Iterator<RBATransactionListener> iterator = copyOfList.iterator(); iterator.hasNext();) {
            RBATransactionListener transactionListener = iterator.next();
            transactionListener.onConfirmAmount(ingenicoAmountVerificationResponse.didAcceptAmount());
        }
	}

	/**
	 * An amount verification failure is reported as onConfirmAmountFailure, so the names on the
	 * two sides differ.
	 */
	@Override
	public void onAmountVerificationFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
        commerceLogger.info("RBAProxyOperationsListener: onAmountVerificationFailure, RBA Error Code - {}", ingenicoRbaWrapperError.getCode());
        List<RBATransactionListener> copyOfList;
        commerceLogger.debug("RBAProxyOperationsListener::onAmountVerificationFailure - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::onAmountVerificationFailure - lock acquired");
            copyOfList = new ArrayList<>(transactionListeners);
        }
        //TODO: remove from list?
        ECLCommerceError error = RBAWrapperErrorToCommerceError.convert(ingenicoRbaWrapperError);
        for (Iterator<RBATransactionListener> iterator = copyOfList.iterator(); iterator.hasNext();) {
            RBATransactionListener transactionListener = iterator.next();
            transactionListener.onConfirmAmountFailure(error);
        }
	}

	/**
	 * Maps the signature format before touching the listener list. A format this code cannot
	 * translate is reported to listeners as a failure instead of being passed on raw.
	 */
	@Override
	public void onSignatureCaptureDataAvailable(IngenicoSignatureCaptureResponse ingenicoSignatureCaptureResponse) {
        commerceLogger.info("RBAProxyOperationsListener::onSignatureCaptureDataAvailable");
        ECLSignatureData signatureData = null;
        IngenicoSignatureCaptureDataFormat format = ingenicoSignatureCaptureResponse.getDataFormat();
        String data = ingenicoSignatureCaptureResponse.getSignatureData();

        // For example, a response in LEGACY_BASE_64 becomes RBA_LEGACY_BASE64 and one in
        // BYTE_3_ASCII becomes SIG_BIN_2, both with the data string unchanged. Any other format
        // leaves signatureData null.
        if (format == IngenicoSignatureCaptureDataFormat.LEGACY_BASE_64) {
            signatureData = new ECLSignatureData(ECLSignatureData.Format.RBA_LEGACY_BASE64, data);
        } else if (format == IngenicoSignatureCaptureDataFormat.BYTE_3_ASCII) {
            signatureData = new ECLSignatureData(ECLSignatureData.Format.SIG_BIN_2, data);
        }

        List<RBATransactionListener> copyOfList;
        commerceLogger.debug("RBAProxyOperationsListener::onSignatureCaptureDataAvailable - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::onSignatureCaptureDataAvailable - lock acquired");
            copyOfList = new ArrayList<>(transactionListeners);
        }
        //TODO: remove from list?
        for (RBATransactionListener transactionListener : copyOfList) {
            // When signatureData is null, each listener gets a new ECLCommerceError with code
            // ECLUnsupportedSignatureFormat through onSignatureCaptureFailure. No listener is told
            // about a successful capture in that case.
            if (signatureData != null) {
                transactionListener.onSignatureCaptureDataAvailable(signatureData);
            } else {
                transactionListener.onSignatureCaptureFailure(new ECLCommerceError(ECLCommerceError.Codes.ECLUnsupportedSignatureFormat));
            }
        }

    }

    /**
     * A signature capture failure from the wrapper reaches the same onSignatureCaptureFailure
     * method that the unsupported-format case above uses.
     */
    @Override
	public void onSignatureCaptureFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
        commerceLogger.info("RBAProxyOperationsListener::onSignatureCaptureFailure, RBA Error Code - {}", ingenicoRbaWrapperError.getCode());
        List<RBATransactionListener> copyOfList;
        commerceLogger.debug("RBAProxyOperationsListener::onSignatureCaptureFailure - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::onSignatureCaptureFailure - lock acquired");
            copyOfList = new ArrayList<>(transactionListeners);
        }
        //TODO: remove from list?
        ECLCommerceError error = RBAWrapperErrorToCommerceError.convert(ingenicoRbaWrapperError);
        for (Iterator<RBATransactionListener> iterator = copyOfList.iterator(); iterator.hasNext();) {
            RBATransactionListener transactionListener = iterator.next();
            transactionListener.onSignatureCaptureFailure(error);
        }
	}

	/**
	 * Has no payload; each listener in the copy is told only that a reboot is starting.
	 */
	@Override
	public void onRebootDeviceStarting() {
        commerceLogger.info("RBAProxyOperationsListener: onRebootDeviceStarting");
        List<RBATransactionListener> copyOfList;
        commerceLogger.debug("RBAProxyOperationsListener::onRebootDeviceStarting - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::onRebootDeviceStarting - lock acquired");
            copyOfList = new ArrayList<>(transactionListeners);
        }
        //TODO: remove from list?
        for (RBATransactionListener transactionListener : copyOfList) {
            transactionListener.onRebootDeviceStarting();
        }
	}

	/**
	 * Reports a reboot failure through onRebootDeviceFailure with the converted error.
	 */
	@Override
	public void onRebootDeviceFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
        commerceLogger.info("RBAProxyOperationsListener::onRebootDeviceFailure, RBA Error Code - {}", ingenicoRbaWrapperError.getCode());
        List<RBATransactionListener> copyOfList;
        commerceLogger.debug("RBAProxyOperationsListener::onRebootDeviceFailure - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::onRebootDeviceFailure - lock acquired");
            copyOfList = new ArrayList<>(transactionListeners);
        }
        //TODO: remove from list?
        ECLCommerceError error = RBAWrapperErrorToCommerceError.convert(ingenicoRbaWrapperError);
        for (Iterator<RBATransactionListener> iterator = copyOfList.iterator(); iterator.hasNext();) {
            RBATransactionListener transactionListener = iterator.next();
            transactionListener.onRebootDeviceFailure(error);
        }
	}

	/**
	 * Has no payload; each listener in the copy gets onResetDeviceStateSuccess.
	 */
	@Override
	public void onResetDeviceStateSuccess() {
        commerceLogger.info("RBAProxyOperationsListener::onResetDeviceStateSuccess");
        List<RBATransactionListener> copyOfList;
        commerceLogger.debug("RBAProxyOperationsListener::onResetDeviceStateSuccess - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::onResetDeviceStateSuccess - lock acquired");
            copyOfList = new ArrayList<>(transactionListeners);
        }
        //TODO: remove from list?
        for (RBATransactionListener transactionListener : copyOfList) {
            transactionListener.onResetDeviceStateSuccess();
        }
	}

	/**
	 * Reports a failed state reset through onResetDeviceStateFailure with the converted error.
	 */
	@Override
	public void onResetDeviceStateFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
        commerceLogger.info("RBAProxyOperationsListener: onResetDeviceStateFailure, RBA Error Code - {}", ingenicoRbaWrapperError.getCode());
        List<RBATransactionListener> copyOfList;
        commerceLogger.debug("RBAProxyOperationsListener::onResetDeviceStateFailure - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::onResetDeviceStateFailure - lock acquired");
            copyOfList = new ArrayList<>(transactionListeners);
        }
        //TODO: remove from list?
        ECLCommerceError error = RBAWrapperErrorToCommerceError.convert(ingenicoRbaWrapperError);
        for (Iterator<RBATransactionListener> iterator = copyOfList.iterator(); iterator.hasNext();) {
            RBATransactionListener transactionListener = iterator.next();
            transactionListener.onResetDeviceStateFailure(error);
        }
	}

	/**
	 * The wrapper callback names no message, and listeners are always told that Form.APPROVED was
	 * shown, whatever message the device displayed.
	 */
	@Override
	public void onShowPredefinedMessageSuccess() {
        commerceLogger.info("RBAProxyOperationsListener: onShowPredefinedMessageSuccess");
        List<RBATransactionListener> copyOfList;
        commerceLogger.debug("RBAProxyOperationsListener::onShowPredefinedMessageSuccess - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::onShowPredefinedMessageSuccess - lock acquired");
            copyOfList = new ArrayList<>(transactionListeners);
        }
        //TODO: remove from list?
        for (RBATransactionListener transactionListener : copyOfList) {
            transactionListener.onFormShown(ECLCardReaderInterface.Form.APPROVED);
        }
	}

	/**
	 * Like the success path, the failure is always reported against Form.APPROVED together with
	 * the converted error.
	 */
	@Override
	public void onShowPredefinedMessageFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
        commerceLogger.info("RBAProxyOperationsListener: onShowPredefinedMessageFailure, RBA Error Code - {}", ingenicoRbaWrapperError.getCode());
        List<RBATransactionListener> copyOfList;
        commerceLogger.debug("RBAProxyOperationsListener::onShowPredefinedMessageFailure - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::onShowPredefinedMessageFailure - lock acquired");
            copyOfList = new ArrayList<>(transactionListeners);
        }
        //TODO: remove from list?
        ECLCommerceError error = RBAWrapperErrorToCommerceError.convert(ingenicoRbaWrapperError);
        for (Iterator<RBATransactionListener> iterator = copyOfList.iterator(); iterator.hasNext();) {
            RBATransactionListener transactionListener = iterator.next();
            transactionListener.onShowFormError(ECLCardReaderInterface.Form.APPROVED, error);
		}
	}

	/**
	 * Only logs the write status name and the length string. No listener is called, so listeners
	 * do not see file write progress.
	 */
	@Override
	public void onFileWriteStatusUpdate(IngenicoFileWriteStatus ingenicoFileWriteStatus, String lengthWritten) {
        commerceLogger.info("RBAProxyOperationsListener: onFileWriteStatusUpdate, Status - {}, Length Written - {}", ingenicoFileWriteStatus.name(), lengthWritten);
	}

	/**
	 * Wraps the MAC value and its KSN as sensitive data and labels the result with MacType.CANADA
	 * whatever the response holds. The result is built before the lock is taken.
	 */
	@Override
	public void onMacValueCalculationDataAvailable(IngenicoMacValueCalculationResponse ingenicoMacValueCalculationResponse) {
        commerceLogger.info("RBAProxyOperationsListener: onMacValueCalculationDataAvailable");

        ECCSensitiveData macValue = new ECCSensitiveData(ingenicoMacValueCalculationResponse.getMacValue());
        ECCSensitiveData macKsn = new ECCSensitiveData(ingenicoMacValueCalculationResponse.getMacKsn());

        // Every listener receives this same ECLMacValueData instance.
        ECLMacValueData result = new ECLMacValueData(ECLMacValueData.MacType.CANADA, macValue, macKsn);
        List<RBATransactionListener> copyOfList;
        commerceLogger.debug("RBAProxyOperationsListener::onMacValueCalculationDataAvailable - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::onMacValueCalculationDataAvailable - lock acquired");
            copyOfList = new ArrayList<>(transactionListeners);
        }
        //TODO: remove from list?
        for (RBATransactionListener transactionListener : copyOfList) {
            transactionListener.onCalculateMacValueCompleted(result);
        }


    }

	/**
	 * Reports a MAC calculation failure through onCalculateMacValueFailure with the converted
	 * error.
	 */
	@Override
	public void onMacValueCalculationFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
        commerceLogger.info("RBAProxyOperationsListener: onMacValueCalculationFailure, RBA Error Code - {}",ingenicoRbaWrapperError.getCode());
        List<RBATransactionListener> copyOfList;
        commerceLogger.debug("RBAProxyOperationsListener::onMacValueCalculationFailure - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::onMacValueCalculationFailure - lock acquired");
            copyOfList = new ArrayList<>(transactionListeners);
        }
        //TODO: remove from list?
        ECLCommerceError error = RBAWrapperErrorToCommerceError.convert(ingenicoRbaWrapperError);
        for (Iterator<RBATransactionListener> iterator = copyOfList.iterator(); iterator.hasNext();) {
            RBATransactionListener transactionListener = iterator.next();
            transactionListener.onCalculateMacValueFailure(error);
        }
	}

	@Override
	public void onMacValueVerificationDataAvailable(IngenicoMacValueVerificationResponse ingenicoMacValueVerificationResponse) {
	}

	@Override
	public void onMacValueVerificationFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
	}

	@Override
	public void onMacSessionKeyLoadSuccess() {
	}

	@Override
	public void onMacSessionKeyLoadFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
	}

	@Override
	public void onPinSessionKeyLoadSuccess() {
	}

	@Override
	public void onPinSessionKeyLoadFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
	}

	/**
	 * Has no payload; each listener in the copy gets onLoadSessionKeysCompleted.
	 */
	@Override
	public void onSessionKeysLoadSuccess() {
        commerceLogger.info("RBAProxyOperationsListener: onLoadSessionKeysSuccess");
        List<RBATransactionListener> copyOfList;
        commerceLogger.debug("RBAProxyOperationsListener::onSessionKeysLoadSuccess - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::onSessionKeysLoadSuccess - lock acquired");
            copyOfList = new ArrayList<>(transactionListeners);
        }
        //TODO: remove from list?
        for (RBATransactionListener transactionListener : copyOfList) {
            transactionListener.onLoadSessionKeysCompleted();
        }
	}

	/**
	 * Reports a failed session key load through onLoadSessionKeysFailure with the converted error.
	 */
	@Override
	public void onSessionKeysLoadFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
        commerceLogger.info("RBAProxyOperationsListener: onSessionKeysLoadFailure, RBA Error Code - {}", ingenicoRbaWrapperError.getCode());
        List<RBATransactionListener> copyOfList;
        commerceLogger.debug("RBAProxyOperationsListener::onSessionKeysLoadFailure - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::onSessionKeysLoadFailure - lock acquired");
            copyOfList = new ArrayList<>(transactionListeners);
        }
        //TODO: remove from list?
        ECLCommerceError error = RBAWrapperErrorToCommerceError.convert(ingenicoRbaWrapperError);
        for (Iterator<RBATransactionListener> iterator = copyOfList.iterator(); iterator.hasNext();) {
            RBATransactionListener transactionListener = iterator.next();
            transactionListener.onLoadSessionKeysFailure(error);
        }
	}

	/**
	 * Forwards the rebootingNow flag unchanged, so a listener can tell whether the new reboot time
	 * made the device restart right away.
	 */
	@Override
	public void onSetDailyRebootTimeSuccess(boolean rebootingNow) {
        commerceLogger.info("RBAProxyOperationsListener: onSetDailyRebootTimeSuccess");
        List<RBATransactionListener> copyOfList;
        commerceLogger.debug("RBAProxyOperationsListener::onSetDailyRebootTimeSuccess - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::onSetDailyRebootTimeSuccess - lock acquired");
            copyOfList = new ArrayList<>(transactionListeners);
        }
        //TODO: remove from list?
        for (RBATransactionListener transactionListener : copyOfList) {
            transactionListener.onSetDailyRebootTimeCompleted(rebootingNow);
        }
	}

	/**
	 * Reports a failure to set the daily reboot time through onSetDailyRebootTimeFailure with the
	 * converted error.
	 */
	@Override
	public void onSetDailyRebootTimeFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
        commerceLogger.info("RBAProxyOperationsListener: onSetDailyRebootTimeFailure, RBA Error Code - {}", ingenicoRbaWrapperError.getCode());
        List<RBATransactionListener> copyOfList;
        commerceLogger.debug("RBAProxyOperationsListener::onSetDailyRebootTimeFailure - require lock");
        synchronized (lock) {
            commerceLogger.debug("RBAProxyOperationsListener::onSetDailyRebootTimeFailure - lock acquired");
            copyOfList = new ArrayList<>(transactionListeners);
        }
        //TODO: remove from list?
        ECLCommerceError error = RBAWrapperErrorToCommerceError.convert(ingenicoRbaWrapperError);
        for (Iterator<RBATransactionListener> iterator = copyOfList.iterator(); iterator.hasNext();) {
            RBATransactionListener transactionListener = iterator.next();
            transactionListener.onSetDailyRebootTimeFailure(error);
        }
	}


    /**
     * Maps the wrapper's encryption method onto ECLEncryptionMethod and copies the KSN and PIN
     * data into a new ECLCardReaderPin as they are.
     */
    private ECLCardReaderPin toCardReaderPin(IngenicoPinEntryResponse ingenicoPinEntryResponse) {
        ECLEncryptionMethod encryptionMethod;

        // MASTER_SESSION and DUKPT map by name; any other constant becomes UNKNOWN. A null
        // encryption method makes this enum switch throw NullPointerException.
        switch (ingenicoPinEntryResponse.getEncryptionMethod()) {
            case MASTER_SESSION:
                encryptionMethod = ECLEncryptionMethod.MASTER_SESSION;
                break;
            case DUKPT:
                encryptionMethod = ECLEncryptionMethod.DUKPT;
                break;
            default:
                encryptionMethod = ECLEncryptionMethod.UNKNOWN;
                break;
        }

        return new ECLCardReaderPin(encryptionMethod, ingenicoPinEntryResponse.getKsn(), ingenicoPinEntryResponse.getPinData());
    }

    private ECLCardEntryType toCardEntryType(IngenicoCardSource ingenicoCardSource) {
        switch (ingenicoCardSource) {
            case MSD_PROXIMITY:
                return ECLCardEntryType.MSD_PROXIMITY;
            case CHIP_CONTACT:
                return ECLCardEntryType.EMV_CONTACT;
            case CHIP_PROXIMITY:
                return ECLCardEntryType.EMV_PROXIMITY;
            case MANUAL_ENTRY:
                return ECLCardEntryType.MANUALLY_ENTERED;
            case MOBILE:
                return ECLCardEntryType.MOBILE;
            default:
                return ECLCardEntryType.SWIPE;
        }
    }

    /**
     * Translates three enum fields of the device status information one by one and passes the
     * numeric charge level straight through. Each switch starts from UNSET, so a constant with no
     * case here is reported as UNSET.
     */
    private CardReaderDeviceStatus toDeviceStatus(IngenicoDeviceStatusResponse response) {
        ECLDeviceConnectionState connectionStatus = ECLDeviceConnectionState.UNSET;
        // For example, CONNECTING maps to ECLDeviceConnectionState.CONNECTING. A constant not
        // listed hits default and keeps UNSET, which is separate from the UNKNOWN value the device
        // can report.
        switch (response.getDeviceStatusInformation().getConnectionStatus()) {
            case CONNECTED:
                connectionStatus = ECLDeviceConnectionState.CONNECTED;
                break;
            case DISCONNECTED:
                connectionStatus = ECLDeviceConnectionState.DISCONNECTED;
                break;
            case CONNECTING:
                connectionStatus = ECLDeviceConnectionState.CONNECTING;
                break;
            case UNKNOWN:
                connectionStatus = ECLDeviceConnectionState.UNKNOWN;
                break;
            default:
                break;
        }

        // Maps the battery level FULL, GOOD, LOW, CRITICAL and UNKNOWN by name. Anything else
        // leaves UNSET.
        ECLDeviceBatteryChargeLevelState chargeLevel = ECLDeviceBatteryChargeLevelState.UNSET;
        switch (response.getDeviceStatusInformation().getBatteryLevel()) {
            case FULL:
                chargeLevel = ECLDeviceBatteryChargeLevelState.FULL;
                break;
            case GOOD:
                chargeLevel = ECLDeviceBatteryChargeLevelState.GOOD;
                break;
            case LOW:
                chargeLevel = ECLDeviceBatteryChargeLevelState.LOW;
                break;
            case CRITICAL:
                chargeLevel = ECLDeviceBatteryChargeLevelState.CRITICAL;
                break;
            case UNKNOWN:
                chargeLevel = ECLDeviceBatteryChargeLevelState.UNKNOWN;
                break;
            default:
                break;
        }

        // Maps the charging state, keeping the plain CHARGING value separate from the CHARGING_USB
        // and CHARGING_AC values. Unlisted values stay UNSET.
        ECLDeviceBatteryChargingState batteryChargingState = ECLDeviceBatteryChargingState.UNSET;
        switch (response.getDeviceStatusInformation().getBatteryChargingState()) {
            case CHARGING:
                batteryChargingState = ECLDeviceBatteryChargingState.CHARGING;
                break;
            case CHARGING_USB:
                batteryChargingState = ECLDeviceBatteryChargingState.CHARGING_USB;
                break;
            case CHARGING_AC:
                batteryChargingState = ECLDeviceBatteryChargingState.CHARGING_AC;
                break;
            case DISCHARGING:
                batteryChargingState = ECLDeviceBatteryChargingState.DISCHARGING;
                break;
            case UNKNOWN:
                batteryChargingState = ECLDeviceBatteryChargingState.UNKNOWN;
                break;
            default:
                break;
        }

        // Each switch on an enum throws NullPointerException if that getter returns null, so the
        // status information must contain all three values before the status object can be built.
        return new CardReaderDeviceStatus(connectionStatus, response.getDeviceStatusInformation().getChargeLevel(), chargeLevel, batteryChargingState);
    }

}

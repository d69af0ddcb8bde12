/*
 * Runs an EMV key update in two stages and reports its progress and outcome to an
 * ECLUpdateKeysListener. First it acts as the transport receiver for an EmvUpdateKeysRequest. On
 * success it passes the response's public keys and key date to cardReader.updateKeys, with itself
 * as the reader callback. The reader's success or error callback then reports COMPLETED or
 * ABORTED, followed by the final result. A transport error, a cancellation or a request that was
 * never issued reports ABORTED and a failure, and the reader is not called.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

class KeyUpdateRelay implements ECCTransportReceiver, ECLCardReaderUpdateKeysListener {
	
	private ECLUpdateKeysListener keysListener;
    private ECLCardReaderInterface cardReader;

    public KeyUpdateRelay(ECLUpdateKeysListener listener, ECLCardReaderInterface cardReader) {
		keysListener = listener;
        this.cardReader = cardReader;
        // STARTED is reported through the shared progress method, so a null listener suppresses it
        // like every other report.
        cardReaderProgress( cardReader, ECLTransactionProgress.DEVICE_KEYS_UPDATE_STARTED );
	}

    public void cardReaderUpdatedKeys(ECLCardReaderInterface cardReader, ECLCardReaderKeysResult keysResult) {
        if ( keysListener != null ) {
            // COMPLETED progress always comes before updateKeysCompleted, which matches the
            // ABORTED-then-failed order on the error paths.
            keysListener.updateKeysProgress(ECLTransactionProgress.DEVICE_KEYS_UPDATE_COMPLETED);
            keysListener.updateKeysCompleted();
        }
    }

    public void cardReaderUpdateKeysError(ECLCardReaderInterface cardReader, ECCError error) {
        if ( keysListener != null ) {
            keysListener.updateKeysProgress(ECLTransactionProgress.DEVICE_KEYS_UPDATE_ABORTED);
            keysListener.updateKeysFailed(error);
        }
    }

    public void cardReaderProgress(ECLCardReaderInterface cardReader, ECLTransactionProgress progress) {
        if ( keysListener != null ) {
            keysListener.updateKeysProgress(progress);
        }
    }
	
	public void requestDone(TransportRequest request) {
		// The cast assumes only EmvUpdateKeysRequest objects are routed to this receiver. Any
		// other request type throws a ClassCastException here.
		EmvUpdateKeysRequest registerRequest = (EmvUpdateKeysRequest)request;

        if ( registerRequest.getError() != null ) {
            if ( keysListener != null ) {
                keysListener.updateKeysProgress(ECLTransactionProgress.DEVICE_KEYS_UPDATE_ABORTED);
                keysListener.updateKeysFailed(registerRequest.getError());
            }
        } else {

            ConvergeEmvUpdateKeysResponse response = (ConvergeEmvUpdateKeysResponse) registerRequest.getResponse();

            // Stage two starts here: this object becomes the reader's callback for
            // cardReaderUpdatedKeys or cardReaderUpdateKeysError.
            cardReader.updateKeys(this, response.getPublicKeys(), response.getKeyDate() );

        }
	}

    public void requestCancelled(TransportRequest request) {
        ECCError cancelError = new ECLCommerceError( ECLCommerceError.Codes.ECLTransactionCanceled );
        EmvUpdateKeysRequest registerRequest = (EmvUpdateKeysRequest)request;
        // The request is marked failed with ECLTransactionCanceled so that requestDone takes its
        // error branch and reports ABORTED plus the cancellation error.
        registerRequest.failed( cancelError );
        requestDone(request);
    }

    public void requestNotIssued(TransportRequest request, ECCError error) {
        // This reuses the same error branch in requestDone, forwarding the transport's error to
        // the listener.
        request.failed( error );
        requestDone( request );
    }
	
}

/*
 * Wraps a receipt processing listener so that each success or failure callback is posted to the
 * dispatcher as a runnable, and the caller returns without waiting for the listener.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Dispatch a ECLReceiptProcessingListener. Forces its callbacks
 * onto the given dispatcher.
 *
 */
class ReceiptProcessingListenerDispatcher implements ECLReceiptProcessingListener {

	private ECLReceiptProcessingListener listener;
	/**
	 * Protected so subclasses can post their own callbacks to the same dispatcher.
	 */
	protected ECLDispatcher dispatcher;

	public ReceiptProcessingListenerDispatcher(
			ECLReceiptProcessingListener listener,
			ECLDispatcher queue) {
		this.listener = listener;
		this.dispatcher = queue;
	}

	@Override
	public void receiptDidSucceed(final ECLReceiptInterface receipt, final ECLReceiptOutputType outputType) {
		dispatcher.postRunnable( () -> {listener.receiptDidSucceed(receipt, outputType);});
	}

	@Override
	public void receiptDidFail(final ECLReceiptInterface receipt, final ECLReceiptOutputType outputType, final ECCError error) {
		dispatcher.postRunnable( () -> { listener.receiptDidFail(receipt, outputType, error);});
	}
}

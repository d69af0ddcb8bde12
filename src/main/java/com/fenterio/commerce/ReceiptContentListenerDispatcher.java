/*
 * Adds the content callbacks to the receipt listener wrapper. The four formatting queries are
 * answered directly on the calling thread because they return values, while receipt text is posted
 * to the dispatcher.
 */
package com.fenterio.commerce;

class ReceiptContentListenerDispatcher
		extends ReceiptProcessingListenerDispatcher
		implements ECLReceiptContentListener {

	private final ECLReceiptContentListener contentListener;

	ReceiptContentListenerDispatcher(ECLReceiptContentListener listener, ECLDispatcher queue) {
		super(listener, queue);
		// Kept with its wider type because the superclass holds it only as a processing listener.
		this.contentListener = listener;
	}

	@Override
	public byte[] getCenterAlignmentBytes() {
		return contentListener.getCenterAlignmentBytes();
	}

	@Override
	public byte[] getLeftAlignmentBytes() {
		return contentListener.getLeftAlignmentBytes();
	}

	@Override
	public byte[] getRightAlignmentBytes() {
		return contentListener.getRightAlignmentBytes();
	}

	@Override
	public int getNumberOfCharactersPerLine() {
		return contentListener.getNumberOfCharactersPerLine();
	}

	@Override
	public void notifyReceiptContents(final ECLReceiptInterface receipt, final String receiptTextContents) {
		dispatcher.postRunnable( () -> {contentListener.notifyReceiptContents(receipt, receiptTextContents);});
	}

}

package com.fenterio.commerce;

/** The implementation of the top level transaction object.
 *
 * The purpose of this class is to wrap the ECLCardReaderTransactionDetails object inside a
 * class.
 */
class CardReaderTransaction implements ECLCardReaderTransactionInterface {
	/**
	 * Set once in the constructor and returned unchanged; null is not checked.
	 */
	private ECLCardReaderTransactionDetails details;

	public CardReaderTransaction(ECLCardReaderTransactionDetails details) {
		this.details = details;
	}

	@Override
	public ECLCardReaderTransactionDetails getDetails() {
		return details;
	}

}

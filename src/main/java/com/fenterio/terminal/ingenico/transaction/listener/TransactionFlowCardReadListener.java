package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.terminal.ingenico.IngenicoCardData;
import com.fenterio.terminal.ingenico.PanDetails;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Common listener for MSR and EMV transactions.
 */
public interface TransactionFlowCardReadListener extends TransactionFlowListener {

	/**
	 * Used to notify the listener that card reading failed.
	 * @param rbaWrapperError - error
	 */
	void onCardReadFailure(IngenicoRbaWrapperError rbaWrapperError);

	/**
	 * Used to notify the listener that card data is available.
	 * @param ingenicoCardData - card data
	 */
	void onCardReadDataAvailable(IngenicoCardData ingenicoCardData);

	/**
	 * Used to request possible card reading retry to the application layer.
	 * @param emvCardReadFallback - whether it was an EMV contact card swiped, but it was detected as swiper
	 */
	void onCardReadRetryRequested(boolean emvCardReadFallback);

	/**
	 * Used to request a language change from the application layer.
	 */
	void onChangeLanguageRequested();

	/**
	 * Used to notify the listener that language was changed on card reader device.
	 * @param languageCode - language code
	 */
	void onLanguageChangedOnCardReader(ECLLanguageCode languageCode);

	/**
	 * Used to request the listener to enter manual entried data.
	 * @param panDetails - data required for manual entry
	 */
	void onCardReadManualEntryModeRequested(PanDetails panDetails);

}

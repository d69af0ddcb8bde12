package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLPosEntryCapability;
import com.fenterio.commerce.datatype.ECLPosEntryModeE4;

class TokenizedTransactionRequest extends ConvergeTransactionRequest {

    /**
     * A token representing a credit card number.
     */
    public String ssl_token;
    /**
     * The expiration date of the token, if present.
     */
    public String ssl_exp_date;
    /**
     * Y/N flag to indicate whether the card is physically present at the time of the transaction.
     */
    public String ssl_card_present;

	/**
	 * @param terminalConfig authentication information and terminalID
	 * @param credentials other credentials of transaction
	 * @param transactionType dicates the ConvergeTransactionType of this transaction
	 * @param transaction the transaction providing the amounts and language
	 * @param tokenizedCardTender the tender holding the card token
	 */
	protected TokenizedTransactionRequest(ECLTerminalConfiguration terminalConfig, MerchantCredentials credentials, TransactionType transactionType, CurrencyTransaction transaction, CardTender tokenizedCardTender)  {
		// All amounts and the language come from the transaction, and the final argument is always
		// null.
		super(terminalConfig, credentials, transactionType, transaction.getSubtotal(), transaction.getDiscount(), transaction.getTaxes(),
              transaction.getGratuity(), transaction.getExtraChargeInfo(), transaction.getIsTaxInclusive(), tokenizedCardTender, transaction.getLanguageInformation(), null);
		this.ssl_token = tokenizedCardTender.getTokenizedCardNumber();
		String expDate = tokenizedCardTender.getTokenExpirationDate();
		// A null or blank expiration is not sent. A non-blank one is stored untrimmed.
		if (expDate != null && !expDate.trim().isEmpty()) {
			this.ssl_exp_date = expDate;
		}
		// Token captures are always marked card-not-present with manual card-not-present entry.
		// The POS mode still reports EMV dual-interface capability.
		this.ssl_card_present = "N";
		this.ssl_pos_mode = ECLPosEntryCapability.EMV_CHIP_DUAL_INTERFACE.getCode();
		this.ssl_entry_mode = ECLPosEntryModeE4.MANUAL_ENTRY_CARD_NOT_PRESENT.getCode();
	}
}

/*
 * Maps each Converge transaction type to the text used for it on the wire. toString returns that
 * text, and fromText turns text back into a constant. Several constants differ from their text:
 * GIFT_CARD_REDEMPTION is "REDEMPTION" and PREAUTHORIZATION is "AUTHONLY".
 */
package com.fenterio.commerce;

enum ConvergeTransactionType {
	ACTIVATION("ACTIVATION"),
	RELOAD("RELOAD"),
	INQUIRY("INQUIRY"),
	GIFT_CARD_REDEMPTION("REDEMPTION"),
	SALE("SALE"),
	SIGNATURE("SIGNATURE"),
	UPDATE_TIP("UPDATETIP"),
	VOID("VOID"),
	RETURN("RETURN"),
	REFUND("REFUND"),
	PREAUTHORIZATION("AUTHONLY"),
	PREAUTH_EMV_CHIP("EMVCHIPAUTHONLY"),
	PREAUTH_EMV_SWIPE("EMVSWIPEAUTHONLY"),
	PREAUTH_COMPLETE("COMPLETE"),
	PREAUTH_DELETE("DELETE"),
	HISTORY("HISTORY"),
	ACCOUNT("ACCOUNT"),
	DEBIT_SALE("PURCHASE"),
	FORCE("FORCE"),
	MONEY_TRANSFER_OCT_DISBURSEMENT("OCTDISBURSEMENT"),
	OCT_FUNDING("OCTFUNDING"),
	EMV_CHIP_SALE("EMVCHIPSALE"),
	EMV_SWIPE_SALE("EMVSWIPESALE"),
	EMV_CHIP_RETURN("EMVCHIPRETURN");

	private final String text;

	private ConvergeTransactionType(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}

    /**
     * @param text the text of the transaction type, compared ignoring case
     */
    public static ConvergeTransactionType fromText(String text) throws IllegalArgumentException {
        // Null text skips the scan and goes straight to the exception. Otherwise the scan ignores
        // case, so "redemption" returns GIFT_CARD_REDEMPTION, while valueOf would need the
        // constant name.
        if (text != null) {
            for (ConvergeTransactionType type : ConvergeTransactionType.values()) {
                if (text.equalsIgnoreCase(type.text)) {
                    return type;
                }
            }
        }
        throw new IllegalArgumentException("No ConvergeTransactionType constant with text " + text + " found");
    }
}

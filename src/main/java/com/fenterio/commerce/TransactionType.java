/*
 * Maps each transaction kind to its service type text and supports a case-insensitive reverse
 * lookup. toString returns that text rather than the constant name, so SALE_CREDITCARD prints as
 * "ccsale".
 */
package com.fenterio.commerce;

enum TransactionType {

	SALE_CASH("cashsale"),
	SALE_CREDITCARD("ccsale"),
	SALE_EMVCARD("emvchipsale"),
    SALE_EMV_SWIPE("emvswipesale"),
	SALE_DEBITCARD("dbpurchase"),
	SALE_GIFTCARD("egcsale"),

	LINKED_REFUND_CREDITCARD("ccreturn"),

	LINKED_REFUND_DEBITCARD("dbreturn"),
	REFUND_EMV_CHIP("emvchipreturn"),
	REFUND_DEBIT_EMV_CHIP("emvchipdebitreturn"),

	VOID_CREDITCARD("ccvoid"),

	SALE_CREDITCARD_FORCE("ccforce"),

	PREAUTH_CREDITCARD("ccauthonly"),

	PREAUTH_INCREMENT("authonlyincrement"),

	PREAUTH_COMPLETE("cccomplete"),

	PREAUTH_DELETE("ccdelete"),

	PREAUTH_EMVCARD("emvchipauthonly"),

    PREAUTH_EMV_SWIPE("emvswipeauthonly"),

    ACTIVATION_GIFTCARD("egcactivation"),

    RELOAD_GIFTCARD("egcreload"),

    BALANCEINQUIRY_GIFTCARD("egcbalinquiry"),

    BALANCEINQUIRY_CREDITCARD("ccbalinquiry"),

	BALANCEINQUIRY_DEBITCARD("dbbainquiry"),

    QUERY("txnquery"),

    EMAILRECEIPT("txnemail"),

    LOYALTY_REDEEM("ltredeem"),

    LOYALTY_REFUND("ltreturn"),

    LOYALTY_ISSUE("ltaddpoints"),

    LOYALTY_VOID("ltvoid"),

    LOYALTY_MEMBER_INQUIRY("ltmemberinquiry"),

    LOYALTY_PROMOTION_INQUIRY("ltinquiry"),

    LOYALTY_LEAD_INQUIRY("ltleadinquiry"),

    LOYALTY_ENROLLMENT("ltenrollment"),

    TERMINAL_SETUP("terminalsetup"),

    SIGNATURE("ccsignature"),

    EMV_UPDATE("emvchipupdatetxn"),

    EMV_REVERSE("emvreverse"),

    EMV_UPDATE_KEYS("emvkeyexchange"),
    
    SESSION_KEYS_RETRIEVAL("caddbkeyexchange"),

    STANDALONE_REFUND_CASH("cashcredit"),

    STANDALONE_REFUND_CREDITCARD("cccredit"),

    BIN_LOOKUP("BINLOOKUP"),

    SERVICEFEE_LOOKUP("SERVICEFEELOOKUP"),

    STANDALONE_REFUND_GIFTCARD("egccredit"),
    
    CREDENTIALS_INQUIRY("credentialsinquiry"),
    
    CATALOG_QUERY("catalogquery"),
    
    CATALOG_PRODUCT_QUERY("catalogproductquery"),
    
    CATALOG_PRODUCT_CREATE("catalogproductcreate"),
    
    CATALOG_PRODUCT_UPDATE("catalogproductUPDATE"),
    
    CATALOG_PRODUCT_DELETE("catalogproductdelete"),

    MONEY_TRANSFER_OCT_EMVCARD("EMVOCTDISBURSEMENT"),
    MONEY_TRANSFER_OCT_CREDITCARD("EMVSWIPEOCTDISBURSEMENT"),

    TIP_ADJUST("ccupdatetip"),

    OCT_FUNDING("settle");

	/**
	 * Service type text; its letter case varies between constants, but fromText ignores case, so
	 * "catalogproductupdate" and "CATALOGPRODUCTUPDATE" both give CATALOG_PRODUCT_UPDATE.
	 */
	private final String text;
	
	TransactionType(String text) {
		this.text = text;
	}

	/**
	 * Returns the TransactionType with the corresponding enum text (service type name).
	 * 
	 * @param text The text of the TransactionType
	 * @return The TransactionType with the corresponding enum text (service type name).
	 */
	public static TransactionType fromText(String text) throws IllegalArgumentException {
		// Scans values() in declaration order and returns the first constant whose text matches
		// ignoring case, so "CCSale" gives SALE_CREDITCARD; null or unmatched text reaches the
		// throw below.
		if (text != null) {
			for ( TransactionType constant : TransactionType.values()) {
				if (text.equalsIgnoreCase(constant.text)) {
					return constant;
				}
			}
		}
		throw new IllegalArgumentException("No ConvergeAPITransactionType constant with text " + text + " found");
	}

	@Override
	public String toString() {
		// Returns the service text, so string concatenation and logging show "ccsale" rather than
		// "SALE_CREDITCARD"; name() still gives the constant name.
		return text;
	}
}

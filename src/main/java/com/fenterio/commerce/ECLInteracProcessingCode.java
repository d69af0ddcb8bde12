/*
 * Maps Interac debit operations to six-character processing codes. Every constant registers its
 * code in a static map for reverse lookup. The factory methods choose the checking or savings code
 * from the account type; any other account type gets the default-account code only for EMV
 * proximity entry, and otherwise UNKNOWN.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLAccountType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ECLInteracProcessingCode 
{
	/**
	 * Has a null code, so it is stored under the null key of the lookup map.
	 */
	UNSET(null),
	/**
	 * Returned by lookups and factories when nothing matches.
	 */
	UNKNOWN("------"),
    SALE_DEBIT_DEFAULT_ACCOUNT_FLASH_ONLY("000000"),
    SALE_DEBIT_SAVINGS_ACCOUNT("001000"),
    SALE_DEBIT_CHECKING_ACCOUNT("002000"),
    SALE_DEBIT_SAVINGS_ACCOUNT_CASHBACK("091000"),
    SALE_DEBIT_CHECKING_ACCOUNT_CASHBACK("092000"),
    
    RETURN_DEBIT_DEFAULT_ACCOUNT_FLASH_ONLY("200000"),
    RETURN_DEBIT_SAVINGS_ACCOUNT("200010"),
    RETURN_DEBIT_CHECKING_ACCOUNT("200020"),

    VOID_DEBIT_SALE_DEFAULT_ACCOUNT_FLASH_ONLY("220000"),
    VOID_DEBIT_SALE_SAVINGS_ACCOUNT("220010"),
    VOID_DEBIT_SALE_CHECKING_ACCOUNT("220020"),

    VOID_DEBIT_RETURN_DEFAULT_ACCOUNT_FLASH_ONLY("020000"),
    VOID_DEBIT_RETURN_SAVINGS_ACCOUNT("021000"),
    VOID_DEBIT_RETURN_CHECKING_ACCOUNT("022000");
	
	/**
	 * Reverse index from code string to constant, filled once in the static block.
	 */
	private static final Map<String,ECLInteracProcessingCode> codesByValue = new HashMap<String,ECLInteracProcessingCode>();

	private String code;

	static {
		// Runs after all constants are built, so each `getCode()` is already set; duplicate codes
		// would keep the last constant.
		for (ECLInteracProcessingCode processingCode : EnumSet.allOf(ECLInteracProcessingCode.class)) {
			codesByValue.put(processingCode.getCode(), processingCode);
		}
	}
	
	private ECLInteracProcessingCode(String code) {
		this.code = code;
	}
	
	public String getCode() {
		return this.code;
	}
	
	/**
	 * Unregistered strings give UNKNOWN; a null code gives UNSET, because `HashMap` accepts a null
	 * key.
	 */
	public static ECLInteracProcessingCode getProcessingCode(String code){
		ECLInteracProcessingCode processingCode = UNKNOWN;
		if (codesByValue.containsKey(code)) {
			processingCode = codesByValue.get(code);
		}
		return processingCode;
	}
	
	/**
	 * For example, SAVINGS with cashback gives "091000" and CHECKING without cashback gives
	 * "002000". Cashback is ignored for the default account. A null account type throws
	 * `NullPointerException` from the enum switch.
	 */
	public static ECLInteracProcessingCode getSaleProcessingCode(ECLAccountType accountType, ECLCardEntryType cardEntryType, boolean cashback) {
		ECLInteracProcessingCode processingCode = UNKNOWN;
		
        switch (accountType)
        {
            case CHECKING:
            	processingCode = cashback ? SALE_DEBIT_CHECKING_ACCOUNT_CASHBACK : SALE_DEBIT_CHECKING_ACCOUNT;
            	break;
            	
            case SAVINGS:
            	processingCode = cashback ? SALE_DEBIT_SAVINGS_ACCOUNT_CASHBACK : SALE_DEBIT_SAVINGS_ACCOUNT;
            	break;
            	
            default:
            	if (cardEntryType == ECLCardEntryType.EMV_PROXIMITY) {
            		processingCode = SALE_DEBIT_DEFAULT_ACCOUNT_FLASH_ONLY;
            	}
            	break;
        }

		return processingCode;
	}
	
    /**
     * CHECKING gives "200020", SAVINGS gives "200010", and another type with EMV proximity entry
     * gives "200000"; any other input gives UNKNOWN.
     */
    public static ECLInteracProcessingCode getReturnProcessingCode(ECLAccountType accountType, ECLCardEntryType cardEntryType)
    {
    	ECLInteracProcessingCode processingCode = UNKNOWN;
    	
        switch (accountType)
        {
            case CHECKING:
            	processingCode = RETURN_DEBIT_CHECKING_ACCOUNT;
            	break;
            	
            case SAVINGS:
            	processingCode = RETURN_DEBIT_SAVINGS_ACCOUNT;
            	break;
            	
            default:
            	if (cardEntryType == ECLCardEntryType.EMV_PROXIMITY) {
            		processingCode = RETURN_DEBIT_DEFAULT_ACCOUNT_FLASH_ONLY;
            	}
            	break;
        }
        
    	return processingCode;
    }
    
    /**
     * CHECKING gives "220020", SAVINGS gives "220010", and EMV proximity on another account type
     * gives "220000"; any other input gives UNKNOWN.
     */
    public static ECLInteracProcessingCode getVoidSaleProcessingCode(ECLAccountType accountType, ECLCardEntryType cardEntryType)
    {
    	ECLInteracProcessingCode processingCode = UNKNOWN;
    	
        switch (accountType)
        {
            case CHECKING:
            	processingCode = VOID_DEBIT_SALE_CHECKING_ACCOUNT;
            	break;
            	
            case SAVINGS:
            	processingCode = VOID_DEBIT_SALE_SAVINGS_ACCOUNT;
            	break;
            	
            default:
            	if (cardEntryType == ECLCardEntryType.EMV_PROXIMITY) {
            		processingCode = VOID_DEBIT_SALE_DEFAULT_ACCOUNT_FLASH_ONLY;
            	}
				break;
        }

		return processingCode;
    }

    /**
     * CHECKING gives "022000", SAVINGS gives "021000", and EMV proximity on another account type
     * gives "020000"; any other input gives UNKNOWN.
     */
    public static ECLInteracProcessingCode getVoidReturnProcessingCode(ECLAccountType accountType, ECLCardEntryType cardEntryType)
    {
    	ECLInteracProcessingCode processingCode = UNKNOWN;
    	
        switch (accountType)
        {
            case CHECKING:
            	processingCode = VOID_DEBIT_RETURN_CHECKING_ACCOUNT;
            	break;
            	
            case SAVINGS:
            	processingCode = VOID_DEBIT_RETURN_SAVINGS_ACCOUNT;
            	break;
            	
            default:
            	if (cardEntryType == ECLCardEntryType.EMV_PROXIMITY) {
            		processingCode = VOID_DEBIT_RETURN_DEFAULT_ACCOUNT_FLASH_ONLY;
            	}
            	break;
        }

    	return processingCode;
    }

}

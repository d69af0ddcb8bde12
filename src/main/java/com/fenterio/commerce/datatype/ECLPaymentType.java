package com.fenterio.commerce.datatype;

import java.util.HashMap;
import java.util.Map;

/**
 * Payment types.
 *
 */
public enum ECLPaymentType {

	/**
	 * value is UNSET<BR>
	 * <BR>
	 */
	UNSET,
	
	/**
	 * value is UNKNOWN<BR>
	 * <BR>
	 */
	UNKNOWN,
	
	/**
	 * value is NO_MATCH<BR>
	 * <BR>
	 */
	NO_MATCH,
	
	/**
	 * value is DEBIT<BR>
	 * <BR>
	 */
	DEBIT,
	
	/**
	 * value is CREDIT<BR>
	 * <BR>
	 */
	CREDIT,
	
	/**
	 * value is EBT_CASH<BR>
	 * <BR>
	 */
	EBT_CASH,
	
	/**
	 * value is EBT_FOOD_STAMP<BR>
	 * <BR>
	 */
	EBT_FOOD_STAMP,
	
	/**
	 * value is STORE_CHARGE
	 * <BR>
	 */
	STORE_CHARGE,
	
	/**
	 * value is LOYALTY
	 * <BR>
	 */
	LOYALTY,
	
	/**
	 * value is PAYPAL
	 * <BR>
	 */
	PAYPAL;
	
	/**
	 * Declared after the constants, so it is initialized before the static block fills it. Enum
	 * constants are always created first.
	 */
	private static final Map<String, ECLPaymentType> nameToType = new HashMap<>();

    static {
        final ECLPaymentType[] types = ECLPaymentType.values();
        for (final ECLPaymentType type : types) {
        	// Keys are upper-cased names, to match the upper-casing in lookupByName.
        	nameToType.put( type.name().toUpperCase(), type );
        }
    }
	
	/**
	 * Determines whether the instance is of one of the known payment types or not
	 * @return true if instance is known type, false otherwise.
	 */
	public boolean isKnownValue() {
		return ECLPaymentType.isKnownValue(this);
	}

	/**
	 * Determines whether the given paymentType is of one of the known payment types or not
	 * @param paymentType a payment type
	 * @return <code>paymentType != null && paymentType != UNSET && paymentType != UNKNOWN && paymentType != NO_MATCH</code>
	 */
	public static boolean isKnownValue(ECLPaymentType paymentType) {
		
		return (paymentType != null && UNSET != paymentType && NO_MATCH != paymentType && UNKNOWN != paymentType);
	}
	
	/**
    * Convenience method to map a String containing the name of one of the
    * enumeration's instances (case-insensitive) to the instance itself, or else
    * NO_MATCH if the String provided has no matching named instance.
    * @param name the String name of the enum instance
    * @return the matching ECLPaymentType or NO_MATCH if parameter name does not match
    *         the name() of one of the named values. May not be null.
    */
   public static ECLPaymentType lookupByName(String name) {

       ECLPaymentType paymentType = NO_MATCH;
       // Names such as UNSET and UNKNOWN are found too. Only null or unmatched names give
       // NO_MATCH. Example: "paypal" gives PAYPAL.
       if (name != null && nameToType.containsKey(name.toUpperCase())) {
           paymentType = nameToType.get(name.toUpperCase());
       }

       return paymentType;
   }
	
	
	
}

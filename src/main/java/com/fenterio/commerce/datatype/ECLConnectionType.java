package com.fenterio.commerce.datatype;

/**
 * Enumeration of the kinds of connection a device can have.
 */
public enum ECLConnectionType {
    USB,	BT,	IP,	PERIPHERAL, AUDIO;

    /**
     *	Returns a ECLConnectionType object after translating the given string representation of a value in the enumeration into the object.
     *	@param connectionTypeAsString	Must be a string that equals one of the enumerated values.  Translation is case insensitive.
     *	@return	the equivalent enumeration object if the string represents a value in the enumeration.  Otherwise will return null.
     */
    public static ECLConnectionType getConnectionTypeFromString(String connectionTypeAsString) {
        // Case-insensitive, e.g. "bt" gives BT. A null input or an unmatched name returns null
        // instead of throwing.
        try {
            return valueOf(connectionTypeAsString.toUpperCase());
        }
        catch(Exception ex) {
            return null;
        }
    }
}

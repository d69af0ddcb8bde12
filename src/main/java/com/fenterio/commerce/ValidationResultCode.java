/*
 * Maps validation result code strings to constants through a static HashMap built from the value
 * of every constant. fromValue looks a string up and falls back to UNKNOWN.
 */
package com.fenterio.commerce;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

enum ValidationResultCode {
	UNSET(null),
	UNKNOWN(""),
	MAC_VALIDATION_FAILED("88");
	
	private static final Map<String, ValidationResultCode> codesByValue = new HashMap<>();
	
	static
	{
	    for(ValidationResultCode responseCode : EnumSet.allOf(ValidationResultCode.class))
	    {
	        codesByValue.put(responseCode.getValue(), responseCode);
	    }
	}
	
	private String value;
	
	ValidationResultCode(String value)
	{
	    this.value = value;
	}
 
	public String getValue()
	{
	    return value;
	}
 
	public static ValidationResultCode fromValue(String value)
	{
	    // HashMap accepts a null key, so fromValue(null) returns UNSET. "88" returns
	    // MAC_VALIDATION_FAILED, and an unmapped string such as "00" returns UNKNOWN.
	    if (codesByValue.containsKey(value))
	    {
	        return codesByValue.get(value);
	    }
	    return ValidationResultCode.UNKNOWN;
	}
}

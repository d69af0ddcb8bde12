package com.fenterio.commerce.datatype;

public class ECLStringUtil {
	
	private ECLStringUtil() {}
	
	/**
	 * Determines whether String input is null or empty,
	 * optionally it can also trim whitespace
	 * @param input A string of any length 
	 * @param trim whether to trim whitespace first
	 * @return true if String input references a null Object or an empty string, false otherwise 
	 */
	public static boolean isNullOrEmpty(String input, boolean trim) {
		// trim strips only characters up to U+0020, so "  " counts as empty when trim is true and
		// not when it is false.
		return input == null || (trim ? input.trim().isEmpty() : input.isEmpty());
	}
}

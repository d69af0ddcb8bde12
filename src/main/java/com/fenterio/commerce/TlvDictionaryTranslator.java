package com.fenterio.commerce;

import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Use JNI to translate TLV fields into a string representation of TLV hex strings.
 */
class TlvDictionaryTranslator {

	/**
	 * The JNI library to load for processing TLV data.
	 */
	private static final String TLV_LIBRARY = "commercetlv";

	final static private Logger logger = LoggerFactory.getLogger(TlvDictionaryTranslator.class);
	
	/**
	 * Set to true when the TLV JNI library is loaded.
	 */
	private static boolean tlvJniLibraryLoaded = false;
	
	/**
	 * This exception is thrown if an attempt is made to translate a TLV dictionary before the 
	 * JNI library has been initialized properly.
	 */
	@SuppressWarnings("serial")
	public static class TlvJniInitializationException extends Exception {}
	
	/**
	 * Load the TLV JNI library.
	 */
	public static void initialize() throws UnsatisfiedLinkError {
		// Loading is attempted on every call. On failure, the error is logged and rethrown, and
		// the loaded flag keeps its previous value.
		try {
			System.loadLibrary(TLV_LIBRARY);
		    tlvJniLibraryLoaded = true;
		    logger.debug("Loaded " + TLV_LIBRARY + " library successfully");
		  } catch (UnsatisfiedLinkError ule) {
		    logger.error("Failed to load " + TLV_LIBRARY + " library");
		    throw ule;
		  }
	}

	/**
	 * Translate the TLV dictionary into a String containing a list of hex values for the TLVs.
	 * Must call TlvDictionaryTranslator.initialize() one time before using this method.
	 * @param tlvDictionary The EMV tags (stored as a Strings) and their data (stored as Strings).
	 * @return A list of hex values for the TLVs.
     * @throws TlvJniInitializationException if TlvDictionaryTranslator.initialize() was not called or failed
	 */
	public static String translateToString(Map<String, String> tlvDictionary) throws TlvJniInitializationException {
		// Calling the native method before the library loads would fail with a link error. This
		// reports the problem as a checked exception instead.
		if (tlvJniLibraryLoaded == false) {
			throw new TlvJniInitializationException();
		}
		
		// The map is flattened into alternating tag and value entries: {"A":"1","B":"2"} becomes
		// ["A","1","B","2"]. Entries with null values are skipped so the pairs stay aligned. An
		// empty map gives an empty array.
		ArrayList<Object> tlvArray = new ArrayList<Object>(tlvDictionary.size() * 2);
		for (String key : tlvDictionary.keySet()) {
			String value = tlvDictionary.get(key);
			if (value != null) {
				tlvArray.add(key);
				tlvArray.add(value);
			}
		}

		return c_translateToString(tlvArray.toArray());
	}

	private static native String c_translateToString(Object[] fields);
}

/*
 * Holds a language count and language data as strings, defaulting to count "1" with English's code
 * as data; nothing keeps the count in line with the data.
 */
package com.fenterio.terminal.ingenico.util;

import com.fenterio.commerce.datatype.ECLLanguageCode;

public class IngenicoSupportedLanguages {

	private String count;
	private String data;

	public IngenicoSupportedLanguages() {
		//English only by default
		this.count = "1";
		this.data = ECLLanguageCode.ENGLISH.getValue();
	}

	public String getCount() {
		return count;
	}

	public void setCount(String index) {
		this.count = index;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

}

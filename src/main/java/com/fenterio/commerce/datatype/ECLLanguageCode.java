/*
 * Lists supported language codes and parses them from strings, singly or from a delimited list,
 * through a map from each constant's value that is filled when the class loads.
 */
package com.fenterio.commerce.datatype;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum ECLLanguageCode implements Serializable
{
	UNSET("UNSET"),
	UNKNOWN("UNKNOWN"),
	ENGLISH("EN"),
	FRENCH("FR"),
	SPANISH("ES"),
	GERMAN("DE"),
	POLISH("PL");

	private static final Map<String, ECLLanguageCode> languagesByValue = new HashMap<String, ECLLanguageCode>();

	static
	{
		for(ECLLanguageCode language : EnumSet.allOf(ECLLanguageCode.class))
		{
			languagesByValue.put(language.getValue(), language);
		}
	}

	private String value;

	private ECLLanguageCode(String languageCode)
	{
		this.value = languageCode;
	}

	public String getValue()
	{
		return this.value;
	}

	public static ECLLanguageCode getLanguageCodeFromString(String languageCodeAsString)
	{
		if(languageCodeAsString != null)
		{
			// The input is uppercased to match the stored values, so "fr" gives FRENCH and "unset"
			// gives UNSET; unlisted text gives UNKNOWN.
			ECLLanguageCode ret = ECLLanguageCode.languagesByValue.get(languageCodeAsString.toUpperCase());
			return ret == null ? ECLLanguageCode.UNKNOWN : ret;
		}
		else
		{
			return ECLLanguageCode.UNKNOWN;
		}
	}

	public static List<ECLLanguageCode> getLanguageCodesFromString(String languageCodesAsString, String delimiter)
	{
		if(languageCodesAsString != null && delimiter != null)
		{
			// Spaces are stripped unless the delimiter itself contains one, so "en, fr" with ","
			// becomes "en,fr" and yields ENGLISH, FRENCH. The delimiter is a regular expression
			// for split, and an empty input yields one UNKNOWN entry.
			if(!delimiter.contains(" "))
				languageCodesAsString = languageCodesAsString.replace(" ", "");
			List<ECLLanguageCode> ret = new ArrayList<ECLLanguageCode>();

			String[] items = languageCodesAsString.split(delimiter);
			for(String item : items)
			{
				ret.add(getLanguageCodeFromString(item));
			}

			return ret;
		}

		return Collections.emptyList();
	}
}

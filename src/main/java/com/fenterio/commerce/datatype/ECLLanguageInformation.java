/*
 * Pairs a parsed language and country with the raw strings they came from. Both parsed codes
 * default to UNSET, and every constructor and setter swaps null for UNSET, so the getters never
 * return null for them. The raw strings are kept as given and may be null. The static parser
 * splits a "language_country" string and fills only the parsed codes.
 */
package com.fenterio.commerce.datatype;

import com.fenterio.commerce.datatype.util.ObjectHelper;

import java.io.Serializable;

public class ECLLanguageInformation implements Serializable
{
	private ECLLanguageCode languageCode;
	private String rawLanguageCode;
	private ECLCountryCode countryCode;
	private String rawCountryCode;

	private ECLLanguageInformation()
	{
		this.languageCode = ECLLanguageCode.UNSET;
		this.rawLanguageCode = null;
		this.countryCode = ECLCountryCode.UNSET;
		this.rawCountryCode = null;
	}

	public ECLLanguageInformation(ECLLanguageCode languageCode, ECLCountryCode countryCode)
	{
		this.languageCode = ECLLanguageCode.UNSET;
		this.rawLanguageCode = null;
		this.countryCode = ECLCountryCode.UNSET;
		this.rawCountryCode = null;

		if(languageCode != null)
			this.languageCode = languageCode;

		if(countryCode != null)
			this.countryCode = countryCode;
	}

	public ECLLanguageInformation(ECLLanguageCode languageCode, ECLCountryCode countryCode, String rawLanguageCode, String rawCountryCode)
	{
		this.languageCode = ECLLanguageCode.UNSET;
		this.rawLanguageCode = null;
		this.countryCode = ECLCountryCode.UNSET;
		this.rawCountryCode = null;

		if(languageCode != null)
			this.languageCode = languageCode;

		this.rawLanguageCode = rawLanguageCode;

		if(countryCode != null)
			this.countryCode = countryCode;

		this.rawCountryCode = rawCountryCode;
	}

	public ECLLanguageCode getLanguageCode()
	{
		return languageCode;
	}

	public void setLanguageCode(ECLLanguageCode languageCode)
	{
		this.languageCode = languageCode != null ? languageCode : ECLLanguageCode.UNSET;
	}

	public void setCountryCode(ECLCountryCode countryCode)
	{
		this.countryCode = countryCode != null ? countryCode : ECLCountryCode.UNSET;
	}

	public String getRawLanguageCode()
	{
		return this.rawLanguageCode;
	}

	public ECLCountryCode getCountryCode()
	{
		return this.countryCode;
	}

	public String getRawCountryCode()
	{
		return this.rawCountryCode;
	}

	/**
	 * Joins the language value and the country constant's name with an underscore; for example,
	 * ENGLISH and US give "EN_US", and an unset pair gives "UNSET_UNSET".
	 */
	public String valueAsString()
	{
		return this.languageCode.getValue() + "_" + this.countryCode.name();
	}

	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		if(!(obj instanceof ECLLanguageInformation))
			return false;
		final ECLLanguageInformation object = (ECLLanguageInformation)obj;
		// Equality covers all four fields, so two objects with the same parsed codes but different
		// raw strings are not equal; hashCode uses the same four fields.
		return this.languageCode == object.getLanguageCode() && this.countryCode == object.getCountryCode() && ObjectHelper.nullSafeEquals(this.rawLanguageCode, object.getRawLanguageCode())
				&& ObjectHelper.nullSafeEquals(this.rawCountryCode, object.getRawCountryCode());
	}

	@Override
	public int hashCode()
	{
		return ObjectHelper.hashOf(this.languageCode, this.countryCode, this.rawLanguageCode, this.rawCountryCode);
	}

	public static ECLLanguageInformation getLanguageFromString(String language)
	{
		if(language != null && !language.isEmpty())
		{
			// Only the first two underscore-separated parts are used; for example, "fr_CA" gives
			// FRENCH plus whatever the country parser returns for "CA". A string without an
			// underscore gets country UNSET, and raw codes are not recorded here.
			String cbLanguageArray[] = language.split("_");
			ECLLanguageCode languageCode = ECLLanguageCode.getLanguageCodeFromString(cbLanguageArray[0]);
			ECLCountryCode countryCode;
			if(cbLanguageArray.length > 1)
				countryCode = ECLCountryCode.getCountryCodeFromString(cbLanguageArray[1]);
			else
				countryCode = ECLCountryCode.UNSET;
			return new ECLLanguageInformation(languageCode, countryCode);
		}
		else
		{
			// Null or empty input yields both codes UNSET.
			return new ECLLanguageInformation();
		}
	}
}

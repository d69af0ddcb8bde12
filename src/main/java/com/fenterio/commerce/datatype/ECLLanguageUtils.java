/*
 * Decides whether a language and country pair is supported and, when it is not, picks a supported
 * substitute. The fallback first tries the pair as given, then the language's default country.
 * Only for languages without a default country does it choose by country, with English and US as
 * the final default.
 */
package com.fenterio.commerce.datatype;

public class ECLLanguageUtils
{
	public static boolean isLanguageSupported(ECLLanguageInformation language)
	{
		return language != null && isLanguageSupported(language.getLanguageCode(), language.getCountryCode());
	}

	/**
	 * Supported pairs are English in US, CA, GB, IE or PR, French in CA, German in DE, Spanish in
	 * ES and Polish in PL; UNSET, UNKNOWN and any null argument give false.
	 */
	public static boolean isLanguageSupported(ECLLanguageCode languageCode, ECLCountryCode countryCode)
	{
		if(languageCode != null && countryCode != null)
		{
			switch(languageCode)
			{
				case ENGLISH:
					switch(countryCode)
					{
						case US:
						case CA:
						case GB:
						case IE:
						case PR:
							return true;
						default:
							break;
					}
					break;
				case FRENCH:
					if(countryCode == ECLCountryCode.CA)
						return true;
					break;
				case GERMAN:
					if(countryCode == ECLCountryCode.DE)
						return true;
					break;
				case SPANISH:
					if(countryCode == ECLCountryCode.ES)
						return true;
					break;
				case POLISH:
					if(countryCode == ECLCountryCode.PL)
						return true;
					break;
				default:
					break;
			}
		}
		else
		{
			return false;
		}
		return false;
	}

	/**
	 * A supported input is returned as the same object; otherwise a new one is built from its
	 * codes.
	 */
	public static ECLLanguageInformation getFallbackLanguage(ECLLanguageInformation language)
	{
		if(language == null)
		{
			return new ECLLanguageInformation(ECLLanguageCode.ENGLISH, ECLCountryCode.US);
		}

		if(isLanguageSupported(language))
		{
			return language;
		}

		return getFallbackLanguage(language.getLanguageCode(), language.getCountryCode());
	}

	/**
	 * Unlike the overload above, this one returns a supported pair as a new object.
	 */
	public static ECLLanguageInformation getFallbackLanguage(ECLLanguageCode languageCode, ECLCountryCode countryCode)
	{
		if(languageCode == null)
		{
			return new ECLLanguageInformation(ECLLanguageCode.ENGLISH, ECLCountryCode.US);
		}

		if(isLanguageSupported(languageCode, countryCode))
		{
			return new ECLLanguageInformation(languageCode, countryCode);
		}

		ECLLanguageInformation ret;
		// A known language keeps its language and takes its default country; for example, French
		// with US gives French with CA.
		switch(languageCode)
		{
			case ENGLISH:
				ret = new ECLLanguageInformation(ECLLanguageCode.ENGLISH, ECLCountryCode.US);
				break;
			case FRENCH:
				ret = new ECLLanguageInformation(ECLLanguageCode.FRENCH, ECLCountryCode.CA);
				break;
			case GERMAN:
				ret = new ECLLanguageInformation(ECLLanguageCode.GERMAN, ECLCountryCode.DE);
				break;
			case POLISH:
				ret = new ECLLanguageInformation(ECLLanguageCode.POLISH, ECLCountryCode.PL);
				break;
			case SPANISH:
				ret = new ECLLanguageInformation(ECLLanguageCode.SPANISH, ECLCountryCode.ES);
				break;
			default:
				// Reached for UNSET or UNKNOWN languages, where the country chooses the language:
				// UNKNOWN with GB gives English with GB, and any unlisted country gives English
				// with US.
				switch(countryCode)
				{
					case US:
						ret = new ECLLanguageInformation(ECLLanguageCode.ENGLISH, ECLCountryCode.US);
						break;
					case CA:
						ret = new ECLLanguageInformation(ECLLanguageCode.ENGLISH, ECLCountryCode.CA);
						break;
					case DE:
						ret = new ECLLanguageInformation(ECLLanguageCode.GERMAN, ECLCountryCode.DE);
						break;
					case ES:
						ret = new ECLLanguageInformation(ECLLanguageCode.SPANISH, ECLCountryCode.ES);
						break;
					case GB:
						ret = new ECLLanguageInformation(ECLLanguageCode.ENGLISH, ECLCountryCode.GB);
						break;
					case IE:
						ret = new ECLLanguageInformation(ECLLanguageCode.ENGLISH, ECLCountryCode.IE);
						break;
					case PL:
						ret = new ECLLanguageInformation(ECLLanguageCode.POLISH, ECLCountryCode.PL);
						break;
					case PR:
						ret = new ECLLanguageInformation(ECLLanguageCode.ENGLISH, ECLCountryCode.PR);
						break;
					default:
						ret = new ECLLanguageInformation(ECLLanguageCode.ENGLISH, ECLCountryCode.US);
						break;
				}
		}

		return ret;
	}
}

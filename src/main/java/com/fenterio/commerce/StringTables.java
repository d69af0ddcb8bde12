/*
 * Loads and looks up localized strings for eight fixed locales. loadStringTables must run first:
 * it fetches the strings bundle for each supported locale and keeps the results in a shared static
 * list. getString maps a null or unsupported locale to en_US and reads the key from the matching
 * table. localeFor turns language and country codes into one of the supported locales.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.logging.CommerceLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class StringTables {
	private static final String BUNDLE_BASE_NAME = "strings";

	private static final Logger LOG = LoggerFactory.getLogger(StringTables.class);
	private static final CommerceLogger COMMERCE_LOGGER = CommerceLogger.getLogger(LOG);

	/**
	 * Shared by every caller and filled only by loadStringTables; lookups made before loading find
	 * no table.
	 */
	private static final List<LocalizedResources> tables = new ArrayList<>();
	private static final Locale EN_US = new Locale("en", "US");
	private static final Locale EN_CA = new Locale("en", "CA");
	private static final Locale EN_IE = new Locale("en", "IE");
	private static final Locale EN_GB = new Locale("en", "GB");
	private static final Locale FR_CA = new Locale("fr", "CA");
	private static final Locale PL_PL = new Locale("pl", "PL");
	private static final Locale ES_ES = new Locale("es", "ES");
	private static final Locale DE_DE = new Locale("de", "DE");
	private static final List<Locale> SUPPORTED_LOCALES = Arrays.asList(EN_US, EN_CA, EN_GB, EN_IE, FR_CA, PL_PL, ES_ES, DE_DE);
	private static final Locale DEFAULT_LOCALE = EN_US;

	public static ECCError loadStringTables() {
		ECCError rv = new ECLCommerceError(ECLCommerceError.Codes.ECLStringTablesNotFound);

		for (Locale l : SUPPORTED_LOCALES) {
			try {
				final ResourceBundle rb = ResourceBundle.getBundle(BUNDLE_BASE_NAME, l, new ResourceControl());
				final LocalizedResources resources = new LocalizedResources(l, rb);
				tables.add(resources);
			} catch (Exception ex) {
				COMMERCE_LOGGER.error("Problem loading string tables for: {}", l.getDisplayName());
				COMMERCE_LOGGER.debug("exception: {}", ex);
				// Stops at the first locale that fails and returns this error, leaving any tables
				// already added in the list; a null result means every locale loaded.
				return rv;
			}
		}

		COMMERCE_LOGGER.debug("loaded string tables successfully");

		return null;
	}

	private static LocalizedResources findTable(Locale locale) {
		LocalizedResources rv = null;

		if (locale == null) {
			return rv;
		}

		// Returns the first table whose language and country both equal the locale's, or null if
		// none does.
		for (LocalizedResources resourceBundle : tables) {
			if (locale.getLanguage().equals(resourceBundle.getLocale().getLanguage()) &&
					locale.getCountry().equals(resourceBundle.getLocale().getCountry()) ) {
				rv = resourceBundle;
				break;
			}
		}

		return rv;
	}

	public static String getString(final Locale locale, final String key) {
		Locale lc = locale;

		// contains uses Locale.equals, so a locale of fr with no country, for example, falls back
		// to en_US rather than fr_CA.
		if (locale == null || !SUPPORTED_LOCALES.contains(locale)) {
			lc = getDefaultLocale();
		}

		if (key == null || key.trim().isEmpty()) {
			return null;
		}

		// Any exception from the lookup, including a NullPointerException when no table was
		// loaded, makes this return null.
		try {
			LocalizedResources resource = findTable(lc);
			return resource.getString(key);
		} catch (Exception ex) {
			return null;
		}
	}

	public static Locale getDefaultLocale() {
		return DEFAULT_LOCALE;
	}

	public static Locale localeFor(ECLLanguageInformation languageInformation) {
		Locale locale = getDefaultLocale();

		// Both codes are needed; if either one is missing the result is en_US.
		if (languageInformation == null || languageInformation.getLanguageCode() == null || languageInformation.getCountryCode() == null) {
			return locale;
		}

		ECLLanguageCode languageCode = languageInformation.getLanguageCode();
		ECLCountryCode countryCode = languageInformation.getCountryCode();

		switch (languageCode) {
			case ENGLISH:
				{
					switch (countryCode) {
						case CA: locale = EN_CA; break;
						case IE: locale = EN_IE; break;
						case GB: locale = EN_GB; break;
						// English with any country other than CA, IE or GB maps to en_US.
						default:
							locale = getDefaultLocale();
							break;
					}
				}
				break;
			case FRENCH:
				if (countryCode == ECLCountryCode.CA) {
					locale = FR_CA;
				}
			case SPANISH:
				if (countryCode == ECLCountryCode.ES) {
					locale = ES_ES;
				}
			case GERMAN:
				if (countryCode == ECLCountryCode.DE) {
					locale = DE_DE;
				}
			case POLISH:
				// Polish with PL gives pl_PL; with any other country the locale stays en_US.
				if (countryCode == ECLCountryCode.PL) {
					locale = PL_PL;
				}
			break;
			default:
				locale = getDefaultLocale();
				break;
		}

		return locale;
	}

}

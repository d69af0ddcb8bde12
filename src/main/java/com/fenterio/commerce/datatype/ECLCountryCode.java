package com.fenterio.commerce.datatype;

import java.io.Serializable;
import java.util.EnumSet;

public enum ECLCountryCode implements Serializable
{
	// Various Exceptional Country Value(s)
	UNSET( "UNSET", "", "Unset Country Code" ),
	/**
	 * UNSET and UNKNOWN mark missing or unrecognised values. Their alpha-3 field holds the
	 * constant name, so an alpha-3 lookup of "unknown" also returns UNKNOWN.
	 */
	UNKNOWN( "UNKNOWN", "---", "Unknown Country Code" ),
	
	/**
	 * Numeric codes are stored as four zero-padded characters, e.g. "0840", and must be compared
	 * in that form.
	 */
	US( "USA","0840", "United States of America" ),
	PR( "PRI", "0630", "Puerto Rico" ),
	CA( "CAN", "0124", "Canada" ),
	
	DE( "DEU", "0276", "Germany" ),
	ES( "ESP", "0724", "Spain" ),
	PL( "POL", "0616", "Poland" ),
    GB( "GBR", "0826", "United Kingdom" ),
    IE( "IRL", "0372", "Ireland" );
	
	
	// Private Effectively Final Values
	private final String alpha3Code;
	private final String numericCode;
	private final String englishShortName;
	
	// Private Constructor(s)
	ECLCountryCode( String isoAlpha3Code, String isoNumericCode, String isoEnglishShortName )
	{
		this.alpha3Code = isoAlpha3Code;
		this.numericCode = isoNumericCode;
		this.englishShortName = isoEnglishShortName;
	}

	// Public Methods
	
	public String getIsoAlpha3Code ()
	{
		return( this.alpha3Code );
	}

	public String getIsoNumericCode ()
	{
		return( this.numericCode );
	}

	public String getIsoEnglishShortName ()
	{
		return( this.englishShortName );
	}

	/**
	 * Returns the CountryCode object after translating the given string representation of a value in the enumeration.
	 * @param countryCodeAsString	Must be a string that equals one of the enumerated values.  Conversion is case insensitive.
	 * @return	the equivalent enumeration object if the string represents a value in the enumeration.  Otherwise will return UNKNOWN.
	 */
	public static ECLCountryCode getCountryCodeFromString(String countryCodeAsString) {
		// Matches the constant name, i.e. the two-letter code, not alpha-3. Example: "us" gives
		// US, "usa" gives UNKNOWN. Null input also gives UNKNOWN.
		try {
			return valueOf(countryCodeAsString.toUpperCase());
		}
		catch(Exception ex) {
			return UNKNOWN;
		}
	}

    /**
     * Returns the CountryCode object after translating the given ISO Alpha 3 character representation of a
     * value in the enumeration.
     * @param isoAlpha3CountryCode	Must be a string that equals one of the enumerated ISO Alpha 3 character
     *                               values.  Conversion is case insensitive.
     * @return	the equivalent enumeration object if the string represents a value in the enumeration.
     *          Otherwise will return UNKNOWN.
     */
    public static ECLCountryCode getCountryCodeFromIsoAlpha3 ( String isoAlpha3CountryCode )
    {
        ECLCountryCode retval = ECLCountryCode.UNKNOWN;

        if ( null != isoAlpha3CountryCode ) {
            // Scans in declaration order and stops at the first match, ignoring case. Example:
            // "usa" gives US; null or no match gives UNKNOWN.
            for ( ECLCountryCode countryCode : EnumSet.allOf( ECLCountryCode.class ))
            {
                if ( 0 == countryCode.alpha3Code.compareToIgnoreCase( isoAlpha3CountryCode )) {
                    retval = countryCode;
                    break;
                }
            }
        }

        return retval;
    }
}

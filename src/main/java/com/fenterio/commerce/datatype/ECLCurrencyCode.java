package com.fenterio.commerce.datatype;

import java.io.Serializable;

public enum ECLCurrencyCode implements Serializable
{
	CAD(2),
	EUR(2),
	GBP(2),
	PLN(2),
	USD(2),
	UNKNOWN(0),
	UNSET(-1);

	/** The number of applicable digits from the least important digit after the decimal point. */
	private final int fractionDigits;

	private ECLCurrencyCode(int fractionDigits)
	{
		this.fractionDigits = fractionDigits;
	}

	public int getFractionDigits()
	{
		return this.fractionDigits;
	}

	/**
	 * Matching is exact and case-sensitive, so null, lowercase or unlisted codes all return
	 * UNKNOWN instead of throwing.
	 */
	public static ECLCurrencyCode getCurrencyCodeFromString(String currencyCodeAsString)
	{
		try
		{
			return ECLCurrencyCode.valueOf(currencyCodeAsString);
		}
		catch(Exception e)
		{
			return UNKNOWN;
		}

	}
}

package com.fenterio.commerce.datatype;

import java.io.Serializable;

public class ECLMoney implements Serializable
{
	private ECLCurrencyCode currencyCode;

	private long amount;

	private ECLMoney()
	{
	}

	/**
	 * The currency is not checked here and may be null, unlike the double constructor; only
	 * negative amounts are rejected.
	 */
	public ECLMoney(final ECLCurrencyCode currencyCode, final long amountInMinorUnits) throws IllegalArgumentException
	{
		if(amountInMinorUnits < 0)
		{
			throw new IllegalArgumentException("amount must not be negative");
		}
		this.currencyCode = currencyCode;
		this.amount = amountInMinorUnits;
	}

	public ECLMoney(final ECLCurrencyCode currencyCode, final double amount) throws IllegalArgumentException
	{
		if(currencyCode == null)
		{
			throw new IllegalArgumentException("currency code must not be null");
		}
		if(currencyCode.getFractionDigits() < 0)
		{
			throw new IllegalArgumentException("The fraction digits of the currency code must not be negative");
		}
		if(amount < 0d)
		{
			throw new IllegalArgumentException("amount must not be negative");
		}

		this.currencyCode = currencyCode;
		// For example, 35.25 USD becomes 3525. UNKNOWN has 0 digits, so 12.6 rounds to 13, while
		// UNSET's -1 is rejected above.
		final double fractionMultiple = Math.pow(10d, currencyCode.getFractionDigits());
		final double finalAmountInMinor = (amount * fractionMultiple);
		this.amount = Math.round(finalAmountInMinor);
	}

	/**
	 * Get the monetary amount in minor currency units, e.g. 3525 cents for USD (= 35.25 USD).
	 * @return The monetary amount in minor currency units.
	 */
	public long getAmount()
	{
		return amount;
	}

	public ECLCurrencyCode getCurrencyCode()
	{
		return currencyCode;
	}

	@Override
	public boolean equals(final Object o)
	{
		if(this == o)
			return true;
		if(o == null || getClass() != o.getClass())
			return false;
		final ECLMoney that = (ECLMoney)o;
		return (getAmount() == that.getAmount() && getCurrencyCode() == that.getCurrencyCode());
	}

	@Override
	public int hashCode()
	{
		int result = Long.valueOf(getAmount()).hashCode();
		// A null currency hashes as 0, which stays consistent with equals comparing currencies by
		// identity.
		result = 31 * result + (getCurrencyCode() != null ? getCurrencyCode().hashCode() : 0);
		return result;
	}

	/**
	 * Get a user-friendly String representation of the money value, e.g. USD, 5600.
	 * @return A String containing 2 comma-separated values: Currency Code and Amount.
	 */
	public String presentation()
	{
		return (currencyCode != null ? currencyCode.name() : null) + ", " + amount;
	}
}

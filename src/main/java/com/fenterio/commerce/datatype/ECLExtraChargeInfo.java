/*
 * Carries one extra charge as its type and amount, both fixed at construction, plus an AVS ZIP
 * that can be set later.
 */
package com.fenterio.commerce.datatype;

public class ECLExtraChargeInfo
{
	private final ECLExtraChargeType type;
	private final ECLMoney amount;
	private String avsZip;

	public ECLExtraChargeInfo(ECLExtraChargeType type, ECLMoney amount, String avsZip)
	{
		super();
		this.type = type;
		this.amount = amount;
		this.avsZip = avsZip;
	}

	public ECLExtraChargeInfo(ECLExtraChargeType type, ECLMoney amount)
	{
		this(type, amount, null);
	}

	public ECLMoney getAmount()
	{
		return amount;
	}

	public String getAvsZip()
	{
		return avsZip;
	}

	/**
	 * Returns this so the ZIP can be chained onto construction; the two-argument constructor
	 * leaves it null.
	 */
	public ECLExtraChargeInfo setAvsZip(String avsZip)
	{
		this.avsZip = avsZip;
		return this;
	}

	public ECLExtraChargeType getType()
	{
		return type;
	}
}

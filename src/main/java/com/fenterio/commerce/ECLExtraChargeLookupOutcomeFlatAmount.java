/*
 * Flat-amount fee outcome: it exposes the stored amount and never a percent.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLExtraChargeType;
import com.fenterio.commerce.datatype.ECLMoney;

public class ECLExtraChargeLookupOutcomeFlatAmount
	extends ECLExtraChargeLookupOutcome {

	/**
	 * Used for the not-allowed case; the type is fixed to SERVICE_FEE_A and no amount is set.
	 */
	public ECLExtraChargeLookupOutcomeFlatAmount () {
		super (ECLExtraChargeType.SERVICE_FEE_A);
	}

	public ECLExtraChargeLookupOutcomeFlatAmount (
		ECLExtraChargeLookupOutcome.Builder extraChargeLookupBuilder) {
		super (extraChargeLookupBuilder);
	}

	@Override
	public ECLMoney getExtraChargeAmount () {
		return getExtraChargeAmountValue();
	}

	@Override
	public Double getExtraChargePercent () {
		return null;
	}

	/**
	 * Returns null when there is no amount, which makes `toString()` skip the line.
	 */
	@Override
	protected String describeExtraCharge () {
		String retValue = null;

		if (getExtraChargeAmountValue() != null)
		{
			retValue = "ExtraChargeAmount: " + getExtraChargeAmountValue().presentation();
		}

		return retValue;
	}
}

/*
 * Percentage fee outcome: it always exposes the percent and exposes the amount only when the
 * builder marked it as required.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLExtraChargeType;
import com.fenterio.commerce.datatype.ECLMoney;

public class ECLExtraChargeLookupOutcomePercentage
	extends ECLExtraChargeLookupOutcome {

    /**
     * Controls whether the stored amount is visible; it is false unless it is set through a
     * constructor.
     */
    private boolean extraChargeAmountRequired;

    public ECLExtraChargeLookupOutcomePercentage (
        ECLExtraChargeType extraChargeType, boolean extraChargeAmountRequired) {
        super (extraChargeType);
        this.extraChargeAmountRequired = extraChargeAmountRequired;
    }

	public ECLExtraChargeLookupOutcomePercentage (
			ECLExtraChargeLookupOutcome.Builder extraChargeLookupBuilder) {
		super (extraChargeLookupBuilder);
		this.extraChargeAmountRequired = extraChargeLookupBuilder.extraChargeAmountRequired;
	}

	@Override
	public ECLMoney getExtraChargeAmount () {
		// For example, a builder amount of 2.00 with this flag false still returns null.
		return this.extraChargeAmountRequired ? getExtraChargeAmountValue() :  null;
	}

	@Override
	public Double getExtraChargePercent () {
		return this.extraChargePercent;
	}

	@Override
	protected String describeExtraCharge () {
		// The percent is concatenated as is.
		return "ExtraChargePercent: " + this.extraChargePercent;
	}
}

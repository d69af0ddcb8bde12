/*
 * Reports the result of an extra charge lookup in public final fields set by the constructor, plus
 * an avsZip value that can be attached afterwards.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.commerce.datatype.ECLExtraChargeType;
import com.fenterio.commerce.datatype.ECLMoney;

public class IngenicoExtraChargeLookupOutcome {
    private String avsZip;

    public final ECLExtraChargeType extraChargeLookupType;
    public final boolean allowExtraCharge;
    public final Double extraChargePercent;
    public final ECLMoney extraChargeAmount;

    public final ECLMoney totalAmount;

    public IngenicoExtraChargeLookupOutcome(ECLExtraChargeType extraChargeLookupType, boolean allowExtraCharge, Double extraChargePercent,
            ECLMoney extraChargeAmount, ECLMoney totalAmount) {
        this.extraChargeLookupType = extraChargeLookupType;
        this.allowExtraCharge = allowExtraCharge;
        this.extraChargePercent = extraChargePercent;
        this.extraChargeAmount = extraChargeAmount;

        this.totalAmount = totalAmount;
    }

    /**
     * Returns this so the value can be chained onto construction, as in new
     * IngenicoExtraChargeLookupOutcome(...).setAvsZip(zip); avsZip is the only field that can
     * change.
     */
    public IngenicoExtraChargeLookupOutcome setAvsZip(String avsZip) {
        this.avsZip = avsZip;
        return this;
    }

    public String getAvsZip() {
        return this.avsZip;
    }
}

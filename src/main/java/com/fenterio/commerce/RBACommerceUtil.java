/*
 * Converts commerce gratuity quick values into RBA GratuityQuickValue objects, casting each value
 * according to its declared type.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.terminal.ingenico.gratuity.GratuityQuickValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for commerce
 */
class RBACommerceUtil {
    /**
     * A null input gives an empty list. PERCENTAGE values are cast to BigDecimal and
     * MONETARY_AMOUNT values to ECLMoney, and any other type is skipped, so the result can be
     * shorter than the input. A value whose object does not match its declared type throws
     * ClassCastException.
     */
    public List<GratuityQuickValue> convertCommerceGratuityQuickValuesToRba(List<ECLGratuityQuickValue> commerceGratutiyQuickValues) {
        List<GratuityQuickValue> rbaGratuityQuickValues = new ArrayList<>();

        if (commerceGratutiyQuickValues != null) {
            for (ECLGratuityQuickValue commerceQuickValue : commerceGratutiyQuickValues) {
                if (commerceQuickValue.getValueType() == ECLGratuityQuickValue.ECLGratuityQuickValueType.PERCENTAGE)
                    rbaGratuityQuickValues.add(new GratuityQuickValue((BigDecimal) commerceQuickValue.getValue()));
                else if (commerceQuickValue.getValueType() == ECLGratuityQuickValue.ECLGratuityQuickValueType.MONETARY_AMOUNT)
                    rbaGratuityQuickValues.add(new GratuityQuickValue((ECLMoney) commerceQuickValue.getValue()));
            }
        }
        return rbaGratuityQuickValues;
    }
}

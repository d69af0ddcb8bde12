/*
 * Converts commerce gratuity quick values into the RUA GratuityQuickValue list, picking the
 * constructor from each value's type.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.terminal.ingenico.gratuity.GratuityQuickValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

class RuaCommerceUtil
{
    /**
     * Returns a new list in input order. A null input gives an empty list, and values typed
     * neither PERCENTAGE nor MONETARY_AMOUNT are skipped, so the result can be shorter than the
     * input.
     */
    public List<GratuityQuickValue> convertCommerceGratuityQuickValuesToRua(List<ECLGratuityQuickValue> commerceQuickValues) {
        List<GratuityQuickValue> ruaGratuityQuickValues = new ArrayList<>();
        if (commerceQuickValues != null) {
            for (ECLGratuityQuickValue quickValue : commerceQuickValues) {
                if (quickValue.getValueType() == ECLGratuityQuickValue.ECLGratuityQuickValueType.PERCENTAGE) {
                    // This might be a dicy thing to cast.
                    ruaGratuityQuickValues.add(new GratuityQuickValue((BigDecimal)quickValue.getValue()));
                } else if (quickValue.getValueType() == ECLGratuityQuickValue.ECLGratuityQuickValueType.MONETARY_AMOUNT) {
                    // Casting the Object value to the monetary type.
                    ruaGratuityQuickValues.add(new GratuityQuickValue((ECLMoney)quickValue.getValue()));
                }
            }
        }
        return ruaGratuityQuickValues;
    }
}

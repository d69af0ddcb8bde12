/*
 * Checks that RBACommerceUtil converts commerce gratuity quick values to reader ones in the same
 * order. Each value keeps its kind, amount or percentage, and the value object itself is passed
 * through unchanged.
 */
package com.fenterio.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.terminal.ingenico.gratuity.GratuityQuickValue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RBACommerceUtilTest {

    @Test
    public void gratuityQuickValuesKeepTheirKindOnTheWayToTheReader() {
        ECLMoney amount = new ECLMoney(ECLCurrencyCode.USD, 150L);
        BigDecimal percentage = new BigDecimal("12.5");

        List<GratuityQuickValue> converted = new RBACommerceUtil().convertCommerceGratuityQuickValuesToRba(
                Arrays.asList(new ECLGratuityQuickValue(amount), new ECLGratuityQuickValue(percentage)));

        assertEquals(2, converted.size());
        assertEquals(GratuityQuickValue.GratuityQuickValueType.MONETARY_AMOUNT, converted.get(0).getType());
        // assertSame requires the very same ECLMoney instance, not an equal copy.
        assertSame(amount, converted.get(0).getValue());
        assertEquals(GratuityQuickValue.GratuityQuickValueType.PERCENTAGE, converted.get(1).getType());
        assertSame(percentage, converted.get(1).getValue());
    }
}

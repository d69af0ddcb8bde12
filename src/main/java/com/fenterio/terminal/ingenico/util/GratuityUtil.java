package com.fenterio.terminal.ingenico.util;

import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLMoneyUtil;
import com.fenterio.terminal.ingenico.gratuity.GratuityQuickValue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public final class GratuityUtil {

    /**
     * This shared static list is returned directly, so a caller that modifies it changes the
     * values for every later caller.
     */
    private static final List<GratuityQuickValue> QUICK_VALUES = new ArrayList<>();

    static {
        QUICK_VALUES.add(new GratuityQuickValue(new BigDecimal("15.00")));
        QUICK_VALUES.add(new GratuityQuickValue(new BigDecimal("18.00")));
        QUICK_VALUES.add(new GratuityQuickValue(new BigDecimal("20.00")));
    }

    /**
     * Used to get default quick values for gratuity.
     *
     * @return list of quick values
     */
    public static List<GratuityQuickValue> getQuickValues() {
        return QUICK_VALUES;
    }

    /**
     * Resolves gratuity amount. If gratuity quick value is represented as gratuity percentage,
     * then gratuity amount will be calculated accordingly and returned.
     *
     * @param quickValue - quick value
     * @param baseAmount - amount of the transaction without gratuity
     * @return gratuity amount
     */
    public static ECLMoney resolveGratuityAmount(GratuityQuickValue quickValue, ECLMoney baseAmount) {
        // The casts here assume the value's type matches getType(). A mismatch throws
        // ClassCastException.
        if (quickValue.getType() == GratuityQuickValue.GratuityQuickValueType.MONETARY_AMOUNT) {
            return (ECLMoney) quickValue.getValue();
        }
        //quickValue is GratuityQuickValue of type BigDecimal that holds gratuity percentage. For example 15.22%
        BigDecimal amountAsDecimalBigDecimal = ECLMoneyUtil.multiplyAsBigDecimal(baseAmount, ((BigDecimal) quickValue.getValue()).scaleByPowerOfTen(-2)).movePointLeft(2);
        return ECLMoneyUtil.mintMoneyFromBigDecimal(baseAmount.getCurrencyCode(), amountAsDecimalBigDecimal);
    }

    /**
     * Resolves gratuity percentage. If gratuity quick value is represented as gratuity amount,
     * then gratuity percentage will be calculated accordingly and returned.
     *
     * @param quickValue - quick value
     * @param baseAmount - amount of the transaction without gratuity
     * @return gratuity percentage
     */
    public static BigDecimal resolveGratuityPercentage(GratuityQuickValue quickValue, ECLMoney baseAmount) {
        // The casts assume the value's type matches getType(). A mismatch throws
        // ClassCastException.
        if (quickValue.getType() == GratuityQuickValue.GratuityQuickValueType.PERCENTAGE) {
            return (BigDecimal) quickValue.getValue();
        }

        ECLMoney quickValueAmount = (ECLMoney) quickValue.getValue();
        // Computes quick amount × 100 / base, to one decimal, HALF_UP. Both amounts must be in the
        // same units. For example, 300 over 2000 gives 15.0, and 100 over 300 gives 33.3. A zero
        // base throws ArithmeticException.
        BigDecimal dividendBigDecimal = new BigDecimal(quickValueAmount.getAmount()).scaleByPowerOfTen(2);
        BigDecimal divisorBigDecimal = new BigDecimal(baseAmount.getAmount());
        return dividendBigDecimal.divide(divisorBigDecimal, 1, RoundingMode.HALF_UP);
    }

    /**
     * Calculates percentage based on gratuity amount and transaction amount.
     *
     * @param transactionAmount   transaction amount
     * @param gratuityEntryAmount input amount
     * @return calculated percentage
     */
    public static BigDecimal calculateGratuityPercentage(ECLMoney transactionAmount, ECLMoney gratuityEntryAmount) {
        // Same formula and rounding as resolveGratuityPercentage. For example, 300 over 2000 gives
        // 15.0. A zero transaction amount throws ArithmeticException.
        BigDecimal dividendBigDecimal = new BigDecimal(gratuityEntryAmount.getAmount()).scaleByPowerOfTen(2);
        BigDecimal divisorBigDecimal = new BigDecimal(transactionAmount.getAmount());
        return dividendBigDecimal.divide(divisorBigDecimal, 1, RoundingMode.HALF_UP);
    }
}

/*
 * Holds a merchant's credit surcharge settings as an immutable value made only through Builder,
 * whose setters accept either typed values or raw strings. The string setters parse leniently and
 * leave a field unchanged on blank or unparsable input. build picks one of the two private
 * constructors from the allow flag and whether a percent was set.
 */
package com.fenterio.commerce.datatype;

import java.math.BigDecimal;

public class ECLSurchargePreference {

    private final boolean allowCreditSurcharge;
    private final ECLMoney creditSurchargeMax;
    private final BigDecimal creditSurchargePercent;

    /**
     * Used when surcharging is disallowed: the max and percent become null even if the builder had
     * them set.
     */
    private ECLSurchargePreference() {
        this.allowCreditSurcharge = false;
        this.creditSurchargeMax = null;
        this.creditSurchargePercent = null;
    }

    private ECLSurchargePreference(Builder surchargeBuilder) {
        this.allowCreditSurcharge = surchargeBuilder.allowCreditSurcharge;
        this.creditSurchargeMax = surchargeBuilder.creditSurchargeMax;
        this.creditSurchargePercent = surchargeBuilder.creditSurchargePercent;
    }

    public boolean isAllowCreditSurcharge() { return allowCreditSurcharge; }

    public ECLMoney getCreditSurchargeMax() { return creditSurchargeMax; }

    public BigDecimal getCreditSurchargePercent() { return creditSurchargePercent; }

    public static class Builder {

        private boolean allowCreditSurcharge;
        private ECLMoney creditSurchargeMax;
        private BigDecimal creditSurchargePercent;

        public Builder() {}

        public Builder allowCreditSurcharge(boolean allowCreditSurcharge) {
            this.allowCreditSurcharge = allowCreditSurcharge;
            return this;
        }

        /**
         * Only a case-insensitive "Y" enables surcharging: "y" gives true, "yes" or "N" gives
         * false, and null or empty also give false.
         */
        public Builder allowCreditSurcharge(String allowCreditSurcharge) {
            if (allowCreditSurcharge == null || allowCreditSurcharge.isEmpty()) {
                this.allowCreditSurcharge = false;
            } else {
                this.allowCreditSurcharge = (allowCreditSurcharge.toUpperCase().compareTo("Y") == 0);
            }
            return this;
        }

        public Builder creditSurchargeMax(ECLMoney creditSurchargeMax) {
            this.creditSurchargeMax = creditSurchargeMax;
            return this;
        }

        /**
         * The max is set only when both arguments are present and the text parses as a double; any
         * parse failure is swallowed, so "abc" leaves any earlier max in place.
         */
        public Builder creditSurchargeMax(ECLCurrencyCode currencyCode, String surchargeMax) {
            if (currencyCode != null && surchargeMax != null && !surchargeMax.isEmpty()) {
                try {
                    double surchargeMaxValue = Double.parseDouble(surchargeMax);
                    this.creditSurchargeMax = new ECLMoney(currencyCode, surchargeMaxValue);
                } catch (Exception ex) {
                    // Ignore
                }
            }
            return this;
        }

        public Builder creditSurchargePercent(double creditSurchargePercent) {
            this.creditSurchargePercent = new BigDecimal(creditSurchargePercent);
            return this;
        }

        /**
         * Same lenient rule as the max: blank or unparsable text keeps the previous percent.
         */
        public Builder creditSurchargePercent(String creditSurchargePercent) {
            if (creditSurchargePercent != null && !creditSurchargePercent.isEmpty()) {
                try {
                    double surcharge = Double.parseDouble(creditSurchargePercent);
                    this.creditSurchargePercent = new BigDecimal(surcharge);
                } catch (Exception ex) {
                    // Ignore
                }
            }
            return this;
        }

        /**
         * Three outcomes: if surcharging is not allowed, the result has false and null values; if
         * it is allowed and a percent is set, all builder fields are copied and the max may be
         * null; if it is allowed without a percent, the result is null, so callers must check for
         * it.
         */
        public ECLSurchargePreference build() {
            ECLSurchargePreference preference = null;
            if (!allowCreditSurcharge) {
                preference = new ECLSurchargePreference();
            } else if (creditSurchargePercent != null) {
                preference = new ECLSurchargePreference(this);
            }
            return preference;
        }

    }

}

/*
 * Pairs a money amount with a tax type, defaulting the type to SALE_GENERAL when none or null is
 * given; the amount can be replaced later but the type cannot.
 */
package com.fenterio.commerce.datatype;

public class ECLTax {

    private ECLMoney money;

    private ECLTaxType type;

    public ECLTax(ECLMoney money) {
        this(ECLTaxType.SALE_GENERAL, money);
    }

    public ECLTax(ECLTaxType type, ECLMoney money) {
        this.money = money;
        this.type = type != null ? type : ECLTaxType.SALE_GENERAL;
    }

    public ECLMoney getMoney() {
        return money;
    }

    public void setMoney(ECLMoney money) {
        this.money = money;
    }

    public ECLTaxType getType() {
        return type;
    }
}

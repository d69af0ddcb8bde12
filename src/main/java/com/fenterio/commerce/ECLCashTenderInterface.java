package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLMoney;

/**
 * Payment in cash; the amount tendered gives the change due.
 */
public interface ECLCashTenderInterface extends ECLTenderInterface {

    ECLMoney getAmountTendered();

    void setAmountTendered(ECLMoney value);
}

package com.fenterio.commerce;

/**
 * The host (gateway) an account works with. Undefined leaves the choice to the account creators.
 */
public enum ECLHostAccountType {
    Converge,
    Undefined
}

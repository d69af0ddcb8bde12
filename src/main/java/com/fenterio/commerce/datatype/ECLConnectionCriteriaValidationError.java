package com.fenterio.commerce.datatype;

/**
 * Why ECLConnectionCriteria.validate() rejects a set of criteria.
 */
public enum ECLConnectionCriteriaValidationError {
    EmptyDeviceProviderTypes,
    EmptyConnectionTypes,
    EmptyDeviceTypes,
    InvalidDeviceTypesForProviderTypes,
    InvalidConnectionTypesForProviderTypes,
    InvalidInetAddress
}

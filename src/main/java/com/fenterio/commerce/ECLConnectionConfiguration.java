/*
 * Holds one process-wide set of connection criteria and guards changes to it. Callers read the
 * criteria through getInstance and replace them with setConnectionCriteria, which validates the
 * new criteria and turns any validation failure into a commerce error code. isSameCriteria
 * compares a candidate with the stored criteria. The stored criteria start as, and can be reset
 * to, whatever the builder produces when no options are set.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLConnectionCriteria;
import com.fenterio.commerce.datatype.ECLConnectionCriteriaValidationError;

public class ECLConnectionConfiguration {
    /**
     * Created eagerly when the class loads, so getInstance needs no lazy setup, while the
     * package-private constructor still lets code in this package build separate instances.
     */
    private static final ECLConnectionConfiguration instance = new ECLConnectionConfiguration();

    private ECLConnectionCriteria connectionCriteria = new ECLConnectionCriteria.Builder().build();

    /* package */
    ECLConnectionConfiguration() { }

    public static ECLConnectionConfiguration getInstance() {
        return instance;
    }

    public ECLConnectionCriteria getConnectionCriteria() {
        return connectionCriteria;
    }

    public void setConnectionCriteria(ECLConnectionCriteria criteria) throws ECLCommerceException {
        if (criteria == null) {
            // A null argument is not an error: it restores the default criteria instead of storing
            // null, so getConnectionCriteria never returns null.
            connectionCriteria = new ECLConnectionCriteria.Builder().build();
            return;
        }
        ECLConnectionCriteriaValidationError validationError = criteria.validate();
        if (validationError != null) {
            // The exception is thrown before the assignment below, so the criteria stored earlier
            // stay in effect when validation fails.
            throw new ECLCommerceException(mapValidationError(validationError));
        }
        this.connectionCriteria = criteria;
    }

    public boolean isSameCriteria (ECLConnectionCriteria criteria) {
        return this.connectionCriteria.equals(criteria);
    }

    private ECLCommerceError.Codes mapValidationError(ECLConnectionCriteriaValidationError error) {
        switch (error) {
            case EmptyDeviceProviderTypes:
                return ECLCommerceError.Codes.ECLConnectionCriteriaEmptyDeviceProviderTypes;
            case EmptyConnectionTypes:
                return ECLCommerceError.Codes.ECLConnectionCriteriaEmptyConnectionTypes;
            case EmptyDeviceTypes:
                return ECLCommerceError.Codes.ECLConnectionCriteriaEmptyDeviceTypes;
            case InvalidConnectionTypesForProviderTypes:
                return ECLCommerceError.Codes.ECLConnectionCriteriaInvalidConnectionTypesForProviderTypes;
            case InvalidDeviceTypesForProviderTypes:
                return ECLCommerceError.Codes.ECLConnectionCriteriaInvalidDeviceTypesForProviderTypes;
            case InvalidInetAddress:
                return ECLCommerceError.Codes.ECLConnectionCriteriaInvalidInetAddress;
            // Any validation error constant not listed above falls back to the generic
            // invalid-criteria code.
            default:
                return ECLCommerceError.Codes.ECLConnectionCriteriaInvalid;
        }
    }

}

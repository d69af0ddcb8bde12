package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

import java.util.ArrayList;
import java.util.List;

public class ECLValidationErrors {

    /**
     * Null entries in the list are skipped by addProblems. The list itself must not be null.
     */
    static ECLValidationErrors merge(List<ECLValidationErrors> problems) {
        ECLValidationErrors allProblems = new ECLValidationErrors();
        for (ECLValidationErrors partOfProblems : problems) {
            allProblems.addProblems(partOfProblems);
        }
        return allProblems;
    }

    private List<ECCError> errors = new ArrayList<>();

    ECLValidationErrors() {
    }

    void addProblems(ECLValidationErrors newProblems) {
        if (newProblems != null) {
            addErrors(newProblems.errors);
        }
    }

    /**
     * The list must not be null. Unlike addError, null elements inside it are not filtered out.
     */
    void addErrors(List<ECCError> newProblems) {
        errors.addAll(newProblems);
    }

    /**
     * Null errors are ignored, so callers can pass an optional error without checking it.
     */
    void addError(ECCError e) {
        if (e != null) {
            errors.add(e);
        }
    }

    void addErrorCode(ECLCommerceError.Codes code) {
        addError(new ECLCommerceError(code));
    }

    /**
     * Number of validation errors encountered.
     */
    public int getCount() {
        return errors.size();
    }

    /**
     * Retrieve the list of validation errors encountered.
     *
     * @return a list of errors
     */
    public List<ECCError> getErrors() {
        // Returns the live internal list. Changes made through it affect getCount and getError.
        return this.errors;
    }

    /**
     * Retrieve a master error that groups together all the
     * individual validation errors encountered. Allows the caller to decide how
     * to deal with multiple errors at once.
     * <p>
     * The error code for the created master error is
     * ECLCommerceError.Codes.ECLTransactionValidationFail.
     *
     * @return a single standard ECCError instance that incorporates
     * all the individual validation errors, or null if there were none.
     */
    public ECCError getError() {
        if (this.errors.size() == 0) {
            return null;
        }
        return ECLCommerceError.createWithNestedErrors(ECLCommerceError.Codes.ECLTransactionValidationFail, this.errors);
    }
}

package com.fenterio.commerce;

/**
 * Validation a Tender may be given (Tender.setValidator); Tender.validate returns its issues.
 */
interface TenderValidator {

    ECLValidationErrors validate(Tender tender);
}

package com.fenterio.commerce;

/**
 * Whether a search criterion may be left out, must be given for a general search, or is not
 * supported.
 */
public enum ECLCriteriaAvailability {
    NEVER,
    OPTIONAL,
    REQUIRED_FOR_GENERAL_SEARCH
}

/*
 * Card insertion states: fully inserted, fully removed, or unknown.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum CardInsertionStatus {
    FullyInserted, FullyRemoved, Unknown
}

package com.fenterio.terminal.ingenico.transaction;

/**
 * Steps of the configuration check flow; FINALIZED is reached whether the check succeeded or
 * failed.
 */
public enum ConfigurationCheckerFlowState {

    NOT_STARTED, // before any process has started
    CHECK_FOR_SESSION_KEYS, // process started, checking for session keys
    WAIT_FOR_REQUESTED_SESSION_KEYS, // waiting to receive the requested keys
    CHECK_FOR_US_COMMON_DEBIT_SETTINGS, // checking the US Common Debit settings
    FINALIZED // settings check done, either successful or not, but definitely
    // finished
}

/*
 * Reasons a card read is restarted; there is a single one.
 */
package com.fenterio.terminal.ingenico;

public enum IngenicoRestartCardReadReason {
    SURCHARGE_CONFIRMATION_IN_APP_CHANGE_CARD
}

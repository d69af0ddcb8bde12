/*
 * Two application selection choices: on the pin pad or external.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum ApplicationSelectionOption {
    PinPad, External
}

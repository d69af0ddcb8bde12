/*
 * Three outcomes of a calibration, as passed to CalibrationListener.onComplete.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum CalibrationResult {
    Succeeded, Failed, Interrupted
}

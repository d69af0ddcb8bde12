/*
 * Receives calibration updates: a progress number, information text, and completion with a
 * CalibrationResult and CalibrationParameters.
 */
package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;

public interface CalibrationListener {
    void onComplete(CalibrationResult result, CalibrationParameters calibrationParameters);

    void onInformation(String information);

    void onProgress(double progress);
}
